package id.go.norsaren.sambara;

/**
 * Callbacks from InquiryFragment to its host activity.
 */
public interface InquiryListener {
	void onInquiryStart();
	void onOfferNextStep();
}

package id.go.norsaren.sambara;

/**
 * Callbacks from the result fragments to their host activity.
 */
public interface InquiryListener {
	void onResultShown();
	void onOfferNextStep();
}

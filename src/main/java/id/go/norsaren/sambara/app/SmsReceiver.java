package id.go.norsaren.sambara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import id.go.norsaren.sambara.database.SambaraDbHelper;

/**
 * Delivers bodies of incoming messages whose sender matches the number stored in SambaraDbHelper.
 */
public class SmsReceiver extends BroadcastReceiver {
    public interface SmsCallback {
        void onMessage(String message);
    }

    /**
     * Set by the screen that waits for an SMS code and cleared when it closes; while it is null,
     * messages are skipped.
     */
    private static SmsCallback callback;

    public static void setCallback(SmsCallback callback) {
        SmsReceiver.callback = callback;
    }

    // Forwards the bodies of messages sent from the stored sender number
    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null) return;
        Bundle extras = intent.getExtras();
        SambaraDbHelper dbHelper = new SambaraDbHelper(context);
        String tmpSmsNumber = dbHelper.getTmpSmsNumber();

        SmsMessage [] smsMessages = null;

        // The "pdus" extra must be present; a missing bundle or extra ends in a
        // NullPointerException.
        Object [] pdus = (Object[]) extras.get("pdus");
        smsMessages = new SmsMessage[pdus.length];

        for (int i = 0; i < smsMessages.length; i++) {
            smsMessages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

            // Exact string match, so the stored number must be in the same format as the
            // originating address.
            if (smsMessages[i].getDisplayOriginatingAddress().equals(tmpSmsNumber)) {
                String smsBody = smsMessages[i].getMessageBody();
                callback.onMessage(smsBody);
            }
        }
    }
}

/*
 * Asks for runtime permissions on behalf of one activity and reports the outcome back to that same
 * activity as its PermissionCallback. checkAndRequestPermissions stores the list, rationale and
 * request code, then requestMissing asks the system only for permissions not yet held. The
 * activity must forward its onRequestPermissionsResult here, where the answers are sorted into
 * granted, refused but explainable, or refused for good. The rationale dialog's OK button loops
 * back into requestMissing with the same stored list and code.
 */
package id.go.norsaren.sambara.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission requests for an activity that implements PermissionCallback, which hears
 * whether the permissions were granted, partly granted or denied, or may never be asked again.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";
    private Activity activity;
    private PermissionCallback callback;
    private ArrayList<String> permissionList;
    private String rationale;
    private int requestCode;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
        // The cast throws ClassCastException at construction when the activity does not implement
        // PermissionCallback.
        this.callback = (PermissionCallback) activity;
    }

    // Reports granted at once when nothing is missing, otherwise asks for the missing ones.
    public void checkAndRequestPermissions(ArrayList<String> permissions, String rationale, int requestCode) {
        // These fields are read again when the rationale dialog asks a second time, so a new call
        // overwrites the earlier request's list, text and code.
        this.permissionList = permissions;
        this.rationale = rationale;
        this.requestCode = requestCode;
        if (!requestMissing()) {
            callback.onPermissionsGranted(requestCode);
        }
    }

    // Returns false when every permission of the list is already granted.
    private boolean requestMissing() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissionList) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        // Only the missing permissions are requested, so the result arrays later hold just those,
        // not the whole list.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return true;
    }

    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Empty results mean the request was interrupted.
        if (grantResults.length == 0) {
            return;
        }
        final ArrayList<String> granted = new ArrayList<>();
        boolean askAgain = false;
        // Example: two permissions A and B are requested, A is granted and B is refused but may
        // still be explained. That gives granted of size 1 and askAgain true, so the dialog is
        // shown.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                askAgain = true;
            }
        }
        Log.d(TAG, "granted " + granted.size() + " of " + permissions.length);
        if (granted.size() == permissions.length) {
            callback.onPermissionsGranted(requestCode);
        } else if (!askAgain) {
            callback.onPermissionsNeverAskAgain(requestCode);
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestMissing();
                        }
                    })
                    .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // granted comes from this result only, so permissions already held
                            // before the request are not in the partly-granted report.
                            if (granted.isEmpty()) {
                                callback.onPermissionsDenied(requestCode);
                            } else {
                                callback.onPermissionsPartlyGranted(requestCode, granted);
                            }
                        }
                    })
                    .show();
        }
    }
}

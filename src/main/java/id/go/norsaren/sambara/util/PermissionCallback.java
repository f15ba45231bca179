package id.go.norsaren.sambara.util;

import java.util.ArrayList;

/**
 * Each method receives the request code that was given to
 * PermissionHelper.checkAndRequestPermissions.
 */
public interface PermissionCallback {
    void onPermissionsDenied(int requestCode);

    void onPermissionsNeverAskAgain(int requestCode);

    void onPermissionsGranted(int requestCode);

    /**
     * Gives the request code together with the permissions that were granted.
     */
    void onPermissionsPartlyGranted(int requestCode, ArrayList<String> grantedPermissions);
}

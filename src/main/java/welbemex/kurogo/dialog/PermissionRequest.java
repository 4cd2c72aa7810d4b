/*
 * Holds the permissions asked for in one runtime request, the callback to notify and a request
 * code derived from those permissions.
 */
package welbemex.kurogo.dialog;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public class PermissionRequest {

    public String[] permissions;
    public PermissionCallback callback;
    public int requestCode;

    /**
     * Fine location gives code 77, otherwise camera gives 99, and any other set keeps the default
     * 0.
     */
    public PermissionRequest(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
        List<String> permissionList = Arrays.asList(permissions);
        if (permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestCode = 77;
        } else if (permissionList.contains(Manifest.permission.CAMERA)) {
            requestCode = 99;
        }
    }

    /**
     * Equality rests on requestCode alone, so requests sharing a code are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null
                || !(other instanceof PermissionRequest)) {
            return false;
        }
        PermissionRequest castOther = (PermissionRequest) other;
        return (castOther.requestCode == this.requestCode);
    }

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

}

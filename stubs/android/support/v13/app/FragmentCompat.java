/*
 * Stand-in for support-v13's FragmentCompat, which no registry serves: the permission calls are
 * handed on to the framework Fragment.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Always makes the framework call, whereas support-v13 answers by itself below API 23.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}

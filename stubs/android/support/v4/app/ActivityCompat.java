/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat, which no reachable
 * registry serves: hands on to the Activity's own runtime-permission members. Called members only.
 */
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the library, there is no fallback below API 23, where Activity lacks this call.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}

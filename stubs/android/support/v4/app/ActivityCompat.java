// Stand-in for the support library's ActivityCompat, handing on to the framework Activity's runtime permissions.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat
{
    /** Before API 23 every permission is granted at install, so there is nothing to explain. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Before API 23 ContextCompat.checkSelfPermission already answers granted, so callers never get here. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        // Always calls the framework, where the support library replies itself below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}

// Stand-in for the obfuscated support library's permission request: hands on to the platform.
package android.support.v4.app;

import android.app.Activity;

public class a {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

// Stand-in for the obfuscated support library's activity base (no registry serves these names):
// a plain platform Activity that hands the action bar on to the platform.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {

    /** The window's action bar, or null where there is none. */
    public a g() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }
}

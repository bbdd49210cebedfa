// Stand-in for the start-up code of an outside dex loader that no registry serves: it loads and
// decodes nothing.
package com.farmer.dexparser.startup;

import android.content.Context;

public class DexStarter {

    public static void start(Context context) {
    }
}

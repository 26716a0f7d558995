// Stand-in for the remote-switch library (com.dtbus.ggs, not served). No switch server is
// reached: a switch reads the value last stored in the "kgs_switch" preferences, off when none is.
package com.dtbus.ggs;

import android.content.Context;

public class KGSManager {
    public static final String GJX = "GJX";

    public static boolean getKGStatus(String key, Context context) {
        return context.getSharedPreferences("kgs_switch", Context.MODE_PRIVATE).getBoolean(key, false);
    }
}

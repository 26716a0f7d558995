// Stand-in for the class under this name that hands App the analytics key. No key is reproduced:
// this stand-in gives none (an empty string).
package com.afollestad.materialdialogs.g;

import android.content.Context;

public class b_2 {

    public static String g(Context context) {
        return "";
    }
}

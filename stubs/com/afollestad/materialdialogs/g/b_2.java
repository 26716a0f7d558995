// Stand-in for the class under this name that hands App the analytics key. The key is hidden in
// the published build and is not reproduced: this stand-in gives no key (an empty string).
package com.afollestad.materialdialogs.g;

import android.content.Context;

public class b_2 {

    public static String g(Context context) {
        return "";
    }
}

/*
 * Converts dp to pixels, rounded: 10 dp at density 2.625 gives 26.
 */
package com.zenvivel.utils;

import android.content.Context;

public class UiUtils {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

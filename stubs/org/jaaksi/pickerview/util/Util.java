// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.util;

import android.content.Context;

public class Util {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

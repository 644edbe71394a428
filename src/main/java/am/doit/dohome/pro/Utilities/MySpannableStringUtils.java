package am.doit.dohome.pro.Utilities;

import android.content.Context;

/**
 * Span builder without a TextView; the work is done by SpanUtils.
 */
public class MySpannableStringUtils {

    public static SpanUtils getBuilder(Context context, String text) {
        // context is not used. With no TextView, create only returns the text.
        return SpanUtils.with(null).append(text);
    }
}

/*
 * Gathers text in one SpannableStringBuilder, with mStart marking where the latest piece begins.
 * appendSpace adds a single space whose width SpaceSpan replaces with a fixed number of pixels.
 * create returns that same builder object rather than a copy, so later appends still change the
 * returned text.
 */
package am.doit.dohome.pro.Utilities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Builds styled text piece by piece: append adds a piece, and setForegroundColor colours the piece
 * appended last. create returns the text and, when built with a TextView, shows it there.
 */
public class SpanUtils {

    private TextView mTextView;
    private SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    /**
     * Tracks the start of the latest piece. After append("ab") and then append("cd"), mStart is 2,
     * so setForegroundColor colours only positions 2 to 4.
     */
    private int mStart;

    private SpanUtils(TextView textView) {
        mTextView = textView;
    }

    public static SpanUtils with(TextView textView) {
        return new SpanUtils(textView);
    }

    public SpanUtils append(CharSequence text) {
        mStart = mBuilder.length();
        mBuilder.append(text);
        return this;
    }

    public SpanUtils setForegroundColor(int color) {
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on the colour. Calling this
        // twice on one piece stacks two spans over the same range.
        mBuilder.setSpan(new ForegroundColorSpan(color), mStart, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * 追加一段宽 size 像素的空白
     */
    public SpanUtils appendSpace(int size) {
        mStart = mBuilder.length();
        // A span needs at least one character to cover, so a single space is inserted as the
        // placeholder.
        mBuilder.append(" ");
        mBuilder.setSpan(new SpaceSpan(size), mStart, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableStringBuilder create() {
        if (mTextView != null) {
            mTextView.setText(mBuilder);
        }
        return mBuilder;
    }

    private static class SpaceSpan extends ReplacementSpan {
        private final int mWidth;

        SpaceSpan(int width) {
            mWidth = width;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The paint and font metrics are ignored, so the gap is exactly mWidth pixels at any
            // text size. Because draw paints nothing, the gap stays blank.
            return mWidth;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        }
    }
}

/*
 * A plain text view whose isFocused() returns its own flag, which starts true and changes only
 * through setFocused, instead of the view's real input focus.
 */
package am.doit.dohome.pro.MyView.TextView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class FocusTextView extends TextView {
    private boolean isFocused = true;
    public FocusTextView(Context context) {
        super(context);
    }

    public FocusTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * This only changes what isFocused() reports; it does not request or clear real focus.
     */
    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    @Override
    public boolean isFocused() {
        // Code asking this view whether it has focus sees true by default, even when the view
        // never got focus.
        return isFocused;
    }
}

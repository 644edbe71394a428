/*
 * ImageView that recolors itself while pressed, passing pressColor to ColorUtil.setImageViewColor
 * on ACTION_DOWN and unPressColor on ACTION_UP.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class MyImageView extends ImageView {

    /**
     * Field initializers run after the superclass constructor, so getResources is available here;
     * this default applies under every constructor.
     */
    private int pressColor = getResources().getColor(R.color.otp_press);
    private int unPressColor = 0xFFFFFFFF;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns this so the call can be chained after construction; the new colors take effect at
     * the next down or up event.
     */
    public MyImageView setPressColor(int pressColor, int unPressColor) {
        this.pressColor = pressColor;
        this.unPressColor = unPressColor;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ColorUtil.setImageViewColor(this, pressColor);

                break;
            case MotionEvent.ACTION_UP:
                ColorUtil.setImageViewColor(this, unPressColor);
                break;
            default:
                break;
        }
        // Delegating keeps the normal ImageView click and long-press handling.
        return super.onTouchEvent(event);
    }
}

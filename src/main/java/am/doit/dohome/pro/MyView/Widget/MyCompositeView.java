/*
 * Builds a vertical two-part button: a square image with a background drawable above a white
 * caption. Its sizes and drawables come from XML attributes, or from built-in resources when the
 * view is created in code. init fills the fields and adds both children once. onTouchEvent then
 * swaps the image background between the normal and pressed drawables and reports each press to
 * the registered Listener.
 */
package am.doit.dohome.pro.MyView.Widget;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class MyCompositeView extends LinearLayout {
    private String text = "测试";
    /**
     * Side length in pixels of the square image child; from XML the float dimension is truncated
     * by the int cast.
     */
    private int size = 0;
    private Drawable src = null;
    private Drawable bg = null;
    private Drawable bg_press = null;
    private Listener mListener;

    private ImageView mImageView;
    private TextView mTextView;

    public MyCompositeView(Context context) {
        this(context, null);
    }

    public MyCompositeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Fallback side length, used when the XML leaves the size unset and always when no
        // attributes are given.
        int default_width = (int) context.getResources().getDimension(R.dimen.otp_color_preset_width);

        if(attrs != null) {
            // Attributes are read by styleable index, and the TypedArray must be recycled after
            // the last read. With attributes, text is replaced even when the attribute is absent,
            // which gives null; without them it keeps its initializer.
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.MyCompositeView);
            text = t.getString(4);
            src = t.getDrawable(0);
            size = (int) t.getDimension(3, default_width);
            bg = t.getDrawable(1);
            bg_press = t.getDrawable(2);
            t.recycle();
        } else {
            size = default_width;
            src = context.getResources().getDrawable(R.drawable.otp_color_perset_temp);
            bg = context.getResources().getDrawable(R.drawable.my_corner05_border_white);
            bg_press = context.getResources().getDrawable(R.drawable.my_corner05_33bbff);
        }

        // Being clickable makes super.onTouchEvent consume the gesture, so ACTION_UP reaches this
        // view after ACTION_DOWN and the normal background can be restored.
        setClickable(true);
        setOrientation(LinearLayout.VERTICAL);

        int p = ColorUtil.dp2px(8);

        mImageView = new ImageView(context);
        mImageView.setPadding(p,p,p,p);
        // The image is square because size serves as both width and height; the padding p on every
        // side shrinks the drawn area inside it.
        LayoutParams IV_lp = new LayoutParams(size, size);
        IV_lp.gravity = Gravity.CENTER_HORIZONTAL;
        mImageView.setImageDrawable(src);
        mImageView.setBackground(bg);
        addView(mImageView, IV_lp);

        mTextView = new TextView(context);
        LayoutParams TV_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TV_lp.gravity = Gravity.CENTER;
        mTextView.setText(text);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(13f);
        addView(mTextView, TV_lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // The listener fires on press, not on release, so it runs once per ACTION_DOWN even if
            // the finger then leaves the view.
            case MotionEvent.ACTION_DOWN:{
                mImageView.setBackground(bg_press);
                if (mListener != null) {
                    mListener.onCompositeViewClick(this);
                }
                this.postInvalidate();
                break;
            }
            case MotionEvent.ACTION_UP:{
                mImageView.setBackground(bg);
                this.postInvalidate();
                break;
            }
        }
        // Delegating keeps the standard click and pressed-state handling, and its return value
        // decides whether this view keeps receiving the gesture.
        return super.onTouchEvent(event);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onCompositeViewClick(View view);
    }
}

/*
 * Shows an inflated layout whose root frame swaps its background while the view is pressed. The
 * constructor inflates the layout, wraps it in a ViewHolder, registers this view as its own touch
 * listener and adds the layout as its only child before InitView looks up the frame.
 * onInterceptTouchEvent claims every gesture, so touches reach onTouch rather than the inflated
 * children, and onTouch sets one drawable on ACTION_DOWN and another on ACTION_UP.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ImageTouchView extends FrameLayout implements View.OnTouchListener {
    protected View rootView;
    protected ViewHolder Viewholder;

    private FrameLayout frameLayout;

    public ImageTouchView(@NonNull Context context) {
        this(context, null);
    }

    public ImageTouchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTouchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflated with attachToRoot false, so the layout becomes a child only through the
        // explicit addView below.
        rootView = LayoutInflater.from(context).inflate(R.layout.test_image_touch_view, this, false);

        Viewholder = new ViewHolder(rootView);

        setOnTouchListener(this);
        addView(rootView);

        // Runs last so rootView is already set; frameLayout stays null until this call.
        InitView();
    }

    protected void InitView() {
        frameLayout = rootView.findViewById(R.id.image_touch_view_root);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                frameLayout.setBackgroundResource(R.drawable.ui4_mode_music);

                break;
            case MotionEvent.ACTION_UP:

                frameLayout.setBackgroundResource(R.drawable.ui4_mode_night);
                break;
            default:
                break;
        }

        // Returning true consumes every event, so View.onTouchEvent never runs for this view and
        // no click listener set on it fires.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}

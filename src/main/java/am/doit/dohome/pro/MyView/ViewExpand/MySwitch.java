/*
 * Power-button image split into left and right halves that shows a pressed image for the half
 * touched. On ACTION_DOWN, isTouchPointInView renders the view to a bitmap, rejects transparent
 * pixels and records the half in touchBlockId, which SetTouchImage uses and callers can read
 * through getTouchBlockId. After a hit, ACTION_UP restores the normal image 100 ms later;
 * isNewStyle picks between two drawable sets in every image choice.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class MySwitch extends ImageView {

    private boolean IsKeepState = false;

    private int touchBlockId = 0;

    private boolean isEffectiveHit = false;

    private  boolean isNewStyle = true;

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNewStyle (boolean style) {
        isNewStyle = style;
    }


    public int getTouchBlockId() {
        return touchBlockId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recomputed on each down; the result decides for the whole gesture whether events
                // reach ImageView.
                isEffectiveHit = isTouchPointInView(event.getX(), event.getY());

                if (isEffectiveHit) {
                    SetTouchImage();
                }

                break;
            case MotionEvent.ACTION_UP:
                if (!IsKeepState && isEffectiveHit) {
                    // The no-argument Handler posts to the looper of the calling thread, here the
                    // UI thread delivering the touch; the delay keeps the pressed image visible
                    // briefly after release.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setImageResource(isNewStyle ? R.drawable.otp_power_bg: R.drawable.otp_power_bg_old);
                        }
                    }, 100);
                }
                break;
            default:
                break;
        }

        if (isEffectiveHit) {
            return super.onTouchEvent(event);
        }
        else {
            // Returning false on a missed down means no further events of that gesture come to
            // this view.
            return false;
        }
    }

    private void SetTouchImage() {
        if (touchBlockId == 1) {
            setImageResource(isNewStyle ? R.drawable.power_pressed_left : R.drawable.power_pressed_left_old);
        }
        else if (touchBlockId == 2) {
            setImageResource(isNewStyle ? R.drawable.power_pressed_right : R.drawable.power_pressed_right_old);
        }
        else {
            setImageResource(isNewStyle ? R.drawable.otp_power_bg: R.drawable.otp_power_bg_old);
        }
    }

    // Hit only on non-transparent pixels; left half is block 1, right half block 2, the center column misses
    protected boolean isTouchPointInView (float x, float y) {
        // Reset first so a miss leaves block 0 for getTouchBlockId.
        touchBlockId = 0;
        int maxWidth = getWidth();
        int maxHeight = getHeight();

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas cas = new Canvas(bitmap);

        this.draw(cas);

        int touchX = (int) x;
        int touchY = (int) y;

        if (touchX < 0 || touchX >= maxWidth || touchY < 0 || touchY >= maxHeight) {
            return false;
        }

        int alpha = (bitmap.getPixel(touchX, touchY) & 0xff000000);

        if (alpha != 0) {
            // With width 200 the center is 100: x 0 to 99 is block 1, 101 to 199 is block 2, and x
            // = 100 misses.
            int centerPX = (int) maxWidth / 2;
            if (touchX < centerPX) {
                touchBlockId = 1;
            }
            else if (touchX > centerPX) {
                touchBlockId = 2;
            }
            else {
                touchBlockId = 0;
                return false;
            }

            return true;
        }
        else {
            return false;
        }
    }
}

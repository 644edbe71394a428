/*
 * Image button whose touchable area is limited to its non-transparent pixels: onTouchEvent checks
 * the pixel under each press with isTouchPointInView, which renders the view into an off-screen
 * bitmap and reads that pixel's alpha.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class MyButtonBasedImage extends AppCompatImageButton {
    public MyButtonBasedImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyButtonBasedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButtonBasedImage(Context context) {
        super(context);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is hit-tested; later events of a gesture pass straight to the button.
        // Returning false for a down on a transparent pixel means this view gets no further events
        // of that gesture, so they can reach views beneath it.
        if (isTouchPointInView(event.getX(), event.getY()) || event.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }
        else {
            return false;
        }
    }

    // A touch counts only where the drawn view is not fully transparent
    protected boolean isTouchPointInView (float x, float y) {

        // Needs a nonzero width and height, since createBitmap rejects zero sizes; each call
        // allocates and redraws a full-size bitmap.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas cas = new Canvas(bitmap);

        this.draw(cas);

        int touchX = (int) x;
        int touchY = (int) y;

        if (touchX < 0 || touchX >= getWidth() || touchY < 0 || touchY >= getHeight()) {
            return false;
        }

        // Keeps only the alpha byte; any nonzero value, even a nearly transparent one, counts as a
        // hit.
        int alpha = (bitmap.getPixel(touchX, touchY) & 0xff000000);

        if (alpha != 0) {
            return true;
        }
        else {
            return false;
        }
    }
}

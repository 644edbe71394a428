/*
 * Draws a thin gray border around the whole view, then lets the normal text view draw its text on
 * top. Each pass builds a new default Paint and draws four lines along the view's edges, inset by
 * sroke_width so the right and bottom lines stay inside the view.
 */
package am.doit.dohome.pro.MyView.TextView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class BorderTextView extends AppCompatTextView {

    private int sroke_width = 1;

    public BorderTextView(Context context) {
        super(context);
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        // With sroke_width 1 and a width of 100, the top line runs from x 0 to 99, which is the
        // last pixel column that is still inside the view.
        canvas.drawLine(0, 0, getWidth() - sroke_width, 0, paint);
        canvas.drawLine(0, 0, 0, getHeight() - sroke_width, paint);
        canvas.drawLine(getWidth() - sroke_width, 0, getWidth() - sroke_width,
                getHeight() - sroke_width, paint);
        canvas.drawLine(0, getHeight() - sroke_width, getWidth() - sroke_width,
                getHeight() - sroke_width, paint);
        // The text is drawn after the border, so any text reaching the edges covers the lines.
        super.onDraw(canvas);

    }
}

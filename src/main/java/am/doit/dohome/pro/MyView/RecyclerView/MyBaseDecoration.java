/*
 * Adds per-row dividers to a RecyclerView. getItemOffsets reserves the divider's height below each
 * row, and onDraw paints a rectangle into that gap. Both ask the DividerLookup through getDivider,
 * using the row's adapter position. Without a lookup, no space is kept and nothing is drawn.
 */
package am.doit.dohome.pro.MyView.RecyclerView;

import am.doit.dohome.pro.Bean.DividerBean;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider under each row of a vertical list. The lookup gives, per adapter position, the
 * divider's thickness, colour and left/right insets (a DividerBean); a null bean means no divider.
 */
public class MyBaseDecoration extends RecyclerView.ItemDecoration {

    public interface DividerLookup {
        DividerBean getDivider(int position);
    }

    private DividerLookup mDividerLookup;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setDividerLookup(DividerLookup dividerLookup) {
        mDividerLookup = dividerLookup;
    }

    private DividerBean getDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION is returned for a row the adapter no longer knows, e.g. one being removed;
        // such a row gets neither space nor paint.
        if (mDividerLookup == null || position == RecyclerView.NO_POSITION) return null;
        return mDividerLookup.getDivider(position);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        DividerBean divider = getDivider(view, parent);
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, divider.SIZE);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            DividerBean divider = getDivider(child, parent);
            if (divider == null) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just under the row's bottom margin and follows translationY, so
            // it moves along with rows that are being animated.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mPaint.setColor(divider.COLOR);
            // Insets count from the list's padding; e.g. width 1080, no padding and START and END
            // of 15 give a bar from x 15 to 1065, SIZE pixels tall.
            c.drawRect(left + divider.START, top, right - divider.END, top + divider.SIZE, mPaint);
        }
    }
}

// Stand-in for the HappyBubble library (com.xujiaji.happybubble): a small working replacement written from this app's calls.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Dialog drawn as a speech bubble whose arrow points at the clicked view; it sits below that view,
 * or above it when there is more room above. A touch outside closes it.
 */
public class BubbleDialog extends Dialog {
    private final BubbleLayout mBubble;
    private View mClickedView;
    private Auto mAuto = Auto.AROUND;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBubble = new BubbleLayout(context);
        setContentView(mBubble);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        return this;
    }

    public BubbleDialog addContentView(View view) {
        mBubble.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public BubbleDialog autoPosition(Auto auto) {
        mAuto = auto;
        return this;
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null && mClickedView != null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int[] loc = new int[2];
            mClickedView.getLocationOnScreen(loc);
            int anchorTop = loc[1];
            int anchorBottom = loc[1] + mClickedView.getHeight();
            int anchorCenterX = loc[0] + mClickedView.getWidth() / 2;
            // Only below or above the view is chosen here; in HappyBubble, AROUND can also place
            // the bubble to the left or right of the clicked view, whichever side has the most
            // room.
            boolean below = mAuto != Auto.AROUND || dm.heightPixels - anchorBottom >= anchorTop;
            mBubble.mArrowUp = below;
            mBubble.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec((below ? dm.heightPixels - anchorBottom : anchorTop), View.MeasureSpec.AT_MOST));
            int width = mBubble.getMeasuredWidth();
            int height = mBubble.getMeasuredHeight();
            int x = Math.max(0, Math.min(anchorCenterX - width / 2, dm.widthPixels - width));
            mBubble.mArrowX = anchorCenterX - x;

            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = x;
            params.y = below ? anchorBottom : anchorTop - height;
            params.width = width;
            params.height = height;
            window.setAttributes(params);
        }
        super.show();
    }

    /** White rounded box with an arrow on the top or bottom edge, pointing at mArrowX. */
    static class BubbleLayout extends FrameLayout {
        boolean mArrowUp = true;
        int mArrowX;
        private final int mArrow;
        private final int mRadius;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mRect = new RectF();

        BubbleLayout(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            mArrow = (int) (8 * density);
            mRadius = (int) (6 * density);
            mPaint.setColor(Color.WHITE);
            mPaint.setShadowLayer(3 * density, 0, 0, 0x40000000);
            setWillNotDraw(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int pad = mRadius / 2;
            setPadding(pad, pad + (mArrowUp ? mArrow : 0), pad, pad + (mArrowUp ? 0 : mArrow));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float top = mArrowUp ? mArrow : 0;
            float bottom = getHeight() - (mArrowUp ? 0 : mArrow);
            float x = Math.max(mRadius + mArrow, Math.min(mArrowX, getWidth() - mRadius - mArrow));
            mRect.set(0, top, getWidth(), bottom);
            mPath.reset();
            mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
            if (mArrowUp) {
                mPath.moveTo(x - mArrow, top);
                mPath.lineTo(x, 0);
                mPath.lineTo(x + mArrow, top);
            } else {
                mPath.moveTo(x - mArrow, bottom);
                mPath.lineTo(x, getHeight());
                mPath.lineTo(x + mArrow, bottom);
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}

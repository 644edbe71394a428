/*
 * Seek bar drawn by hand: a reached segment, an unreached segment and a bitmap thumb along one
 * horizontal line near the bottom of the view, plus a progress label shown only while a finger is
 * down. init reads colors, bar heights, text size and thumb size from styled attributes over dp
 * and sp defaults, and decodes the thumb and label bitmaps. onMeasure stores the track width in
 * mRealWidth, which onDraw uses to place the thumb, and onTouchEvent toggles IsShowRate so the
 * next draw adds or drops the label.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class MySeekBar extends SeekBar {

    protected Paint mTextPaint;

    protected Paint mImagePaint;

    protected Paint mBarPaint;

    protected int mReachBarColor = Color.WHITE;

    /**
     * Field initializers run after the SeekBar constructor, so dp2px can read resources; the
     * DEFAULT_ constants are compile-time constants and are already usable here although declared
     * below.
     */
    protected int mReachBarHeight = dp2px(DEFAULT_REACH_BAR_HEIGHT);

    protected int mUnReachBarColor = DEFAULT_UNREACH_BAR_COLOR;

    protected int mUnReachBarHeight = dp2px(DEFAULT_UNREACH_BAR_HEIGHT);

    protected int mProgressTextColor = Color.WHITE;

    protected int mProgressTextSize = sp2px(DEFAULT_PROGRESS_TEXT_SIZE);

    protected int mThumbHeight = dp2px(DEFAULT_THUMB_HEIGHT);

    protected int mThumbWidth = dp2px(DEFAULT_THUMB_WIDTH);

    private Bitmap mThumb;

    private Bitmap mRateBg;

    private int mRealWidth;

    /**
     * Gap in pixels between the thumb and the label, also part of the height reserved in
     * measureHeight.
     */
    private int offset = dp2px(10);

    private boolean IsShowRate = false;

    /**
     * Set from "100%" in init so measureHeight can reserve room for the label before any draw.
     */
    private Rect mTextBound;


    private static final int DEFAULT_REACH_BAR_HEIGHT = 15;

    private static final int DEFAULT_UNREACH_BAR_HEIGHT = 15;

    private static final int DEFAULT_UNREACH_BAR_COLOR = 0x88EEEEEE;

    private static final int DEFAULT_REACH_BAR_COLOR = 0xFFFFFFFF;

    private static final int DEFAULT_THUMB_HEIGHT = 25;

    private static final int DEFAULT_THUMB_WIDTH = 15;

    private static final int DEFAULT_PROGRESS_TEXT_COLOR = 0xFFFFFFFF;

    private static final int DEFAULT_PROGRESS_TEXT_SIZE = 12;


    public MySeekBar(Context context) {
        super(context);
        init(context, null);

    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        // Each getColor or getDimension call reads one index of the MySeekBar styleable array and
        // falls back to the value from the field initializer when that attribute is absent.
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.MySeekBar);


        mReachBarColor = types.getColor(2, mReachBarColor);
        mReachBarHeight = (int) types.getDimension(3, mReachBarHeight);


        mUnReachBarColor = types.getColor(6, mUnReachBarColor);
        mUnReachBarHeight = (int) types.getDimension(7, mUnReachBarHeight);


        mProgressTextColor = types.getColor(0, mProgressTextColor);
        mProgressTextSize = (int) types.getDimension(1, mProgressTextSize);


        mThumbWidth = (int) types.getDimension(5, mThumbWidth);
        mThumbHeight = (int) types.getDimension(4, mThumbHeight);


        // Recycled before the paints are built; no attribute is read after this.
        types.recycle();
        mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mProgressTextColor);
        mTextPaint.setTextSize(mProgressTextSize);

        mTextBound = new Rect();
        mTextPaint.getTextBounds("100%", 0, "100%".length(), mTextBound);

        mThumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.otp_bar_thumb);
        mRateBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.otp_rate_bg);


    }

    protected int dp2px(int value) {
        // Truncates toward zero: 15dp at density 2.625 is 39.375 and becomes 39.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected int sp2px(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the flag changes here; the label appears or disappears on the next draw of
                // the view.
                IsShowRate = true;
                break;
            case MotionEvent.ACTION_UP:
                IsShowRate = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width always takes the size from the spec whatever its mode; only the height is
        // computed.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measureHeight(heightMeasureSpec));

        // Track length between the paddings; onDraw scales progress by it, so it is zero until the
        // first measure.
        mRealWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // Under EXACTLY the given size wins. Otherwise the wanted height is the taller of the bars
        // and the label-plus-thumb stack, plus vertical padding; with density 1, a 25px thumb,
        // offset 10 and a text height of 9 this is 9 + 25 + 10 + 20 = 64 before padding. AT_MOST
        // caps it at the spec size, UNSPECIFIED takes it as is.
        if (mode != MeasureSpec.EXACTLY) {
            int exceptHeight = Math.max(mReachBarHeight, mUnReachBarHeight);
            exceptHeight = Math.max(exceptHeight, Math.abs(mTextBound.height() + mThumbHeight + offset + 20));

            exceptHeight += (getPaddingBottom() + getPaddingTop());

            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(exceptHeight, size);
            } else {
                size = exceptHeight;
            }
        }
        return size;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        // Moves the origin to the left padding and half a thumb height above the bottom edge, so
        // the bar runs along y = 0 and the thumb centered on it reaches the bottom; mThumbHeight /
        // 2 is integer division.
        canvas.translate(getPaddingLeft(), getHeight() - mThumbHeight / 2);

        // With progress 30, max 100 and mRealWidth 600, the ratio is 0.3 and the thumb center sits
        // 180px into the track.
        float radio = getProgress() * 1.0f / getMax();

        float progressX = radio * mRealWidth;

        mBarPaint.setColor(mReachBarColor);
        mBarPaint.setStrokeWidth(mReachBarHeight);
        // Round caps extend each segment by half its stroke width past its end points.
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(0, 0, progressX, 0, mBarPaint);

        mBarPaint.setColor(mUnReachBarColor);
        mBarPaint.setStrokeWidth(mUnReachBarHeight);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(progressX, 0, mRealWidth, 0, mBarPaint);


        // The thumb bitmap is scaled into a mThumbWidth by mThumbHeight box centered on the
        // progress point.
        RectF mThumbRect = new RectF(progressX - mThumbWidth * 1.0f / 2, -mThumbHeight * 1.0f / 2, progressX + mThumbWidth * 1.0f / 2, mThumbHeight * 1.0f / 2);
        canvas.drawBitmap(mThumb, null, mThumbRect, mImagePaint);

        if (IsShowRate) {
            // Shows the raw progress followed by a percent sign, which equals a percentage only
            // when max is 100.
            String text = getProgress() + "%";
            mTextPaint.getTextBounds(text, 0, text.length(), mTextBound);
            float textWidth = mTextBound.width();
            float textHeight = mTextBound.height();

            if (textWidth > 0) {
                // The baseline starts offset pixels left of the thumb center and sits offset
                // pixels above the thumb top.
                float textX = progressX - offset;
                float textY = -(mThumbHeight / 2 + offset);

                Rect mTextBound = new Rect();
                mTextPaint.getTextBounds(text, 0, text.length(), mTextBound);

                // The label background is stretched around the text with 10px on each side, 20px
                // above the text top and 25px below the baseline.
                RectF rectBound = new RectF (textX - 10, textY - 20 - mTextBound.height(), textX + mTextBound.width() + 10, textY + 25);
                canvas.drawBitmap(mRateBg, null, rectBound, mImagePaint);

                canvas.drawText(text, textX, textY, mTextPaint);
            }


        }


        // Undoes the translate so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}

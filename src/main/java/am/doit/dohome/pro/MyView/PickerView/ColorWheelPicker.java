/*
 * A custom Android View for picking a color from a filled center disc, an outer ring, or both. It
 * works in RGB hue mode or in the two-stop CCT and WB gradient modes. Construction reads the XML
 * attributes; the first onMeasure then fixes the center, applies the picker and color styles and
 * sets IsPickerOk, and from then on setColorByInt places the pointers at once instead of retrying
 * through a Handler every 200 ms. Disc and ring backgrounds are pre-rendered into bitmaps, cached
 * per style through weak references, and onDraw blits them before painting the pointers. On down
 * and move, touches go through updateWheelPicker and updateRingPicker, which turn a point into a
 * counterclockwise angle and a distance, sample mColorArray, store the pick in a per-style
 * ColorStyleBean and notify the Listener.
 */
package am.doit.dohome.pro.MyView.PickerView;

import am.doit.dohome.pro.Bean.MyColor;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 圆形中所有与XY轴有关的值都是相对于中心点的值，在View中由于最终的Canvas并不是以中心点为圆点，
 * 故需要加上变换量（即把中心点作为偏移量）
 */
public class ColorWheelPicker extends View {
    /**
     * getPickerBgBitmaps uses these keys to pick the gradient array, and as the prefix of its
     * bitmap cache keys; each names a disc or ring together with a color style.
     */
    public static final String WHEEL_RGB = "Wheel_RGB";
    public static final String RING_RGB = "Ring_RGB";
    public static final String WHEEL_CCT = "Wheel_CCT";
    public static final String RING_CCT = "Ring_CCT";
    public static final String WHEEL_WB = "Wheel_WB";
    public static final String RING_WB = "Ring_WB";
    /**
     * The CCT end color and the WB start color also serve as the initial remembered colors for
     * those styles.
     */
    private final int COLOR_CCT_END = 0xFFFFFF00;
    private final int COLOR_WB_START = 0xFFFFFFFF;
    /**
     * Seven sweep stops, the last repeating the first so the gradient closes. getRingColor reads
     * the stops back to front, so with this array index 5 lands at 60 degrees and index 0 at 360.
     */
    private final int[] COLOR_RGB = {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
            0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 //360=0
    };
    private final int[] COLOR_CCT = {COLOR_WB_START, COLOR_CCT_END};
    private final int[] COLOR_WB = {COLOR_WB_START, 0xFF000000};
    private Paint wheelPaint;
    private Paint wheelRingPaint;
    private Paint wheelPickerPaint;
    private Paint wheelPickerRingPaint;
    private Paint ringPaint;
    private Paint ringPickerPaint;
    private Paint ringPickerRingPaint;
    private int centerX;
    private int centerY;
    private Bitmap wheelBitmap;
    private Bitmap ringBitmap;
    private Bitmap wheelPickerBitmap;
    private Bitmap ringPickerBitmap;
    private int ringPickerBitmapSize;
    /**
     * Stops of the active style. SetColorStyle and getPickerBgBitmaps reassign it, and
     * getRingColor, getWheelColor and colorToHSV sample whichever array was set last.
     */
    private int mColorArray[] = COLOR_RGB;
    private PickerStyle mPickerStyle = PickerStyle.WHEEL_RING;
    private ColorStyle mColorStyle = ColorStyle.RGB;
    /**
     * Both indices start at -1 and are replaced in getAttrSet, where the XML default is 0, which
     * means RING and RGB.
     */
    private int mPickerStyleIndex = -1;
    private int mColorStyleIndex = -1;
    /**
     * Holds the last pick per color style, keyed by ColorStyle.name(). The touch handlers write
     * it, and setColorByInt reads it back on its non-HSV path.
     */
    private Map<String, ColorStyleBean> mColorStyleMap = new HashMap<>(); //key=RGB/CCT/WB
    /**
     * Weak references let the garbage collector drop a background bitmap once nothing else holds
     * it; getPickerBgBitmaps rebuilds it on the next miss.
     */
    private Map<String, WeakReference<Bitmap>> mRefBitmaps = new HashMap<>(); //key=WHEEL_RGB等+尺寸参数
    /**
     * When true, RGB mode uses the generated 13-stop hue array instead of COLOR_RGB, and
     * setColorByInt derives angle and saturation from the color itself.
     */
    private boolean IsHSVEnable = true;
    /**
     * False until the first onMeasure has a center. Until then setColorByInt calls are deferred
     * and onDraw skips the pointers.
     */
    private boolean IsPickerOk = false;
    /**
     * These flags tell the first onMeasure whether a caller already applied a style, so the
     * attribute index does not overwrite it.
     */
    private boolean ColorStyleHaveNotSet = true;
    private boolean PickerStyleHaveNotSet = true;
    /**
     * Created on the constructing thread; it reposts the deferred color every 200 ms until
     * measurement completes.
     */
    private Handler handler = new Handler();


    private static final float DEGREES = 360;
    private static final float INTERVAL_SIZE = 60;
    /**
     * Doubled as the stroke width of the fill paints, and subtracted once more from the ring
     * bitmap's drawing origin.
     */
    private static final int WIDTH = 3;


    @ColorInt
    private int wheelRingColor = 0;
    private int previewRadius = 0;
    private boolean previewShow = true;
    /**
     * Field initializers run after the View super constructor, so getResources() inside dp2px
     * already has a context here.
     */
    private int wheelRadius = dp2px(60); // 完全色盘半径
    private int wheelRadius_init = wheelRadius;
    private int wheelRingWidth; // 外边框宽度
    private int wheelRingWidth_init; // 初始值
    /**
     * Example: a disc radius of 120 px and a border of 10 px center the stroke at 125, so the
     * border covers 120 to 130 and starts at the disc edge.
     */
    private int wheelRingRadius; // 外边框中心线圆半径 = wheelRadius + wheelRingWidth/2

    private int wheelPickerRadius = 0;
    @ColorInt
    private int wheelPickerColor = 0;
    @ColorInt
    private int wheelPickerRingColor = 0;
    private int wheelPickerRingWidth = dp2px(2);

    /**
     * This is the center line of the ring stroke; the drawn ring spans ringRadius ± ringWidth/2.
     */
    private int ringRadius = dp2px(100); // 外圈半径（包括了色环和色盘）
    private int ringWidth = dp2px(20); // 色环宽度；==0时，取消圆环设置
    private int ringWidth_init = ringWidth; // 初始值

    @ColorInt
    private int ringPickerRingColor = 0; // 0时按颜色模式取默认色
    private int ringPickerRingWidth = dp2px(2);
    @ColorInt
    private int ringPickerColor = 0;
    /**
     * Computed from the pre-attribute ringWidth; getAttrSet recalculates both values after reading
     * the XML.
     */
    private int ringPickerRadius = ringWidth / 2;
    private int ringPickerPadding = ringWidth;  // 点击有效面宽度

    private PointF wheelPickerPoint;
    private PointF ringPickerPoint;
    /**
     * The active pointer position in view coordinates; onMeasure resets it to the center on every
     * pass.
     */
    private PointF curPoint = new PointF(); // 中心点拾取指针的移动点
    private float mDegree;
    @ColorInt
    private int curColor = 0xFFFF0000; // 当前色值
    @ColorInt
    private int lastColorRGB = 0xFFFF0000;
    @ColorInt
    private int lastColorCCT = COLOR_CCT_END;
    @ColorInt
    private int lastColorWB = COLOR_WB_START;
    @ColorInt
    private int Color_Blue = 0xFF0000FF;
    @ColorInt
    private int Color_White = 0xFFFFFFFF;

    /**
     * Every preRotate call adds to this matrix until drawRingPickerBitmap resets it after drawing.
     */
    private Matrix ringPickerMatrix;
    /**
     * Only left and top of these rects are read, as the drawBitmap origin.
     */
    private RectF wheelRect;
    private RectF ringRect;
    private Listener mListener = null;
    private Context mContext; // 环境变量

    public ColorWheelPicker(Context context) {
        this(context, null);
    }

    public ColorWheelPicker(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Fill paints draw the disc and pointer dots, stroke paints draw borders and the ring. Stroke
     * widths and colors are set at the end of getAttrSet, so it must run after all paints exist.
     */
    public ColorWheelPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelPaint.setStyle(Paint.Style.FILL);
        wheelPaint.setStrokeWidth(WIDTH * 2);

        wheelRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelRingPaint.setStyle(Paint.Style.STROKE);

        wheelPickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelPickerPaint.setStyle(Paint.Style.FILL);
        wheelPickerPaint.setStrokeWidth(WIDTH * 2);

        wheelPickerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelPickerRingPaint.setStyle(Paint.Style.STROKE);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);

        ringPickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPickerPaint.setStyle(Paint.Style.FILL);
        ringPickerPaint.setStrokeWidth(WIDTH * 2);

        ringPickerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPickerRingPaint.setStyle(Paint.Style.STROKE);

        wheelPickerPoint = new PointF();
        ringPickerPoint = new PointF();
        ringPickerMatrix = new Matrix();

        wheelRect = new RectF();
        ringRect = new RectF();

        getAttrSet(context, attrs);
    }

    /**
     * Builds the default bean from the mColorStyle field rather than from an argument. RGB starts
     * red at 0 degrees, CCT at its end color at 5 degrees and WB at its start color at 355
     * degrees, all with saturation 1.
     */
    private ColorStyleBean buildColorStyleBean() {
        if (mColorStyle == ColorStyle.RGB) {
            return new ColorStyleBean(ColorStyle.RGB, 0xFFFF0000, 0, 1);
        } else if (mColorStyle == ColorStyle.CCT) {
            return new ColorStyleBean(ColorStyle.CCT, COLOR_CCT_END, 5, 1);
        } else if (mColorStyle == ColorStyle.WB) {
            return new ColorStyleBean(ColorStyle.CCT, COLOR_WB_START, 355, 1);
        }
        return null;
    }

    public void setColorStyleMap(Map<String, ColorStyleBean> values) {
        // Takes the caller's map itself rather than copying it, so later writes from
        // RefreshColorStyleInfo and setColorByInt land in that map. A null argument keeps the
        // current map.
        if (values == null) return;
        if (mColorStyleMap == null) mColorStyleMap = new HashMap<>();
        synchronized (mColorStyleMap) {
            mColorStyleMap = values;
        }
    }

    private ColorStyleBean RefreshColorStyleInfo(ColorStyle ColorStyle, int Color, float degree, float saturation) {
        // Gets or creates the bean for the given style, then overwrites all four fields. It
        // returns the same instance that stays in the map. A newly created bean takes its defaults
        // from mColorStyle before the arguments replace them.
        if (mColorStyleMap == null) mColorStyleMap = new HashMap<>();
        ColorStyleBean temp = mColorStyleMap.get(ColorStyle.name());
        if (temp == null) {
            temp = buildColorStyleBean();
            mColorStyleMap.put(ColorStyle.name(), temp);
        }

        temp.ColorStyle = ColorStyle;
        temp.Color = Color;
        temp.Degree = degree;  //度数是针对HSV的标识，CCT和WB图主要是按颜色进行图像位置布置
        temp.Saturation = saturation;
        return temp;
    }


    /**
     * 是否显示外部圆的预览
     */
    public void ShowRingPreview(boolean isShow) {
        previewShow = isShow;
    }

    /**
     * 获取当前角度
     */
    public float getDegree() {
        return mDegree;
    }

    /**
     * 获取当前所选颜色值
     *
     * @return ColorInt
     */
    public int getColor() {
        return curColor;
    }

    public int dp2px(int dp) {
        // applyDimension multiplies by the display density and the cast truncates; at density
        // 2.75, for example, 60 dp becomes 165 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 颜色平均
     *
     * @param c0       开始颜色值
     * @param c1       完成颜色值
     * @param p        百分比[0.0f,1.0f]
     * @return 相应的颜色平均值  c0+p*(c1-c0)
     */
    private int ave(int c0, int c1, float p) {
        // Interpolates one channel, rounded to the nearest value: c0 = 0, c1 = 255, p = 0.25 gives
        // 0 + round(63.75) = 64. A descending pair also works, because c1 - c0 may be negative.
        return c0 + Math.round(p * (c1 - c0));
    }

    /**
     * 获取属性值
     */
    private void getAttrSet(Context context, @Nullable AttributeSet attrs) {
        // Reads the attributes by position in R.styleable.ColorWheelPicker. Each default is the
        // current field value, so a missing attribute keeps the dp default, and each derived value
        // is computed right after the values it depends on.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ColorWheelPicker);
        wheelRadius = (int) ta.getDimension(19, wheelRadius);
        wheelRadius_init = wheelRadius;
        previewShow = ta.getBoolean(3, previewShow);
        previewRadius = (int) ta.getDimension(2, previewRadius);

        wheelRingWidth = (int) ta.getDimension(21, wheelRingWidth);
        wheelRingWidth_init = wheelRingWidth;
        // Based on the init values so that later WheelRadiusChanged calls can restore the
        // attribute geometry.
        wheelRingRadius = wheelRadius_init + wheelRingWidth_init / 2; // 用于设置外边框宽度
        wheelRingColor = ta.getColor(20, wheelRingColor);

        wheelPickerColor = ta.getColor(13, wheelPickerColor);
        wheelPickerRadius = (int) ta.getDimension(16, wheelPickerRadius);
        wheelPickerRingColor = ta.getColor(17, wheelPickerRingColor);
        wheelPickerRingWidth = (int) ta.getDimension(18, wheelPickerRingWidth);

        ringWidth = (int) ta.getDimension(12, ringWidth);
        ringWidth_init = ringWidth;
        // R=wheelRadius+ringWidth，如果已设置wheelRadius必须同时设置R，否则R可能被吃掉或遮挡
        ringRadius = (int) ta.getDimension(11, ringRadius); // 点的有效点击区是ringRadius±ringPickerPadding
        // When the attribute gives 0, the ring sits 30 dp beyond the disc edge. At density 3 with
        // wheelRadius 180 px and ringWidth 60 px, ringRadius becomes 180 + 30 + 90 = 300 px.
        if (ringRadius == 0) ringRadius = wheelRadius + ringWidth / 2 + dp2px(30);

        ringPickerColor = ta.getColor(4, ringPickerColor);
        ringPickerPadding = (int) ta.getDimension(7, ringPickerPadding);
        // The padding defines the touch band ringRadius ± ringPickerPadding used by
        // updateRingPicker and the size in onMeasure.
        if (ringPickerPadding < ringWidth) ringPickerPadding = ringWidth; // 不能比RingWidth小
        ringPickerRadius = (int) ta.getDimension(8, ringPickerRadius);
        if (ringPickerRadius == 0)
            ringPickerRadius = ringWidth / 2; // RingPickerRadius默认是环width的1/2，否则可能会相互遮挡造成点击范围缩小
        ringPickerRingWidth = (int) ta.getDimension(10, ringPickerRingWidth);
        ringPickerRingColor = ta.getColor(9, ringPickerRingColor);

        mPickerStyleIndex = ta.getInt(1, 0);
        mColorStyleIndex = ta.getInt(0, 0);

        // A BitmapDrawable is used directly. Any other drawable type, or none, falls back to
        // decoding the resource id, with -999 meaning no id was given.
        Drawable drawable = ta.getDrawable(14);
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                wheelPickerBitmap = ((BitmapDrawable) drawable).getBitmap();
            } else wheelPickerBitmap = null;
        } else wheelPickerBitmap = null;
        if (wheelPickerBitmap == null) {
            // 回退：通过资源id解码图片
            int rid = ta.getResourceId(15, -999);
            if (rid != -999) wheelPickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), rid);
            else wheelPickerBitmap = null;
        }

        Drawable pickerDrawable = ta.getDrawable(5);
        if (pickerDrawable != null) {
            if (pickerDrawable instanceof BitmapDrawable) {
                ringPickerBitmap = ((BitmapDrawable) pickerDrawable).getBitmap();
            } else ringPickerBitmap = null;
        } else ringPickerBitmap = null;
        if (ringPickerBitmap == null) {
            // 回退：通过资源id解码图片
            int rid = ta.getResourceId(6, -999);
            if (rid != -999) ringPickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), rid);
            else ringPickerBitmap = null;
        }
        // The longer side of the ring pointer image; it is left at 0 when there is no image.
        if (ringPickerBitmap != null) ringPickerBitmapSize = Math.max(ringPickerBitmap.getWidth(), ringPickerBitmap.getHeight());

        // recycle hands the TypedArray back, so no attribute may be read after this line.
        ta.recycle();

        wheelRingPaint.setStrokeWidth(wheelRingWidth);
        wheelRingPaint.setColor(wheelRingColor == 0 ? curColor : wheelRingColor);
        ringPaint.setStrokeWidth(ringWidth);
        // mColorStyle still holds its field default RGB here, because the style index read above
        // is applied only in onMeasure or SetColorStyle; white is therefore chosen.
        int defaultPickerColor = mColorStyle == ColorStyle.RGB ? Color_White : Color_Blue;
        wheelPickerRingPaint.setStrokeWidth(wheelPickerRingWidth);
        wheelPickerRingPaint.setColor(wheelPickerRingColor == 0 ? defaultPickerColor : wheelPickerRingColor);
        ringPickerRingPaint.setStrokeWidth(ringPickerRingWidth);
        ringPickerRingPaint.setColor(ringPickerRingColor == 0 ? defaultPickerColor : ringPickerRingColor);
    }

    public void SaveColorBeforeColorStyleChanged() {
        // Call this before switching style, so that a later SetColorStyle with 0 restores the
        // color last picked in the current style.
        if (mColorStyle == ColorStyle.RGB) {
            lastColorRGB = curColor;
        } else if (mColorStyle == ColorStyle.CCT) {
            lastColorCCT = curColor;
        } else if (mColorStyle == ColorStyle.WB) {
            lastColorWB = curColor;
        }
    }

    public void SetColorStyle(int index, int colorNew) {
        // Maps 1 to CCT, 2 to WB and any other value to RGB. It marks the style as set, so the
        // first onMeasure does not reapply the attribute index.
        mColorStyleIndex = index;
        ColorStyleHaveNotSet = false;
        if (mColorStyleIndex == 1) mColorStyle = ColorStyle.CCT;
        else if (mColorStyleIndex == 2) mColorStyle = ColorStyle.WB;
        else mColorStyle = ColorStyle.RGB;
        SetColorStyle(colorNew);
    }

    public void SetColorStyle(ColorStyle colorStyle, int colorNew) {
        // Keeps the index in step with the enum. Unlike the int overload, it leaves
        // ColorStyleHaveNotSet untouched.
        mColorStyle = colorStyle;
        if (mColorStyle == ColorStyle.RGB) mColorStyleIndex = 0;
        else if (mColorStyle == ColorStyle.CCT) mColorStyleIndex = 1;
        else if (mColorStyle == ColorStyle.WB) mColorStyleIndex = 2;
        SetColorStyle(colorNew);
    }

    public void SetColorStyle(int ColorNew) {
        // Chooses the gradient array and pointer paint colors for the style, and substitutes the
        // remembered color for 0. In CCT and WB, a configured custom pointer fill is replaced by
        // blue, while 0 means fill with the color itself.
        if (mColorStyle == ColorStyle.RGB) {
            mColorArray = IsHSVEnable ? getRGBColors() : COLOR_RGB;
            if (ColorNew == 0) ColorNew = lastColorRGB;
            ringPickerPaint.setColor(ringPickerColor == 0 ? ColorNew : ringPickerColor);
            ringPickerRingPaint.setColor(ringPickerRingColor == 0 ? Color_White : ringPickerRingColor);
            wheelPickerPaint.setColor(wheelPickerColor == 0 ? ColorNew : wheelPickerColor);
            wheelPickerRingPaint.setColor(wheelPickerRingColor == 0 ? Color_White : wheelPickerRingColor);
            mColorStyleIndex = 0;
        } else if (mColorStyle == ColorStyle.CCT) {
            mColorArray = COLOR_CCT;
            if (ColorNew == 0) ColorNew = lastColorCCT;
            ringPickerPaint.setColor(ringPickerColor == 0 ? ColorNew : Color_Blue);
            ringPickerRingPaint.setColor(ringPickerRingColor == 0 ? Color_Blue : ringPickerRingColor);
            wheelPickerPaint.setColor(wheelPickerColor == 0 ? ColorNew : Color_Blue);
            wheelPickerRingPaint.setColor(wheelPickerRingColor == 0 ? Color_Blue : wheelPickerRingColor);
            mColorStyleIndex = 1;
        } else if (mColorStyle == ColorStyle.WB) {
            mColorArray = COLOR_WB;
            if (ColorNew == 0) ColorNew = lastColorWB;
            ringPickerPaint.setColor(ringPickerColor == 0 ? ColorNew : Color_Blue);
            ringPickerRingPaint.setColor(ringPickerRingColor == 0 ? Color_Blue : ringPickerRingColor);
            wheelPickerPaint.setColor(wheelPickerColor == 0 ? ColorNew : Color_Blue);
            wheelPickerRingPaint.setColor(wheelPickerRingColor == 0 ? Color_Blue : wheelPickerRingColor);
            mColorStyleIndex = 2;
        }

        // Disc keys include the picker style index and radius (for example "Wheel_CCT_2_180")
        // because the disc bitmap's size depends on wheelRadius. Ring keys such as "Ring_CCT_"
        // carry no size, so one ring bitmap per color style is reused while it stays referenced.
        if (wheelRadius > 0) {
            String strParam = "_" + String.valueOf(mPickerStyleIndex) + "_" + String.valueOf(wheelRadius);
            if (mColorStyleIndex == 1)
                wheelBitmap = getPickerBgBitmaps(true, WHEEL_CCT, strParam);
            else if (mColorStyleIndex == 2)
                wheelBitmap = getPickerBgBitmaps(true, WHEEL_WB, strParam);
            else wheelBitmap = getPickerBgBitmaps(true, WHEEL_RGB, strParam);
        }
        if (ringWidth > 0) {
            if (mColorStyleIndex == 1) ringBitmap = getPickerBgBitmaps(false, RING_CCT, "_");
            else if (mColorStyleIndex == 2) ringBitmap = getPickerBgBitmaps(false, RING_WB, "_");
            else ringBitmap = getPickerBgBitmaps(false, RING_RGB, "_");
        }
        // Applies the color now if measured. Otherwise it drops any pending retry, so only the
        // latest request survives, and the runnable reposts itself every 200 ms until IsPickerOk
        // turns true.
        if (IsPickerOk) setColorByInt(ColorNew);
        else {
            handler.removeCallbacksAndMessages(null);
            LogUtil.e("Test", " === SetColorStyle: DelaySetColor=" + new MyColor(ColorNew).toString());
            final int finalColorNew = ColorNew;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (IsPickerOk) {
                        LogUtil.e("Test", " === SetColorStyle: BeginSetColor=" + new MyColor(finalColorNew).toString());
                        setColorByInt(finalColorNew);
                    } else handler.postDelayed(this, 200);
                }
            }, 200);
        }
    }


    /**
     * 更换点样式（中间和色环）
     */
    public void SetPickerStyle(int index) {
        // 1 selects WHEEL and 2 selects WHEEL_RING; anything else, including the XML default 0,
        // selects RING.
        PickerStyleHaveNotSet = false;
        mPickerStyleIndex = index;
        if (mPickerStyleIndex == 1) mPickerStyle = PickerStyle.WHEEL;
        else if (mPickerStyleIndex == 2) mPickerStyle = PickerStyle.WHEEL_RING;
        else mPickerStyle = PickerStyle.RING;
        SetPickerStyle();
    }

    /**
     * 更换点样式（中间和色环）
     */
    public void SetPickerStyle(PickerStyle PickerStyle) {
        mPickerStyle = PickerStyle;

        // Any style other than WHEEL or WHEEL_RING gets index 0.
        if (mPickerStyle == PickerStyle.WHEEL) mPickerStyleIndex = 1;
        else if (mPickerStyle == PickerStyle.WHEEL_RING) mPickerStyleIndex = 2;
        else if (mPickerStyle == PickerStyle.RING) mPickerStyleIndex = 0;
        else mPickerStyleIndex = 0;
        SetPickerStyle();
    }

    /**
     * 更换点样式（中间和色环）
     */
    private void SetPickerStyle() {
        // WHEEL_RING restores the attribute sizes. WHEEL grows the disc so its border reaches the
        // ring's outer edge and hides the ring by zeroing ringWidth; with ringRadius 300,
        // ringWidth 60 and no border, the disc radius becomes 330. RING shrinks the disc to 0. The
        // bitmaps are then reloaded for the new sizes, and the pointers are repositioned if
        // already measured.
        if (mPickerStyle == PickerStyle.WHEEL_RING) {
            WheelRadiusChanged(wheelRadius_init);
            ringWidth = ringWidth_init;
        } else if (mPickerStyle == PickerStyle.WHEEL) {
            WheelRadiusChanged(ringRadius + ringWidth / 2 - wheelRingWidth_init); // 取消ring
            ringWidth = 0;
        } else if (mPickerStyle == PickerStyle.RING) {
            WheelRadiusChanged(0);
            ringWidth = ringWidth_init;
        }

        if (wheelRadius > 0) {
            String strParam = "_" + String.valueOf(mPickerStyleIndex) + "_" + String.valueOf(wheelRadius);
            if (mColorStyleIndex == 1)
                wheelBitmap = getPickerBgBitmaps(true, WHEEL_CCT, strParam);
            else if (mColorStyleIndex == 2)
                wheelBitmap = getPickerBgBitmaps(true, WHEEL_WB, strParam);
            else wheelBitmap = getPickerBgBitmaps(true, WHEEL_RGB, strParam);
        }
        if (ringWidth > 0) {
            if (mColorStyleIndex == 1) ringBitmap = getPickerBgBitmaps(false, RING_CCT, "_");
            else if (mColorStyleIndex == 2) ringBitmap = getPickerBgBitmaps(false, RING_WB, "_");
            else ringBitmap = getPickerBgBitmaps(false, RING_RGB, "_");
        }
        if (IsPickerOk) setColorByInt(curColor);
    }

    private Bitmap getPickerBgBitmaps(boolean isWheel, String colorStyleType, String paramAppend) {
        // As a side effect this sets mColorArray from the type, so sampling after the call matches
        // the returned bitmap.
        if (WHEEL_CCT.equals(colorStyleType) || RING_CCT.equals(colorStyleType)) mColorArray = COLOR_CCT;
        else if (WHEEL_WB.equals(colorStyleType) || RING_WB.equals(colorStyleType)) mColorArray = COLOR_WB;
        else mColorArray = IsHSVEnable ? getRGBColors() : COLOR_RGB;

        if (isWheel) {
            WeakReference<Bitmap> ref = mRefBitmaps.get(colorStyleType + paramAppend);
            // A weak reference lets unused bitmaps be reclaimed. The bitmap is held in a local
            // variable so that it stays reachable until it is returned.
            Bitmap bitmap = ref == null ? null : ref.get();
            if (bitmap == null) {
                // The disc bitmap is a square of side 2 × wheelRadius, so a changed radius needs a
                // new key.
                bitmap = createWheelBitmap(wheelRadius * 2, wheelRadius * 2, mColorArray);
                ref = new WeakReference<>(bitmap);
                mRefBitmaps.put(colorStyleType + paramAppend, ref);
            }
            return bitmap;
        } else {
            WeakReference<Bitmap> ref = mRefBitmaps.get(colorStyleType + paramAppend);
            Bitmap bitmap = ref == null ? null : ref.get();
            if (bitmap == null) {
                // The side is 2 × ringRadius + ringWidth, so the outer half of the ring stroke
                // fits inside the bitmap.
                bitmap = createRingBitmap(ringRadius * 2 + ringWidth, ringRadius * 2 + ringWidth, mColorArray);
                ref = new WeakReference<>(bitmap);
                mRefBitmaps.put(colorStyleType + paramAppend, ref);
            }
            return bitmap;
        }
    }

    /**
     * 更改内圆半径；会影响外边框宽度
     *
     * @param newRadius 内圆半径
     */
    private void WheelRadiusChanged(int newRadius) {
        // The early return skips the border and rect updates when nothing changed. A zero radius
        // turns the border into a preview disc: previewRadius 40 gives a stroke 40 wide centered
        // at 20, covering 0 to 40, which onDraw fills with curColor. A zero preview removes the
        // border entirely.
        if (newRadius == wheelRadius) return;
        wheelRadius = newRadius;
        if (wheelRadius == 0) {
            if (previewRadius == 0) {
                wheelRingWidth = 0;
                wheelRingPaint.setStrokeWidth(wheelRingWidth); // 圆环直接取消
                wheelRingRadius = 0; // 半径0，否则宽度0，半径为-ring/2
            } else {
                wheelRingWidth = previewRadius;
                wheelRingPaint.setStrokeWidth(wheelRingWidth);
                wheelRingRadius = previewRadius / 2; // ring线的里侧位置放大previewRadius
            }
        } else {
            wheelRingWidth = wheelRingWidth_init;
            wheelRingPaint.setStrokeWidth(wheelRingWidth);
            wheelRingRadius = wheelRadius + wheelRingWidth / 2;
        }
        // Before the first measure centerX is 0; onMeasure recomputes these values afterwards.
        wheelRect.left = centerX - wheelRadius; // 更新左侧坐标和顶部坐标，用于画Bitmap
        wheelRect.top = centerY - wheelRadius;
    }

    /**
     * 获取中间圈盘点的颜色值
     *
     * @param point 触摸点
     * @return 颜色
     */
    private int getColorAtPoint(PointF point) {
        // In RING style, a point inside the ring stroke returns the ring color. In the disc
        // styles, a point within wheelRadius samples the disc with saturation equal to the
        // distance fraction. Every other point returns curColor. The angle is read from curPoint,
        // while the distance comes from point.
        float x = point.x - centerX;
        float y = point.y - centerY;
        double d = Math.sqrt(x * x + y * y);
        float degree = (float) getAngleBaseX(curPoint);

        if (mPickerStyle == PickerStyle.RING) { // 只需要判断是否点击在圆环（色环）内
            if (ringRadius - ringWidth / 2 < d && d < ringRadius + ringWidth / 2) {
                return getRingColor(mColorArray, degree);
            }
            return curColor;
        } else if (mPickerStyle == PickerStyle.WHEEL_RING || mPickerStyle == PickerStyle.WHEEL) {
            if (d <= wheelRadius) {
                return getWheelColor(mColorArray, degree, d / wheelRadius);
            } else return curColor;
        }
        return curColor;
    }

    /**
     * 获取wheel中对应位置颜色
     *
     * @param mColorArray 颜色层级
     * @param degree      与X轴的角度 degree=color(H/360*(len-1)) if(pos<midPos) pos+=(len-1)
     * @param p           所占范围的百分比
     * @return 颜色
     */
    private int getWheelColor(int mColorArray[], float degree, double p) {
        // Blends the ring color at this angle toward white: each channel becomes c × p + 255 × (1
        // - p), both parts truncated. With p = 0.5 on pure red, r = 127 + 127 = 254 and g = b = 0
        // + 127 = 127; with p = 0 the result is white.
        int curRingColor = getRingColor(mColorArray, degree);
        int r = Color.red(curRingColor);
        r = Color.red(curRingColor);
        int g = Color.green(curRingColor);
        int b = Color.blue(curRingColor);
        int diff = (int) (255 * (1 - p));
        return Color.argb(255, (int) (r * p) + diff, (int) (g * p) + diff, (int) (b * p) + diff);
    }

    /**
     * 获取环形中对应位置颜色
     *
     * @param mColorArray 颜色层级
     * @param degree      与X轴的角度 degree=color(H/360*(len-1)) if(pos<midPos) pos+=(len-1)
     * @return 颜色
     */
    private int getRingColor(int mColorArray[], float degree) {
        // Maps the degree to a fractional position among length - 1 segments. The index is
        // reversed because SweepGradient lays its stops out clockwise on screen, while the degrees
        // run counterclockwise. With the 13-stop hue array, degree 90 gives posF 3, p 0 and
        // indices 9 and 8; stop 9 has hue 90. The degree must stay below 360, which getAngleBaseX
        // ensures, or posIP becomes -1.
        int len = mColorArray.length - 1;
        float posF = degree * len / DEGREES;
        int posI = (int) posF;
        int posIP = posI + 1;
        float p = posF - posI;

        posI = mColorArray.length - 1 - posI;
        posIP = mColorArray.length - 1 - posIP;

        int c0 = mColorArray[posI];
        int c1 = mColorArray[posIP];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }

    /**
     * 设置色值
     */
    public synchronized void setColorByInt(int newColor) {
        // 0 is ignored here; it also serves as the "use remembered color" value in SetColorStyle.
        if (newColor == 0) return;
        LogUtil.e("Test", " === SetColorByInt: ------------------------ NewColor=" + new MyColor(newColor).toString());
        curColor = newColor;

        float degree;
        float saturation;
        double radius;
        if (mColorStyleMap == null) mColorStyleMap = new HashMap<>();
        synchronized (mColorStyleMap) {
            ColorStyleBean temp = mColorStyleMap.get(mColorStyle.name());
            if (temp == null) {
                temp = buildColorStyleBean();
                mColorStyleMap.put(mColorStyle.name(), temp);
            }

            // RGB with HSV uses the hue as the angle and the saturation as the distance fraction.
            // Otherwise the bean's stored angle, saturation and color are used, and newColor is
            // only logged. Green 0xFF00FF00 gives hue 120 and saturation 1, which puts the ring
            // pointer at (centerX - ringRadius/2, centerY - 0.866 × ringRadius).
            if (mColorStyle == ColorStyle.RGB && IsHSVEnable) {
                float[] hsv = new float[3];
                Color.colorToHSV(newColor, hsv);
                degree = hsv[0]; // 返回的是[0.0-360.0]
                saturation = hsv[1];
                radius = Math.toRadians(hsv[0]);
            } else {
                degree = temp.Degree;
                radius = Math.toRadians(degree);
                saturation = temp.Saturation;
                curColor = temp.Color; // 俩个Color需要一致
            }
            LogUtil.e("Test", " === SetColorByInt: " + mColorStyle.name() + ", Degree=" + (int) degree + ", Saturation= " + saturation);
            LogUtil.e("Test", " === SetColorByInt: " + mColorStyle.name() + ", Color=" + new MyColor(curColor).toString() + ", SetColor=" + new MyColor(newColor).toString());
        }

        // Adds this angle to the rotation stored in ringPickerMatrix.
        ringPickerMatrix.preRotate(degree, centerX, centerY);

        PointF tranPoint = getMapPointByRadians(radius, ringRadius);
        ringPickerPoint.x = tranPoint.x;
        ringPickerPoint.y = tranPoint.y;
        LogUtil.e("Test", " === SetColorByInt: RingPointer:  (" + (int) ringPickerPoint.x + "," + (int) ringPickerPoint.y + ")");

        // The disc pointer lies along the same direction at wheelRadius × saturation; the int cast
        // truncates that distance.
        tranPoint = getMapPointByRadians(radius, (int) ((wheelRadius) * (saturation)));
        wheelPickerPoint.x = tranPoint.x;
        wheelPickerPoint.y = tranPoint.y;
        LogUtil.e("Test", " === SetColorByInt: WheelPointer: (" + (int) wheelPickerPoint.x + "," + (int) wheelPickerPoint.y + ")");

        // 设置拾取点
        if (mPickerStyle == PickerStyle.RING) {
            curPoint.x = ringPickerPoint.x;
            curPoint.y = ringPickerPoint.y;
        } else {
            curPoint.x = wheelPickerPoint.x;
            curPoint.y = wheelPickerPoint.y;
        }
        LogUtil.e("Test", " === SetColorByInt: -------------------------------------------");

        invalidate();
    }

    public float getHue(int colorStr) {
        // Computes the standard piecewise hue from 0–255 channels. For r = 255, g = 128, b = 0,
        // the red branch gives (128 × 60 / 255 + 360) % 360 ≈ 30.12. Greys return 0. Only the red
        // branch needs the +360 wrap, because g - b can be negative there.
        int r = Color.red(colorStr);
        int g = Color.green(colorStr);
        int b = Color.blue(colorStr);

        int _max = Math.max(r, Math.max(g, b));
        int _min = Math.min(r, Math.min(g, b));
        float hue;

        if (_max == _min) {
            hue = 0;
        } else if (_max == r) {
            hue = ((((g - b) * 60.0f) / (_max - _min)) + 360) % 360;
        } else if (_max == g) {
            hue = (((b - r) * 60.0f) / (_max - _min)) + 120;
        } else {
            hue = (((r - g) * 60.0f) / (_max - _min)) + 240;
        }
        return hue;
    }

    private float[] colorToHSV(@ColorInt int color) {
        // Saturation is 1 - min/max of the channels. Hue is the position of one channel between
        // the first and last stops, scaled to 360 with integer division; the channel is the one
        // that dominates the last stop. For WB (white to black) the end is all zero, so findMax
        // picks index 2 (red), and r = 128 gives 360 × (128 - 255) / (0 - 255) = 179. Value is
        // fixed at 1.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        float s = 1 - Math.min(r, Math.min(g, b)) * 1f / max;
        float h = 0;

        float[] HSV = new float[3];
        int mColorArrayEnd = mColorArray[mColorArray.length - 1];
        int mColorArrayStart = mColorArray[0];
        int mColorArrayEndRed = Color.red(mColorArrayEnd);
        int mColorArrayEndGreen = Color.green(mColorArrayEnd);
        int mColorArrayEndBlue = Color.blue(mColorArrayEnd);
        int maxIndex = findMax(mColorArrayEndBlue, mColorArrayEndGreen, mColorArrayEndRed);
        if (maxIndex == 2) { // Red
            int mColorArrayStartRed = Color.red(mColorArrayStart);
            h = 360 * ((r - mColorArrayStartRed)) / (mColorArrayEndRed - mColorArrayStartRed);
        } else if (maxIndex == 1) { // Green
            int mColorArrayStartGreen = Color.green(mColorArrayStart);
            h = 360 * ((g - mColorArrayStartGreen)) / (mColorArrayEndGreen - mColorArrayStartGreen);
        } else if (maxIndex == 0) { // blue
            int mColorArrayStartBlue = Color.blue(mColorArrayStart);
            h = 360 * ((b - mColorArrayStartBlue)) / (mColorArrayEndBlue - mColorArrayStartBlue);
        }
        HSV[0] = h;
        HSV[1] = s;
        HSV[2] = 1;
        return HSV;
    }

    /**
     * 根据颜色获取中间位置的角度  只针对RGB情况，CCT和WB不适用
     *
     * @return 指针角度值
     */
    private float getAngleOfRingColor(int color) {
        float degree;
        // len is the number of degrees per segment, 60 for seven stops. Subtracting 0x1000000 from
        // the shifted 0xff wraps to an opaque pure color; with red as the maximum, 0x00FF0000 -
        // 0x01000000 = 0xFFFF0000. Equal max and min indices, as with greys, return 90.
        int len = 360 / (mColorArray.length - 1);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = 0;
        int min = 0;
        int half = 0;
        int intolist[] = {b, g, r}; //0=b,1=g,2=r
        int minIndex = findMin(b, g, r);
        int maxIndex = findMax(b, g, r);
        int maxColor = 0xff << (8 * maxIndex);
        maxColor -= 0x1000000;
        if (maxIndex == minIndex) { //rgb都只差1的情况下，会有误差
            return 90;
        }
        // Three minus the other two indices gives the middle channel. The loop records where the
        // pure max color and the stop adding the middle channel sit. half moves the result within
        // one segment by the middle channel's share, and +90 with wraparound gives the final
        // degree.
        minIndex = 3 - maxIndex - minIndex; // 2->0,1->1,0->2
        for (int i = 0; i < mColorArray.length - 2; i++) {
            if (mColorArray[i] - maxColor == 0) max = i;
            if (mColorArray[i] - maxColor == 0xff << (8 * minIndex)) min = i;
        }

        half = (int) ((intolist[minIndex] / 255.0f) * len);
        if (max < min) degree = max * len + half;
        else degree = max * len - half;
        degree += 90;
        if (degree > 360) degree -= 360;

        return degree;
    }

    /**
     * 获取饱和度，可以根据饱和度来获取互补色 只针对RGB情况
     */
    private float getSaturation(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return 1 - findMin(r, g, b) * (1.0f) / findMax(r, g, b);
    }

    /**
     * 创建中心色盘Bitmap
     */
    private Bitmap createWheelBitmap(int width, int height, int mColorArray[]) {
        // Draws a sweep of the stops around the center, with a white radial gradient composed
        // SRC_OVER on top. The center is white and fades to transparent at the rim, matching
        // getWheelColor's linear blend. The shader stays set on wheelPaint afterwards.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int centerX = width / 2;
        int centerY = height / 2;

        SweepGradient mSweepGradient =
                new SweepGradient(centerX, centerY, mColorArray, null);
        RadialGradient radialGradient = new RadialGradient(centerX, centerY, wheelRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(mSweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);
        wheelPaint.setShader(composeShader);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(centerX, centerY, wheelRadius, wheelPaint);

        return bitmap;
    }

    /**
     * 创建外圈色环Bitmap
     */
    private Bitmap createRingBitmap(int width, int height, int mColorArray[]) {
        // The ring is a stroke of ringPaint's width centered on ringRadius, where the white layer
        // becomes fully transparent. With ringRadius 300 and ringWidth 60, the inner edge at 270
        // gets white at about 10% opacity, and the outer half shows the pure sweep because CLAMP
        // holds the transparent end.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int centerX = width / 2;
        int centerY = height / 2;

        SweepGradient mSweepGradient =
                new SweepGradient(centerX, centerY, mColorArray, null);
        RadialGradient radialGradient = new RadialGradient(centerX, centerY, ringRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(mSweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);
        ringPaint.setShader(composeShader);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);

        return bitmap;
    }



    /**
     * The desired size covers the ring plus its touch padding, or else the disc plus whichever is
     * larger, the pointer or the border. With ringRadius 300 and padding 60, the desired size is
     * 720 px. AT_MOST with 600 available gives 600, EXACTLY keeps the parent's size, and
     * UNSPECIFIED gives 720. The view is then squared to the smaller side.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = 0;
        if (ringWidth > 0) {
            size = ringRadius * 2 + ringPickerPadding * 2;
        } else if (wheelRingWidth > 0) {
            // 色环可以只用于边框，指针越界会被一起绘制
            size = (wheelRadius + Math.max(wheelPickerRadius + wheelPickerRingWidth, wheelRingWidth)) * 2;
        } else {
            size = (wheelRadius + wheelPickerRadius + wheelPickerRingWidth) * 2; //半径，width会影响Bitmap的绘制
        }

        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthModel) {
            case MeasureSpec.AT_MOST:
                width = Math.min(size, width);
                break;
            case MeasureSpec.EXACTLY:
                break;
            default:
                width = size;
                break;
        }
        switch (heightModel) {
            case MeasureSpec.AT_MOST:
                height = Math.min(size, height);
                break;
            case MeasureSpec.EXACTLY:
                break;
            default:
                height = size;
                break;
        }

        int mWheelSize = Math.min(width, height);
        setMeasuredDimension(mWheelSize, mWheelSize);

        centerX = centerY = mWheelSize / 2;
        curPoint.x = centerX;
        curPoint.y = centerY;
        // This runs on the first measure only. SetPickerStyle runs while IsPickerOk is still
        // false, so it skips setColorByInt. The flag is set before SetColorStyle, so the color
        // applies immediately instead of being posted.
        if (!IsPickerOk) {
            LogUtil.e("Test", " === SetMeasure: 测量完成： CenterX= " + centerX + ", CenterY= " + centerY);
            if (PickerStyleHaveNotSet) SetPickerStyle(mPickerStyleIndex);
            IsPickerOk = true;
            if (ColorStyleHaveNotSet) SetColorStyle(mColorStyleIndex, curColor);
        }

        // Repositioned on every pass, because the center or wheelRadius may have changed.
        wheelRect.left = centerX - wheelRadius; // 更新左侧坐标和顶部坐标，用于画Bitmap
        wheelRect.top = centerY - wheelRadius;
        ringRect.left = centerX - ringRadius - WIDTH - ringWidth / 2; // 加线宽，不然Bitmap会被意外裁剪
        ringRect.top = centerY - ringRadius - WIDTH - ringWidth / 2;
    }

    /**
     * The color at ACTION_DOWN; move and up compare against it to decide whether to notify. Being
     * static, it belongs to the class rather than to one view.
     */
    private static int colorTmp = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN has no break and falls into ACTION_MOVE, so both pickers update twice on
        // touch down. Each update runs on every event; for a point inside both zones, the ring
        // result wins because updateRingPicker runs second. Returning true for DOWN keeps the rest
        // of the gesture coming to this view.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                colorTmp = curColor;
                // 按下时先定位一次，随后按移动处理
                updateWheelPicker(event.getX(), event.getY());
                updateRingPicker(event.getX(), event.getY());
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                updateWheelPicker(x, y);
                updateRingPicker(x, y);
                if (colorTmp != curColor) {
                    if (mListener != null) {
                        mListener.onColorChanged(this, curColor);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                if (colorTmp != curColor) {
                    if (mListener != null) {
                        // The bean passed on release is the live map entry, or null if the style
                        // has none.
                        ColorStyleBean temp = mColorStyleMap != null ? mColorStyleMap.get(mColorStyle.name()) : null;
                        mListener.onColorSelected(this, curColor, temp);
                    }
                }
                return super.onTouchEvent(event);

        }
        return true;
    }

    /**
     * 更新中间拾取的颜色内容
     */
    private void updateWheelPicker(float x, float y) {
        // Touches up to wheelRadius + wheelPickerRadius are accepted. With wheelRadius 180 and
        // picker radius 15, a touch at d = 190 clamps the pointer to the rim with full color, and
        // d = 200 is ignored. The stored saturation stays unclamped (190/180 ≈ 1.06). The ring
        // pointer follows to the same angle.
        if (wheelRadius <= 0) return;
        if (mPickerStyle == PickerStyle.RING) return;
        float dx = x - centerX;
        float dy = y - centerY;

        //当前触摸点是否超出范围
        double d = Math.sqrt(dx * dx + dy * dy);
        if (d > wheelRadius + wheelPickerRadius) return;

        double saturation = d / wheelRadius;
        float degree = (float) getAngleBaseX(x, y);
        ringPickerMatrix.preRotate(degree, centerX, centerY);

        if (d > wheelRadius) {
            curColor = getWheelColor(mColorArray, degree, 1);
            PointF temp = getMapPointByPoint(x, y, wheelRadius);
            curPoint.x = temp.x;
            curPoint.y = temp.y;
        } else {
            curColor = getWheelColor(mColorArray, degree, saturation);
            curPoint.x = x;
            curPoint.y = y;
        }
        wheelPickerPoint.x = curPoint.x;
        wheelPickerPoint.y = curPoint.y;

        ColorStyleBean temp = RefreshColorStyleInfo(mColorStyle, curColor, degree, (float) saturation);
        LogUtil.e(LogUtil.TEST, " === updateWheelPicker: " + mColorStyle.name() + "___ " + new MyColor(curColor).toString() + ", Degree=" + (int) degree + ", Saturation= " + saturation);

        PointF tranPoint = getMapPointByPoint(x, y, ringRadius);
        ringPickerPoint.x = tranPoint.x;
        ringPickerPoint.y = tranPoint.y;

        invalidate();
    }

    /**
     * 更新外圈拾取的颜色内容   RGB时，RingRadius不能等于wheelRadius，否则边界点计算出来的颜色可能不准确
     */
    private void updateRingPicker(float x, float y) {
        // Accepts only the band ringRadius ± ringPickerPadding; ringRadius 300 with padding 60
        // gives 240 to 360. Outside RING style, with wheelRadius 180 and picker radius 15,
        // distances below 187 also belong to the disc. The pick stores saturation 1 and moves the
        // disc pointer to its rim at the same angle.
        if (ringWidth <= 0) return;

        float dx = x - centerX;
        float dy = y - centerY;

        //当前触摸点是否在色环范围内
        double d = Math.sqrt(dx * dx + dy * dy);
        if (d < ringRadius - ringPickerPadding || d > ringRadius + ringPickerPadding)
            return;
        if (mPickerStyle != PickerStyle.RING && d < wheelRadius + wheelPickerRadius / 2)
            return; // 非RING模式时，不可以点击到wheel区域

        float degree = (float) getAngleBaseX(x, y);
        curColor = getRingColor(mColorArray, degree);
        ringPickerMatrix.preRotate(degree, centerX, centerY);

        ColorStyleBean temp = RefreshColorStyleInfo(mColorStyle, curColor, degree, 1);
        LogUtil.e(LogUtil.TEST, " === updateRingPicker: " + mColorStyle.name() + ", " + new MyColor(curColor).toString() + ", Degree= " + (int) degree + ", Saturation= " + 1.0F);

        PointF tranPoint = getMapPointByPoint(x, y, ringRadius); // 同方向上距中心ringRadius的点
        curPoint.x = tranPoint.x;
        curPoint.y = tranPoint.y;
        ringPickerPoint.x = curPoint.x;
        ringPickerPoint.y = curPoint.y;

        tranPoint = getMapPointByPoint(x, y, wheelRadius);
        wheelPickerPoint.x = tranPoint.x;
        wheelPickerPoint.y = tranPoint.y;
        invalidate();

    }


    private PointF getMapPointByPoint(PointF point, int radius) {
        return getMapPointByPoint(point.x, point.y, radius);
    }

    /**
     * Projects a point onto the circle of the given radius around the view center, keeping its
     * direction. A point exactly at the center maps to angle 0.
     */
    private PointF getMapPointByPoint(float x, float y, int radius) {
        double angle = getAngleBaseX(x, y);
        double radians = Math.toRadians(angle);
        return getMapPointByRadians(radians, radius);
    }

    @NotNull
    private PointF getMapPointByRadians(double radians, int radius) {
        float x = 0, y = radius;
        if (radians <= Math.PI / 2) {
            x = (float) (centerX + radius * Math.cos(radians));
        } else if (radians <= Math.PI) {
            x = (float) (centerX - radius * Math.cos(Math.PI - radians));
        } else if (radians <= Math.PI * 3 / 2) {
            x = (float) (centerX - radius * Math.cos(radians - Math.PI));
        } else if (radians <= Math.PI * 2) {
            x = (float) (centerX + radius * Math.cos(2 * Math.PI - radians));
        }

        if (radians >= Math.PI) {
            y = (float) (centerY + radius * Math.sin(radians - Math.PI));
        } else {
            y = (float) (centerY - radius * Math.sin(radians));
        }
        return new PointF(x, y);
    }

    /**
     * 以某点为原点，X轴正方向为零起始点，逆时针旋转 所成的角度值
     */
    private double getAngleBaseX(float x, float y) {
        return getAngleBaseX(x, y, centerX, centerY);
    }

    private double getAngleBaseX(PointF point) {
        return getAngleBaseX(point.x, point.y, centerX, centerY);
    }

    private double getAngleBaseX(PointF point, PointF basePoint) {
        return getAngleBaseX(point.x, point.y, basePoint.x, basePoint.y);
    }

    private double getAngleBaseX(float x, float y, float baseX, float baseY) {
        // The angle is counterclockwise from the positive X axis, in [0, 360), with axis-aligned
        // points handled first. (base + 10, base - 10) gives 45 and (base - 10, base + 10) gives
        // 225. The same point as the base falls through every test and returns 0.
        if (y == baseY && x > baseX) return 0;
        if (y == baseY && x < baseX) return 180;
        if (x == baseX && y < baseY) return 90;
        if (x == baseX && y > baseY) return 270;
        double tan = Math.abs((y - baseY) / (x - baseX));
        double arc = Math.atan(tan);
        double angle = arc / Math.PI * 180;

        if (x > baseX && y < baseY) return angle;
        if (x < baseX && y < baseY) return 180 - angle;
        if (x < baseX && y > baseY) return 180 + angle;
        if (x > baseX && y > baseY) return 360 - angle;
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //在内圆画预览圆
        if (previewShow && wheelRingWidth > 0) {
            wheelRingPaint.setColor(wheelRadius == 0 ? curColor : wheelRingColor);
            canvas.drawCircle(centerX, centerY, wheelRingRadius, wheelRingPaint);
        }


        //中心圆色盘
        if (wheelRadius > 1) {
            canvas.drawBitmap(wheelBitmap, wheelRect.left, wheelRect.top, null);
            if (!IsPickerOk) LogUtil.e("Test_Draw", " === WheelPointer: Picker is not OK =================");
            else {
                if (wheelPickerBitmap == null) drawWheelPicker(canvas);
                else drawWheelPickerBitmap(canvas);
            }
        }

        //外圈环形色盘
        if (ringWidth > 0) {
            canvas.drawBitmap(ringBitmap, ringRect.left, ringRect.top, null);
            if (!IsPickerOk) LogUtil.e("Test_Draw", " === WheelPointer: Picker is not OK =================");
            else drawRingPicker(canvas);
        }

    }

    /**
     * 画中间的触点Bitmap，并在其下绘制当前颜色的底圆
     */
    private void drawWheelPickerBitmap(Canvas canvas) {
        // The image is centered horizontally on the pointer, with its bottom h/10 below it. A
        // 60×80 image at (200, 200) gets left 170 and top 128. A circle of radius 20 in curColor
        // is drawn after it, at (200, 154), so it paints over the image.
        float w = wheelPickerBitmap.getWidth();
        float h = wheelPickerBitmap.getHeight();
        float left = wheelPickerPoint.x - w / 2;
        float top = wheelPickerPoint.y - h + h * 1 / 10;
        RectF rectF = new RectF(left, top, left + w, top + h);
        wheelPickerPaint.setColor(curColor);
        canvas.drawBitmap(wheelPickerBitmap, null, rectF, null);
        canvas.drawCircle(left + w / 2, top + w / 2 - 4, w / 3, wheelPickerPaint);
    }

    private void drawRingPickerBitmap(Canvas canvas) {
        // Places the image centered on the ring's 0-degree point, then applies the accumulated
        // rotation, since preTranslate makes the translation happen first. Resetting afterwards
        // makes the next rotations start from identity.
        if (ringPickerBitmap == null) return;
        int pickBWidth = ringPickerBitmap.getWidth();
        int pickBHeight = ringPickerBitmap.getHeight();
        int tranX = centerX + ringRadius - pickBWidth / 2;
        int tranY = centerY - pickBHeight / 2;

        ringPickerMatrix.preTranslate(tranX, tranY);
        canvas.drawBitmap(ringPickerBitmap, ringPickerMatrix, null);
        ringPickerMatrix.reset();

    }

    private void drawRingPickerBitmap_old(Canvas canvas) {
        // As a side effect this overwrites ringPickerPoint with the image center placed above the
        // ring.
        if (ringPickerBitmap == null) return;
        int pickBWidth = ringPickerBitmap.getWidth();
        int pickBHeight = ringPickerBitmap.getHeight();
        int left = centerX - pickBWidth;
        int top = centerY - ringRadius - pickBHeight;
        ringPickerPoint.x = left + pickBWidth / 2;
        ringPickerPoint.y = top + pickBHeight / 2;

        ringPickerMatrix.preTranslate(ringPickerPoint.x, ringPickerPoint.y);
        canvas.drawBitmap(ringPickerBitmap, ringPickerMatrix, null);
        ringPickerMatrix.reset();
    }

    /**
     * 画中间的触点
     * 触点是外边具有PickerRingWidth宽度的小圆，圆颜色为当前颜色
     */
    private void drawWheelPicker(Canvas canvas) {
        // The dot is filled first, then the outline stroke is centered at radius + width/2, so its
        // inner edge meets the dot. Radius 15 with width 4 gives an outline covering 15 to 19.
        wheelPickerPaint.setColor(wheelPickerColor == 0 ? curColor : wheelPickerColor);
        canvas.drawCircle(wheelPickerPoint.x, wheelPickerPoint.y, wheelPickerRadius, wheelPickerPaint); // 中心触点
        LogUtil.e("Test", " === OnDraw: WheelPointer= " + (int) wheelPickerPoint.x + "," + (int) wheelPickerPoint.y + ", Radius= " + +wheelPickerRadius + ", Width= " + wheelPickerRingWidth + ", PickerColor=" + new MyColor(wheelPickerPaint.getColor()).toString());

        if (wheelPickerRingWidth > 0) {
            int defaultPickerColor = mColorStyle == ColorStyle.RGB ? Color_White : Color_Blue;
            wheelPickerRingPaint.setColor(wheelPickerRingColor == 0 ? defaultPickerColor : wheelPickerRingColor);
            canvas.drawCircle(wheelPickerPoint.x, wheelPickerPoint.y, wheelPickerRadius + wheelPickerRingWidth / 2, wheelPickerRingPaint); // 中心触点外环（可不绘制）
        }
    }

    private void drawRingPicker(Canvas canvas) {
        // Uses the same fill-then-outline layout as drawWheelPicker, with the ring pointer's sizes
        // and colors.
        ringPickerPaint.setColor(ringPickerColor == 0 ? curColor : ringPickerColor);
        canvas.drawCircle(ringPickerPoint.x, ringPickerPoint.y, ringPickerRadius, ringPickerPaint);
        LogUtil.e("Test", " === OnDraw: RingPointer= " + (int) ringPickerPoint.x + "," + (int) ringPickerPoint.y + ", Radius= " + +ringPickerRadius + ", Width= " + ringPickerRingWidth + ", PickerColor=" + new MyColor(ringPickerPaint.getColor()).toString());

        if (ringPickerRingWidth > 0) {
            int defaultPickerColor = mColorStyle == ColorStyle.RGB ? Color_White : Color_Blue;
            ringPickerRingPaint.setColor(ringPickerRingColor == 0 ? defaultPickerColor : ringPickerRingColor);
            canvas.drawCircle(ringPickerPoint.x, ringPickerPoint.y, ringPickerRadius + ringPickerRingWidth / 2, ringPickerRingPaint); // 色环触点外环（可不绘制）
        }
    }


    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * onColorChanged fires during the drag whenever the color differs from the one at touch down.
     * onColorSelected fires on release under the same condition.
     */
    public interface Listener {
        /**
         * 移动时产生的色值变换
         */
        void onColorChanged(ColorWheelPicker picker, @ColorInt int color);

        /**
         * 选择中产生的色值变换
         */
        void onColorSelected(ColorWheelPicker picker, @ColorInt int color, ColorStyleBean bean);
    }

    public enum ColorStyle {RGB, CCT, WB}

    public enum PickerStyle {RING, WHEEL, WHEEL_RING}


    /**
     * A mutable holder for one style's last pick. The map keeps a single instance per style,
     * updated in place, so a bean handed to a listener changes with later touches.
     */
    public static class ColorStyleBean {
        @ColorInt
        public int Color;
        public float Degree;
        public float Saturation;
        public ColorStyle ColorStyle;

        public ColorStyleBean() {
        }

        public ColorStyleBean(ColorStyle colorStyle, int color, float degree, float saturation) {
            Color = color;
            Degree = degree;
            Saturation = saturation;
            ColorStyle = colorStyle;
        }

        @Override
        public String toString() {
            return ColorStyle.name() + "___ " + new MyColor(Color).toString() + ", Degree= " + (int) Degree + ", Saturation= " + Saturation;
        }
    }

    /**
     * @return 返回旋转角度，[0-360]
     */
    public static int getRotationBetweenLines(float centerX, float centerY, float xInView, float yInView) {
        // k1 is always 0, so tmpDegree reduces to atan(|k2|), and rotate runs clockwise from 12
        // o'clock. (cx + 10, cy - 10) gives 45 and (cx + 10, cy + 10) gives 135. Points level with
        // the center fall through every branch and return 0.
        double k1 = (double) (centerY - centerY) / (2 * centerX - centerX);
        double k2 = (double) (yInView - centerY) / (xInView - centerX);
        double tmpDegree = Math.atan((Math.abs(k1 - k2)) / (1 + k1 * k2)) / Math.PI * 180;

        double rotate = 0;
        if (xInView > centerX && yInView < centerY) { //第一象限
            rotate = 90 - tmpDegree;
        } else if (xInView > centerX && yInView > centerY) //第二象限
            rotate = tmpDegree + 90;
        else if (xInView < centerX && yInView > centerY) { //第三象限
            rotate = 270 - tmpDegree;
        } else if (xInView < centerX && yInView < centerY) { //第四象限
            rotate = 270 + tmpDegree;
        } else if (xInView == centerX && yInView < centerY) {
            rotate = 0;
        } else if (xInView == centerX && yInView > centerY) {
            rotate = 180;
        }
        return (int) rotate;
    }

    /**
     * 三个数中最大值的下标
     */
    private int findMax(int i, int j, int k) {
        // Returns the position 0, 1 or 2 of the largest argument, with ties going to the later
        // one: (5, 5, 1) gives 1 and three equal values give 2.
        int max = i;
        if (i > j && i > k) max = 0;
        else if (j > k) max = 1;
        else max = 2;
        return max;
    }

    /**
     * 三个数中最小值的下标
     */
    private int findMin(int i, int j, int k) {
        // Returns the position 0, 1 or 2 of the smallest argument, with ties going to the later
        // one: (1, 1, 5) gives 1 and three equal values give 2.
        int min = i;
        if (i < j && i < k) min = 0;
        else if (j < k) min = 1;
        else min = 2;
        return min;
    }

    /**
     * 默认色盘-RGB
     */
    private int[] getRGBColors() {
        // Builds 13 opaque stops at full saturation and value, with hues 360 - 30 × round: 360,
        // 330, ..., 30. The last stop is then overwritten with the first. Descending hues in a
        // clockwise sweep make hue grow counterclockwise, as getAngleBaseX does.
        final int[] int_mHSVColors = new int[13];
        float[] float_mHSVColors = new float[]{0f, 1f,
                1f};
        for (int round = 0; round < int_mHSVColors.length; round++) {
            float_mHSVColors[0] = 360 - round * 30 % 360;
            int_mHSVColors[round] = Color.HSVToColor(float_mHSVColors);
        }
        int_mHSVColors[12] = int_mHSVColors[0];
        return int_mHSVColors;
    }

    /**
     * Returns the negated hue, so 120 becomes -120.
     */
    private float hsvColorToAngle(int color) {
        float[] mHSV = new float[3];
        Color.colorToHSV(color, mHSV);
        return -mHSV[0];
    }

    //根据圆中的一点坐标值获取Hsv值
    private int getColorFromHSV(PointF point) {
        // atan2(cY, -cX) + 180 gives counterclockwise degrees: left 180, above 90, below 270 and
        // right 360. Saturation is the distance fraction clamped to [0, 1], so a point at half
        // radius straight above the center gives hue 90 and saturation 0.5.
        float cX = point.x - centerX;
        float cY = point.y - centerY;
        double d = Math.sqrt(cX * cX + cY * cY);
        float[] hsv = {0f, 0f, 1f};

        float angle = (float) ((Math.atan2(cY, -cX)) / Math.PI * 180) + 180;
        hsv[0] = angle;
        hsv[1] = Math.max(0f, Math.min(1f, (float) (d / wheelRadius)));

        return Color.HSVToColor(hsv);
    }

    /**
     * 重新绘制盘面 --- 暂时不用
     */
    private Bitmap createColorWheelBitmap(int width, int height) {
        // Draws like createWheelBitmap, but builds its own 13-stop hue array in place of
        // mColorArray.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] mHSVColors = new int[13];
        float[] mHSV = new float[]{0f, 1f, 1f};

        for (int i = 0; i < mHSVColors.length; i++) {
            mHSV[0] = 360 - i * 30 % 360;
            mHSVColors[i] = Color.HSVToColor(mHSV);
        }
        mHSVColors[mHSVColors.length - 1] = mHSVColors[0];

        int centerX = width / 2;
        int centerY = height / 2;

        SweepGradient mSweepGradient =
                new SweepGradient(centerX, centerY, mHSVColors, null);

        // 添加一个径向渐变中心显示为白色
        RadialGradient mCenterGradient =
                new RadialGradient(centerX, centerY, wheelRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);

        // 将多个渲染器合成输出
        ComposeShader mComposeShader =
                new ComposeShader(mSweepGradient, mCenterGradient, PorterDuff.Mode.SRC_OVER);

        // 设置渲染器
        wheelPaint.setShader(mComposeShader);

        // 绘制圆盘
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(centerX, centerY, wheelRadius, wheelPaint);

        return bitmap;
    }

    /**
     * 重新绘制色环轮---暂时不用
     */
    private Bitmap createColorRingBitmap(int width, int height) {
        // Draws like createRingBitmap, but builds its own 13-stop hue array in place of
        // mColorArray.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] mHSVColors = new int[13];
        float[] mHSV = new float[]{0f, 1f, 1f};

        for (int i = 0; i < mHSVColors.length; i++) {
            mHSV[0] = 360 - i * 30 % 360;
            mHSVColors[i] = Color.HSVToColor(mHSV);
        }
        mHSVColors[mHSVColors.length - 1] = mHSVColors[0];

        int centerX = width / 2;
        int centerY = height / 2;

        SweepGradient mSweepGradient =
                new SweepGradient(centerX, centerY, mHSVColors, null);

        // 添加一个径向渐变中心显示为白色
        RadialGradient mCenterGradient =
                new RadialGradient(centerX, centerY, ringRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);

        // 将多个渲染器合成输出
        ComposeShader mComposeShader =
                new ComposeShader(mSweepGradient, mCenterGradient, PorterDuff.Mode.SRC_OVER);

        // 设置渲染器
        ringPaint.setShader(mComposeShader);

        // 绘制圆盘
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);

        return bitmap;
    }

    private float[] getHSVColorAtPoint(float x, float y) {
        // Uses the same math as getColorFromHSV but returns the raw array, with value fixed at 1.
        float cX = x - centerX;
        float cY = y - centerY;
        double d = Math.sqrt(cX * cX + cY * cY);
        float[] hsv = {0f, 0f, 1f};

        float angle = (float) ((Math.atan2(cY, -cX)) / Math.PI * 180) + 180;
        hsv[0] = angle;
        hsv[1] = Math.max(0f, Math.min(1f, (float) (d / wheelRadius)));

        return hsv;
    }


}

/*
 * Shows a centered color picker popup: a top bar with a title, back and confirm controls, above a
 * color wheel, a preview swatch and a text form of the color. The constructor stores the title,
 * start color, style and listener. The base class's onCreate then calls setContent to pick the
 * body layout from the style, initTopbar to wire the bar, and initContent to seed the picker,
 * preview and text with the start color. Each color the wheel reports is written to mCurColor and
 * the preview and forwarded to the listener. Back reports the current color with false, confirm
 * with true, and both then close the popup.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Bean.MyColor;
import am.doit.dohome.pro.MyView.PickerView.ColorWheelPicker;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class MyColorPickerPopupView extends MyCenterPopupView implements ColorWheelPicker.Listener, View.OnClickListener {
    private String mTitleDes;
    /**
     * Starts as the constructor's color and is replaced by each change or selection from the
     * wheel, so onConfirm reports the last color shown.
     */
    private int mCurColor;
    /**
     * Overwritten by the constructor argument: 0 picks the ring layout, 1 the wheel layout, and
     * any other value the third layout.
     */
    private int mPickerPopupStyle = 0;

    private static final int PICKER_STYLE_RING = 0, PICKER_STYLE_WHEEL = 1;
    private TextView mTitle, mColorValue;
    private AppCompatImageView mPreview;
    private ColorWheelPicker mColorPicker;
    private Listener mListener = null;

    public MyColorPickerPopupView(@NonNull Context context, String title, int color, int style, Listener listener) {
        super(context);
        this.mTitleDes = title;
        this.mCurColor = color;
        this.mListener = listener;
        this.mPickerPopupStyle = style;
    }


    @Override
    protected Object setContent() {
        // Read during onCreate, so the style must already be right at construction; for example
        // style 2 falls through to the default layout.
        switch (mPickerPopupStyle) {
            case PICKER_STYLE_RING:
                return R.layout.my_xpopup_color_picker_style_ring;
            case PICKER_STYLE_WHEEL:
                return R.layout.my_xpopup_color_picker_style_wheel;
            default:
                return R.layout.my_xpopup_color_picker_style;
        }

    }


    @Override
    protected void initTopbar() {
        //TopBar
        findViewById(R.id.topbar_root).setOnClickListener(this);
        // 0 is a fully transparent color, so the bar shows whatever lies behind it.
        findViewById(R.id.topbar_root).setBackgroundColor(0);

        //Title
        mTitle = findViewById(R.id.topbar_title);
        mTitle.setTextColor(Color.WHITE);
        // mTitle is assigned just above, so SetTitle can now show or hide it.
        SetTitle(mTitleDes);
        //LeftMenu
        ImageView imageView = findViewById(R.id.topbar_left);
        imageView.setImageResource(R.drawable.topbar_back_white);

        imageView.setOnClickListener(this);
        //RightMenu
        ImageView imageRightView = findViewById(R.id.topbar_right);
        imageRightView.setImageResource(R.drawable.topbar_add_white);

        imageRightView.setOnClickListener(this);
        TextView textRightView = findViewById(R.id.topbar_right_text);
        textRightView.setTextColor(Color.WHITE);

        textRightView.setOnClickListener(this);

        //RightMenu
        textRightView.setVisibility(View.VISIBLE);
        imageRightView.setVisibility(View.INVISIBLE);
    }

    public void SetTitle(String title) {
        this.mTitleDes = title;
        // Before initTopbar the title is only stored, and initTopbar applies it later.
        if (mTitle == null) {
            return;
        }
        // A null or empty title hides the title view with GONE, so it takes no space.
        if (mTitleDes != null && !mTitleDes.equals("")) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mTitleDes);
        } else {
            mTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initContent() {
        // Looked up inside ContentView, so every style layout must contain these three ids.
        mColorPicker = ContentView.findViewById(R.id.popup_color_wheel_picker);
        mPreview = ContentView.findViewById(R.id.popup_color_preview);
        mColorValue = ContentView.findViewById(R.id.popup_color_value);

        mColorPicker.setListener(this);
        mColorPicker.setColorByInt(mCurColor);
        mPreview.setBackgroundColor(mCurColor);
        mColorValue.setText(new MyColor(mCurColor).toString());
    }

    @Override
    public void onColorChanged(ColorWheelPicker colorWheelPicker, int color) {
        // Same updates as onColorSelected, which also passes the wheel's style bean on to the
        // listener.
        this.mCurColor = color;
        mPreview.setBackgroundColor(color);
        mColorValue.setText(new MyColor(color).toString());
        if (mListener != null)
            mListener.onColorChanged(colorWheelPicker, mCurColor);
    }

    @Override
    public void onColorSelected(ColorWheelPicker colorWheelPicker, int color, ColorWheelPicker.ColorStyleBean colorStyleBean) {
        LogUtil.e(LogUtil.TEST, colorStyleBean.toString());
        this.mCurColor = color;
        mPreview.setBackgroundColor(mCurColor);
        mColorValue.setText(new MyColor(mCurColor).toString());
        if (mListener != null)
            mListener.onColorSelected(colorWheelPicker, mCurColor, colorStyleBean);
    }

    @Override
    public void onClick(View v) {
        // Back sends false and the right image or text sends true; in both cases the listener runs
        // before dismiss. Other clicks, such as on the bar root, go to onViewClick and leave the
        // popup open.
        switch (v.getId()) {
            case R.id.topbar_left:
                if (mListener != null) {
                    mListener.onConfirm(false, v, mCurColor);
                }
                dismiss();
                break;
            case R.id.topbar_right:
            case R.id.topbar_right_text:
                if (mListener != null) {
                    mListener.onConfirm(true, v, mCurColor);
                }
                dismiss();
                break;

            default:
                if (mListener != null) {
                    mListener.onViewClick(v);
                }
                break;
        }

    }

    public void SetClickListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * onConfirm gets true from the confirm controls and false from back, always with the current
     * color.
     */
    public interface Listener {
        void onViewClick(View v);

        void onColorChanged(ColorWheelPicker colorWheelPicker, int color);

        void onColorSelected(ColorWheelPicker colorWheelPicker, int color, ColorWheelPicker.ColorStyleBean colorStyleBean);

        void onConfirm(boolean isConfirm, View v, int color);
    }
}

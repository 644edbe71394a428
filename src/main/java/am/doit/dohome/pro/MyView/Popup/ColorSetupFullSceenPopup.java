/*
 * Shows a full-screen popup where three sliders pick a red, green and blue value for a device,
 * with a swatch previewing the colour. The constructor stores the starting colour and brightness,
 * onCreate moves the sliders to those values and attaches the listeners, and every slider event
 * goes through AdjustProgress to update the cur fields, then repaints the swatch. The listener
 * hears only the save action in the top bar, which hands on the current colour and the brightness
 * passed in at construction.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.MyView.ViewExpand.MyShadowView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.impl.FullScreenPopupView;

public class ColorSetupFullSceenPopup extends FullScreenPopupView implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {


    private long lastSendTime = 0;
    private SeekBar greenSlider, blueSlider, redSlider;
    private TextView redVal, greenVal, blueVal;
    private MyShadowView sampleView;
    private Listener mListener = null;
    private Context mContext;
    private BaseDevice device;
    /**
     * init values position the sliders once; cur values start equal to them and are what the
     * swatch shows and save reports.
     */
    private int initR, initG, initB, curBr, curR, curG, curB;


    public ColorSetupFullSceenPopup(@NonNull Context context, BaseDevice device, int red, int green, int blue, int bright, Listener listener) {
        super(context);
        this.mContext = context;
        this.device = device;
        this.initR = red;
        this.initG = green;
        this.initB = blue;
        this.curBr = bright;
        this.curR = red;
        this.curG = green;
        this.curB = blue;
        mListener = listener;

    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.my_xpopup_color_set;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initTopbar(false);


        redSlider = findViewById(R.id.color_popup_red_slider);
        blueSlider = findViewById(R.id.color_popup_blue_slider);
        greenSlider = findViewById(R.id.color_popup_green_slider);
        // Slider progress is a percentage, e.g. 200 gives (int)78.43 = 78; the listeners are
        // attached only after this, so curR keeps the exact 200 instead of the rounded-back
        // 255*78/100 = 198 until the user moves a slider.
        redSlider.setProgress((int) (initR * 100f / 255));
        greenSlider.setProgress((int) (initG * 100f / 255));
        blueSlider.setProgress((int) (initB * 100f / 255));

        redSlider.setOnSeekBarChangeListener(this);
        greenSlider.setOnSeekBarChangeListener(this);
        blueSlider.setOnSeekBarChangeListener(this);

        // The tags tell AdjustProgress which channel a slider owns: 1 red, 2 green, 3 blue.
        redSlider.setTag(1);
        greenSlider.setTag(2);
        blueSlider.setTag(3);

        redVal = findViewById(R.id.color_popup_red_value);
        greenVal = findViewById(R.id.color_popup_green_value);
        blueVal = findViewById(R.id.color_popup_blue_value);
        redVal.setText(initR + "");
        greenVal.setText(initG + "");
        blueVal.setText(initB + "");
        sampleView = findViewById(R.id.color_popup_sample);
        sampleView.setColor(getShadowColor());

    }

    private int getShadowColor() {
        // brightness 0..100% maps to alpha 50..200
        int alpha = (int) (curBr / 100f * 150) + 50;
        LogUtil.e(LogUtil.ALPHA, "彩光(设置)Alpha: " + curBr + "% => A:" + alpha + ", RGB:" + curR + "," + curG + "," + curB);
        return Color.argb(alpha, curR, curG, curB);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * noAlpha picks dark icons and black text when true, white ones when false; the right image is
     * always hidden and the save text always shown.
     */
    public void initTopbar(boolean noAlpha) {

        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);

        TextView tv_title = findViewById(R.id.topbar_title);
        tv_title.setTextColor(noAlpha ? Color.BLACK : Color.WHITE);
        tv_title.setText(device.getDevice_name());

        ImageView iv_left = findViewById(R.id.topbar_left);
        iv_left.setImageResource(noAlpha ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        iv_left.setOnClickListener(this);

        TextView tv_right = findViewById(R.id.topbar_right_text);
        tv_right.setTextColor(!noAlpha ? Color.WHITE : Color.BLACK);
        tv_right.setOnClickListener(this);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(mContext.getString(R.string.save));

        ImageView iv_right = findViewById(R.id.topbar_right);
        iv_right.setImageResource(noAlpha ? R.mipmap.ic_selected : R.mipmap.ic_unselected);
        iv_right.setOnClickListener(this);
        iv_right.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {

        // Back closes without telling the listener, so the chosen colour is dropped; both save
        // views close first and then report with isTouchUp true.
        switch (v.getId()) {
            case R.id.topbar_left:
                dismiss();
                break;

            case R.id.topbar_right_text:
            case R.id.topbar_right:
                dismiss();
                if (null != mListener)
                    mListener.onColorChanged(curR, curG, curB, curBr, true);

                break;
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Also fires for programmatic setProgress calls, so the cur fields and labels always
        // follow the slider.
        AdjustProgress((Integer) seekBar.getTag(), progress);
        sampleView.setColor(getShadowColor());
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Applies the final position once more when the finger lifts.
        AdjustProgress((Integer) seekBar.getTag(), seekBar.getProgress());
        sampleView.setColor(getShadowColor());
    }


    /**
     * Converts a 0..100 percentage to a 0..255 channel with integer division, e.g. 50 gives 12750
     * / 100 = 127, updates the matching label, and returns the progress unchanged; an unknown tag
     * changes nothing.
     */
    public int AdjustProgress(int selIndex, int Progress) {

        if (selIndex == 1) {
            curR = (255 * Progress) / 100;
            redVal.setText(curR + "");

        } else if (selIndex == 2) {
            curG = (255 * Progress) / 100;
            greenVal.setText(curG + "");

        } else if (selIndex == 3) {
            curB = (255 * Progress) / 100;
            blueVal.setText(curB + "");
        }

        return (Progress);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onColorChanged(int red, int green, int blue, int bright, boolean isTouchUp);

    }
}

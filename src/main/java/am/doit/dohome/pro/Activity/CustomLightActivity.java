/*
 * Lets the user build or edit a custom light of sixteen colour slots, a mode (1, 2 or 3) and a
 * speed, then hands it to a caller-supplied listener. start stores the listener in a static field
 * and passes a list index; onCreate loads the matching stored light, or initData builds a default
 * one. Tapping a swatch opens a bottom sheet whose seek bars and colour picker write into that
 * slot's UserColorBean. Long-pressing clears a slot to the -1 sentinel. Save validates through
 * prepareToSaveLight, then calls the listener and finishes.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Bean.MyLight;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Component.ColorPicker;
import am.doit.dohome.pro.Interface.myLightAddLishener;
import am.doit.dohome.pro.MyView.TextView.BorderTextView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.FileStorage;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomLightActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, ColorPicker.OnColorSelectedListener {

    /**
     * Sixteen swatch views; cs[i] always shows myLight.Colors.get(i), so this array and the colour
     * list must stay the same length.
     */
    private BorderTextView[] cs = new BorderTextView[16];
    private AppCompatRadioButton custom_light_rb1, custom_light_rb2, custom_light_rb3;
    private AppCompatSeekBar custom_light_seek;
    private AppCompatTextView custom_light_speed;
    private AppCompatButton custom_light_save;
    /**
     * The light being edited; every listener in this class reads or writes it, and initData makes
     * sure it is non-null before any of them can fire.
     */
    private MyLight myLight;
    /**
     * True when an existing index was passed in; it switches off the duplicate-name check in
     * prepareToSaveLight.
     */
    public boolean isEditMode = false;
    /**
     * Static so the listener given to start survives into the new activity instance; it is
     * replaced on each start call.
     */
    private static myLightAddLishener mLishener;
    private AppCompatEditText name;

    /**
     * Pass -1 as pos to create a new light, since onCreate treats -1 as "no index"; any other
     * value is a position in the user's stored light list.
     */
    public static void start(Context context, int pos, myLightAddLishener lishener) {
        mLishener = lishener;
        Intent intent = new Intent(context, CustomLightActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("Key_myLight_index", pos);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Order matters here: myLight is resolved before initView registers its listeners, and
     * initData fills any gap before setChecked and setProgress trigger them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_light);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int index = bundle.getInt("Key_myLight_index", -1);
            if (index != -1) {
                isEditMode = true;
                ArrayList<MyLight> list = MySpUtil.GetMyLights(this, Storage.getUser(this));
                // An index past the end of the stored list leaves myLight null, so initData builds
                // a default light while isEditMode stays true.
                if (list != null && list.size() > index)
                    myLight = list.get(index);
            }
        }
        // initView only wires views and listeners; initData then pushes myLight's values into
        // them, which fires the radio and seek listeners and writes the same values back.
        initView();
        initData();
    }

    /**
     * Looks up all views and attaches listeners; the listeners dereference myLight lazily, so this
     * method itself does not need myLight.
     */
    public void initView() {
        initTopBar();
        cs[0] = findViewById(R.id.c1);
        cs[1] = findViewById(R.id.c2);
        cs[2] = findViewById(R.id.c3);
        cs[3] = findViewById(R.id.c4);
        cs[4] = findViewById(R.id.c5);
        cs[5] = findViewById(R.id.c6);
        cs[6] = findViewById(R.id.c7);
        cs[7] = findViewById(R.id.c8);
        cs[8] = findViewById(R.id.c9);
        cs[9] = findViewById(R.id.c10);
        cs[10] = findViewById(R.id.c11);
        cs[11] = findViewById(R.id.c12);
        cs[12] = findViewById(R.id.c13);
        cs[13] = findViewById(R.id.c14);
        cs[14] = findViewById(R.id.c15);
        cs[15] = findViewById(R.id.c16);
        // Each swatch gets both handlers: a tap opens the editor sheet and a long press clears the
        // slot.
        for (int i = 0; i < cs.length; i++) {
            cs[i].setOnClickListener(this);
            cs[i].setOnLongClickListener(this);
        }
        custom_light_rb1 = findViewById(R.id.custom_light_rb1);
        custom_light_rb2 = findViewById(R.id.custom_light_rb2);
        custom_light_rb3 = findViewById(R.id.custom_light_rb3);
        // Each radio writes its own mode number, so whichever one is checked last decides
        // myLight.Mode.
        custom_light_rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    myLight.Mode = 1;
            }
        });
        custom_light_rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    myLight.Mode = 2;
            }
        });
        custom_light_rb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    myLight.Mode = 3;
            }
        });
        custom_light_seek = findViewById(R.id.custom_light_seek);
        custom_light_speed = findViewById(R.id.custom_light_speed);
        // The speed label and myLight.Speed follow the bar directly, so the saved speed is the raw
        // progress value, for example 80 for a new light.
        custom_light_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                custom_light_speed.setText("" + progress);
                myLight.Speed = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        name = findViewById(R.id.editText);

        custom_light_save = findViewById(R.id.custom_light_save);
        custom_light_save.setOnClickListener(this);
    }

    /**
     * The left top-bar button just finishes the activity without saving.
     */
    public void initTopBar() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        ((TextView) findViewById(R.id.topbar_title)).setText(getString(R.string.add_custom_color));
        findViewById(R.id.topbar_right).setVisibility(View.GONE);
        findViewById(R.id.topbar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomLightActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a default light when none was loaded, then copies the light's name, mode, speed and
     * colours into the views.
     */
    protected void initData() {
        // Every colour sheet opened from this activity starts in the RGB layout until the user
        // toggles it.
        isRgbMode = true;
        if (myLight == null) {
            myLight = new MyLight();
            // The id and the name each read the clock separately, so their numeric suffixes can
            // differ by a millisecond.
            myLight.Light_Id = "customlight_" + System.currentTimeMillis();
            myLight.Light_Name = getString(R.string.customlight) + System.currentTimeMillis();
            myLight.Light_Type = 1;
            myLight.Mode = 1;
            myLight.Speed = 80;
            // Five preset colours plus eleven empty slots give the sixteen entries that cs and the
            // loops below index by 0 to 15.
            List<UserColorBean> list = new ArrayList<>();
            list.add(new UserColorBean(255, 116, 116, 100, 50));
            list.add(new UserColorBean(173, 243, 113, 100, 50));
            list.add(new UserColorBean(118, 231, 255, 100, 50));
            list.add(new UserColorBean(255, 234, 91, 100, 50));
            list.add(new UserColorBean(181, 163, 255, 100, 50));
            for (int i = 0; i < 11; i++) {
                list.add(new UserColorBean(-1, -1, -1, -1, -1));
            }
            myLight.Colors = list;
        }

        // The request is asynchronous, and the rest of this method runs without waiting for the
        // answer; 5 is the request code passed back with the result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        }

        name.setText(myLight.Light_Name);

        // Any mode other than 1 or 2 selects the third radio, which then writes Mode = 3 through
        // its listener.
        if (myLight.Mode == 1)
            custom_light_rb1.setChecked(true);
        else if (myLight.Mode == 2)
            custom_light_rb2.setChecked(true);
        else
            custom_light_rb3.setChecked(true);
        custom_light_seek.setProgress(myLight.Speed);

        // Empty slots (red == -1) show white; others are scaled by brightness with integer
        // division, e.g. red 255 at brightness 50 gives 255*50/100 = 127.
        for (int i = 0; i < 16; i++) {
            UserColorBean colorBean = myLight.Colors.get(i);
            if (colorBean.getRed() == -1) {
                cs[i].setBackgroundColor(Color.WHITE);
            } else {
                int color = Color.rgb(colorBean.getRed() * colorBean.getBrightness() / 100, colorBean.getGreen() * colorBean.getBrightness() / 100, colorBean.getBlue() * colorBean.getBrightness() / 100);
                cs[i].setBackgroundColor(color);
            }
        }
    }


    /**
     * Builds a new bottom sheet each time it is opened, bound to slot index; the slot may be
     * changed live by the picker and is then settled by OK or Cancel.
     */
    public void showBottomSheet(final int index) {
        UserColorBean colorBean = myLight.Colors.get(index);
        if (colorBean == null)
            return;
        int red = colorBean.getRed();
        int green = colorBean.getGreen();
        int blue = colorBean.getBlue();
        int brightness = colorBean.getBrightness();
        // A snapshot of the slot as it was before editing, including the -1 sentinel, so Cancel
        // can restore it exactly.
        final int oldRed = red;
        final int oldGreen = green;
        final int oldBlue = blue;
        final int oldBrightness = brightness;
        // An empty slot opens the sheet at red 255, green 125, blue 0 and full brightness, but the
        // slot itself stays -1 unless the user changes it.
        if (red == -1) {
            red = 255;
            green = 125;
            blue = 0;
            brightness = 100;
        }

        // The sheet's controls are stored in fields so ChangeColorMode and hideDialog can reach
        // the sheet that is currently open.
        View view = View.inflate(this, R.layout.bottomsheet_customlight, null);
        picker = view.findViewById(R.id.picker_myLight);
        picker.setShowOldCenterColor(false);
        svBar = view.findViewById(R.id.svbar_myLight);
        svBar.setProgress(100);
        picker.setColor(Color.rgb(0, 120, 255));
        picker.setOnColorSelectedListener(this);

        final AppCompatTextView bt_cl_color = view.findViewById(R.id.bt_cl_color);
        final AppCompatTextView bt_cl_r = view.findViewById(R.id.bt_cl_r);
        final AppCompatTextView bt_cl_g = view.findViewById(R.id.bt_cl_g);
        final AppCompatTextView bt_cl_b = view.findViewById(R.id.bt_cl_b);
        final AppCompatTextView bt_cl_s = view.findViewById(R.id.bt_cl_s);

        final AppCompatSeekBar bt_cl_seek_r = view.findViewById(R.id.bt_cl_seek_r);
        final AppCompatSeekBar bt_cl_seek_g = view.findViewById(R.id.bt_cl_seek_g);
        final AppCompatSeekBar bt_cl_seek_b = view.findViewById(R.id.bt_cl_seek_b);
        final AppCompatSeekBar bt_cl_seek_s = view.findViewById(R.id.bt_cl_seek_s);
        ll_rgb = view.findViewById(R.id.ll_rgb);
        ll_hsb = view.findViewById(R.id.ll_hsb);
        btn_change = view.findViewById(R.id.btn_change);
        // Applies the current isRgbMode, so the layout chosen in an earlier sheet carries over to
        // this one.
        ChangeColorMode(isRgbMode);

        Button bt_cl_ok = view.findViewById(R.id.bs_cl_ok);
        Button bt_cl_cancel = view.findViewById(R.id.bs_cl_cancel);
        // The callback ignores newColor and reads picker.getColor() again; it writes the channels
        // into the slot and both previews straight away, using the brightness bar's current value.
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                // Splits the packed ARGB int into channels, e.g. 0xFF3366CC gives rr 0x33 = 51, gg
                // 0x66 = 102, bb 0xCC = 204.
                int rr = (picker.getColor() & 0xff0000) >> 16;
                int gg = (picker.getColor() & 0xff00) >> 8;
                int bb = (picker.getColor() & 0xff);
                // The slot's stored colour is overwritten while the sheet is still open, and
                // pressing Cancel restores the values the slot held when the sheet opened.
                UserColorBean colorBean = myLight.Colors.get(index);
                colorBean.setRed(rr);
                colorBean.setGreen(gg);
                colorBean.setBlue(bb);
                colorBean.setBrightness(bt_cl_seek_s.getProgress());
                bt_cl_color.setBackgroundColor(Color.rgb(rr, gg, bb));
                cs[index].setBackgroundColor(Color.rgb(rr, gg, bb));
            }
        });
        // The red, green and blue bars redraw only the preview patch in the sheet, scaled by the
        // brightness bar; the slot itself changes only on OK.
        bt_cl_seek_r.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Pads to three digits, e.g. progress 7 shows as "007".
                bt_cl_r.setText(String.format("%03d", seekBar.getProgress()));
                bt_cl_color.setBackgroundColor(Color.rgb(seekBar.getProgress() * bt_cl_seek_s.getProgress() / 100, bt_cl_seek_g.getProgress() * bt_cl_seek_s.getProgress() / 100, bt_cl_seek_b.getProgress() * bt_cl_seek_s.getProgress() / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bt_cl_seek_g.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bt_cl_g.setText(String.format("%03d", seekBar.getProgress()));
                bt_cl_color.setBackgroundColor(Color.rgb(bt_cl_seek_r.getProgress() * bt_cl_seek_s.getProgress() / 100, seekBar.getProgress() * bt_cl_seek_s.getProgress() / 100, bt_cl_seek_b.getProgress() * bt_cl_seek_s.getProgress() / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bt_cl_seek_b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bt_cl_b.setText(String.format("%03d", seekBar.getProgress()));
                bt_cl_color.setBackgroundColor(Color.rgb(bt_cl_seek_r.getProgress() * bt_cl_seek_s.getProgress() / 100, bt_cl_seek_g.getProgress() * bt_cl_seek_s.getProgress() / 100, seekBar.getProgress() * bt_cl_seek_s.getProgress() / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Brightness is a percentage, e.g. red 200, green 100, blue 40 at 50 gives a preview of
        // (100, 50, 20).
        bt_cl_seek_s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bt_cl_s.setText("" + seekBar.getProgress());
                bt_cl_color.setBackgroundColor(Color.rgb(bt_cl_seek_r.getProgress() * seekBar.getProgress() / 100, bt_cl_seek_g.getProgress() * seekBar.getProgress() / 100, bt_cl_seek_b.getProgress() * seekBar.getProgress() / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // OK stores the four bar positions into the slot unscaled; the swatch shows them scaled by
        // brightness, as initData does.
        bt_cl_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
                UserColorBean colorBean = myLight.Colors.get(index);
                colorBean.setRed(bt_cl_seek_r.getProgress());
                colorBean.setGreen(bt_cl_seek_g.getProgress());
                colorBean.setBlue(bt_cl_seek_b.getProgress());
                colorBean.setBrightness(bt_cl_seek_s.getProgress());

                cs[index].setBackgroundColor(Color.rgb(bt_cl_seek_r.getProgress() * bt_cl_seek_s.getProgress() / 100, bt_cl_seek_g.getProgress() * bt_cl_seek_s.getProgress() / 100, bt_cl_seek_b.getProgress() * bt_cl_seek_s.getProgress() / 100));
            }
        });
        // Restores the snapshot, so picker changes made while the sheet was open are undone and an
        // empty slot returns to white.
        bt_cl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
                UserColorBean colorBean = myLight.Colors.get(index);
                colorBean.setRed(oldRed);
                colorBean.setGreen(oldGreen);
                colorBean.setBlue(oldBlue);
                colorBean.setBrightness(oldBrightness);
                if (oldRed == -1)
                    cs[index].setBackgroundColor(Color.WHITE);
                else
                    cs[index].setBackgroundColor(Color.rgb(oldRed * oldBrightness / 100, oldGreen * oldBrightness / 100, oldBlue * oldBrightness / 100));
            }
        });
        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is toggled first, then the layout is switched using the new value.
                isRgbMode = !isRgbMode;
                ChangeColorMode(isRgbMode);
            }
        });
        // Set only after every listener is attached, so each bar's label and the preview patch are
        // filled from the starting values.
        bt_cl_seek_r.setProgress(red);
        bt_cl_seek_g.setProgress(green);
        bt_cl_seek_b.setProgress(blue);
        bt_cl_seek_s.setProgress(brightness);
        // The field now points at the new sheet, so hideDialog and onDestroy act only on the most
        // recently opened one.
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Shows one layout and labels the button with the mode it will switch to, e.g. in RGB mode the
     * button reads "HSB".
     */
    private void ChangeColorMode(boolean isRgb) {
        if (isRgb) {
            ll_rgb.setVisibility(View.VISIBLE);
            ll_hsb.setVisibility(View.GONE);
            btn_change.setText("HSB");
        } else {
            ll_hsb.setVisibility(View.VISIBLE);
            ll_rgb.setVisibility(View.GONE);
            btn_change.setText("RGB");
        }
    }

    /**
     * Only hides the sheet; the dialog object is kept until onDestroy dismisses it.
     */
    public void hideDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.hide();
    }

    /**
     * Maps a swatch id to its slot, 0 to 15, and opens its sheet; the save button returns early
     * and never reaches showBottomSheet.
     */
    @Override
    public void onClick(View v) {
        int index = 0;
        switch (v.getId()) {
            case R.id.c1:
                index = 0;
                break;
            case R.id.c2:
                index = 1;
                break;
            case R.id.c3:
                index = 2;
                break;
            case R.id.c4:
                index = 3;
                break;
            case R.id.c5:
                index = 4;
                break;
            case R.id.c6:
                index = 5;
                break;
            case R.id.c7:
                index = 6;
                break;
            case R.id.c8:
                index = 7;
                break;
            case R.id.c9:
                index = 8;
                break;
            case R.id.c10:
                index = 9;
                break;
            case R.id.c11:
                index = 10;
                break;
            case R.id.c12:
                index = 11;
                break;
            case R.id.c13:
                index = 12;
                break;
            case R.id.c14:
                index = 13;
                break;
            case R.id.c15:
                index = 14;
                break;
            case R.id.c16:
                index = 15;
                break;
            // Without a listener the light cannot be handed back, so saving stops with a failure
            // toast and the activity stays open.
            case R.id.custom_light_save:
                if (mLishener == null) {
                    ToastUtil.showToast(CustomLightActivity.this, getString(R.string.save_failed));
                    return;
                }
                if (prepareToSaveLight()) {
                    mLishener.OnSaveMyLight(myLight);
                    finish();
                }
                return;
        }
        showBottomSheet(index);
    }

    /**
     * Returns true only when a user exists, a new light's name is not already taken, and at least
     * one slot holds a colour; the name is copied into myLight only after all checks pass.
     */
    private boolean prepareToSaveLight() {
        if (Storage.getUser(this) == null) {
            ToastUtil.showToast(this, getString(R.string.save_failed) + ", " + getString(R.string.user_not_found));
            return false;
        }

        String name_check = name.getText().toString();
        // Only new lights are checked for a repeated name, so an edited light may keep its
        // existing name.
        if (isEditMode == false && MySpUtil.isRepeatName(this, Storage.getUser(this), name_check)) {
            name.setError(getString(R.string.repeat_name));
            return false;
        }

        // Stops at the first slot whose red is not the -1 sentinel; a light whose sixteen slots
        // are all empty is refused with a dialog.
        boolean AllColorError = true;
        for (int i = 0; i < 16; i++) {
            if (myLight.Colors.get(i).getRed() != -1) {
                AllColorError = false;
                break;
            }
        }
        if (AllColorError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.nocolor));
            builder.setCancelable(true);
            builder.setNegativeButton("OK", null);
            builder.show();
            return false;
        }
        myLight.Light_Name = name.getText().toString();
        return true;
    }

    /**
     * Maps the swatch id to its slot the same way onClick does, then resets that slot to the empty
     * sentinel.
     */
    @Override
    public boolean onLongClick(View v) {
        int index = 0;
        switch (v.getId()) {
            case R.id.c1:
                index = 0;
                break;
            case R.id.c2:
                index = 1;
                break;
            case R.id.c3:
                index = 2;
                break;
            case R.id.c4:
                index = 3;
                break;
            case R.id.c5:
                index = 4;
                break;
            case R.id.c6:
                index = 5;
                break;
            case R.id.c7:
                index = 6;
                break;
            case R.id.c8:
                index = 7;
                break;
            case R.id.c9:
                index = 8;
                break;
            case R.id.c10:
                index = 9;
                break;
            case R.id.c11:
                index = 10;
                break;
            case R.id.c12:
                index = 11;
                break;
            case R.id.c13:
                index = 12;
                break;
            case R.id.c14:
                index = 13;
                break;
            case R.id.c15:
                index = 14;
                break;
            case R.id.c16:
                index = 15;
                break;
        }
        cs[index].setText("");
        // Alpha 0 makes the swatch transparent, which differs from the white that initData uses
        // for empty slots.
        cs[index].setBackgroundColor(0x00FFFFFF);
        UserColorBean colorBean = myLight.Colors.get(index);
        // All four channels are set to -1, though the code elsewhere tests only red to decide
        // whether a slot is empty.
        colorBean.setRed(-1);
        colorBean.setGreen(-1);
        colorBean.setBlue(-1);
        colorBean.setBrightness(-1);
        // Returning true consumes the long press, so the click that would open the sheet does not
        // also fire.
        return true;
    }


    /**
     * Dismisses the last sheet and drops the reference so the dialog does not outlive the
     * activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dialog != null) {
            if (dialog.isShowing())
                dialog.hide();
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * State of the currently open colour sheet; these fields are reassigned each time
     * showBottomSheet runs.
     */
    private ColorPicker picker;
    private AppCompatSeekBar svBar;
    private LinearLayout ll_rgb, ll_hsb;
    private Button btn_change;
    private BottomSheetDialog dialog;
    private boolean isRgbMode;

    /**
     * Does nothing; in showBottomSheet the slot colour is updated through the
     * OnColorChangedListener instead.
     */
    @Override
    public void onColorSelected(int color) {

    }

    /**
     * Draws the light's colours as a 192x192 ring and writes it as a PNG, but only when
     * write-storage permission has already been granted.
     */
    public void creatLogo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(30);
            // The first pass counts coloured slots so the colour array can be sized before the
            // second pass fills it in slot order, skipping empty ones.
            int numIsColor = 0;
            for (int i = 0; i < 16; i++) {
                UserColorBean bean = myLight.Colors.get(i);
                if (bean.getRed() != -1)
                    numIsColor++;
            }
            // One spare element holds the repeated first colour, e.g. three coloured slots give an
            // array of four.
            int[] colors = new int[numIsColor + 1];

            int index = 0;
            for (int i = 0; i < 16; i++) {
                UserColorBean colorBean = myLight.Colors.get(i);
                if (colorBean.getRed() != -1) {
                    colors[index] = Color.rgb(colorBean.getRed() * colorBean.getBrightness() / 100, colorBean.getGreen() * colorBean.getBrightness() / 100, colorBean.getBlue() * colorBean.getBrightness() / 100);
                    index++;
                }
            }
            // repeat the first color at the end so the sweep gradient closes seamlessly
            colors[numIsColor] = colors[0];
            for (int i = 0; i < numIsColor; i++) {
                LogUtil.e("UserColorBeanActivity", "colors[i]:" + colors[i]);
            }
            // The gradient sweeps around the bitmap centre (96, 96), and with a 30-pixel stroke
            // the ring covers radii 50 to 80.
            paint.setShader(new SweepGradient(96, 96, colors, null));
            canvas.drawCircle(96, 96, 65, paint);

            // Any failure while creating or writing the file is only printed, and the method then
            // goes on to recycle the bitmap.
            FileOutputStream fileOutputStream = null;
            try {
                FileStorage fileStorage = new FileStorage();
                File file = fileStorage.createPNGFile();
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                LogUtil.e("SceneEditActivity", file.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Frees the bitmap's pixels after the write attempt, so it must not be used
            // afterwards.
            bitmap.recycle();
        }
    }

}

/*
 * Lets the user build or edit a flow group of 16 colour slots and hands the result to a listener;
 * each slot has a spinner choice, a speed bar and a repeat-count bar. start() stores the listener
 * statically and passes a list index. onCreate loads the matching MyLight from MySpUtil for the
 * current Storage user, then initView finds and wires the widgets, and initData fills them,
 * creating a fresh light when none was loaded. Moving a bar only relabels it through
 * onProgressChanged. The light itself is rewritten only when save passes prepareToSaveLight, which
 * calls upDateMyLight before the listener receives the light.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Bean.MyLight;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Interface.myLightAddLishener;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class FlowGroupActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Held in a static field because a listener cannot travel through an Intent; start() must run
     * before the save button is used, or the save click only reports a failed save. The last caller of
     * start() wins.
     */
    private static myLightAddLishener mLishener;
    /**
     * The five widget arrays are parallel: slot i in each holds the widget numbered i+1 in the
     * layout, so index 0 pairs flowgroup_sseek1, flowgroup_speed1, flowgroup_cseek1,
     * flowgroup_count1 and flowgroup_sp1.
     */
    private AppCompatSeekBar[] speedseeks = new AppCompatSeekBar[16];
    private AppCompatTextView[] speeds = new AppCompatTextView[16];

    private AppCompatSeekBar[] countseeks = new AppCompatSeekBar[16];
    private AppCompatTextView[] counts = new AppCompatTextView[16];

    /**
     * Each spinner's selected position is what gets stored as that slot's index, so the order of
     * the spinner's items decides the saved values.
     */
    private AppCompatSpinner[] spinners = new AppCompatSpinner[16];
    private AppCompatEditText name;
    private AppCompatCheckBox flowgroup_repeat;
    private AppCompatButton flowgroup_save;
    /**
     * The light being edited or built. It is null until onCreate finds a stored one or initData
     * creates one, and upDateMyLight writes the screen back into this same object.
     */
    private MyLight myLight;
    /**
     * True whenever the intent carries an index other than -1, even if no stored light sits at
     * that index; it only decides whether the duplicate-name check runs.
     */
    public boolean isEditMode = false;

    /**
     * Remembers the listener and opens the screen with the index under Key_myLight_index; onCreate
     * reads -1 as a new light and any other value as a position in the user's stored list.
     */
    public static void start(Context context, int index, myLightAddLishener mLishener) {
        FlowGroupActivity.mLishener = mLishener;
        Intent intent = new Intent(context, FlowGroupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("Key_myLight_index", index);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_group);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // -1 is both the default for a missing key and the marker for creating a new light.
            int index = bundle.getInt("Key_myLight_index", -1);
            if (index != -1) {
                this.isEditMode = true;
                ArrayList<MyLight> myLightBeans = MySpUtil.GetMyLights(this, Storage.getUser(this));
                // An index past the end of the list leaves myLight null, so initData builds a new
                // light even though isEditMode is already true; for example, index 5 with 3 stored
                // lights does this.
                if (myLightBeans != null && myLightBeans.size() > index) {
                    this.myLight = myLightBeans.get(index);
                }
            }
        }
        // initView must run first, since initData writes into the widgets that initView looks up.
        initView();
        initData();
    }

    /**
     * The title stays the add string in edit mode too. The left button closes without saving, so
     * any changes are dropped, because nothing is written until save.
     */
    public void initTopBar() {
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        TextView titleText = (TextView) this.findViewById(R.id.topbar_title);
        titleText.setText(this.getString(R.string.add_combo_flow));
        this.findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.topbar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();//关闭当前界面
            }
        });
    }

    /**
     * Looks up the 16 slots of each widget kind and makes this activity the change listener of all
     * 32 seek bars, so their labels follow them. It then wires the save button.
     */
    public void initView() {
        initTopBar();
        speedseeks[0] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek1);
        speedseeks[1] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek2);
        speedseeks[2] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek3);
        speedseeks[3] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek4);
        speedseeks[4] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek5);
        speedseeks[5] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek6);
        speedseeks[6] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek7);
        speedseeks[7] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek8);
        speedseeks[8] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek9);
        speedseeks[9] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek10);
        speedseeks[10] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek11);
        speedseeks[11] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek12);
        speedseeks[12] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek13);
        speedseeks[13] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek14);
        speedseeks[14] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek15);
        speedseeks[15] = (AppCompatSeekBar) findViewById(R.id.flowgroup_sseek16);

        speeds[0] = (AppCompatTextView) findViewById(R.id.flowgroup_speed1);
        speeds[1] = (AppCompatTextView) findViewById(R.id.flowgroup_speed2);
        speeds[2] = (AppCompatTextView) findViewById(R.id.flowgroup_speed3);
        speeds[3] = (AppCompatTextView) findViewById(R.id.flowgroup_speed4);
        speeds[4] = (AppCompatTextView) findViewById(R.id.flowgroup_speed5);
        speeds[5] = (AppCompatTextView) findViewById(R.id.flowgroup_speed6);
        speeds[6] = (AppCompatTextView) findViewById(R.id.flowgroup_speed7);
        speeds[7] = (AppCompatTextView) findViewById(R.id.flowgroup_speed8);
        speeds[8] = (AppCompatTextView) findViewById(R.id.flowgroup_speed9);
        speeds[9] = (AppCompatTextView) findViewById(R.id.flowgroup_speed10);
        speeds[10] = (AppCompatTextView) findViewById(R.id.flowgroup_speed11);
        speeds[11] = (AppCompatTextView) findViewById(R.id.flowgroup_speed12);
        speeds[12] = (AppCompatTextView) findViewById(R.id.flowgroup_speed13);
        speeds[13] = (AppCompatTextView) findViewById(R.id.flowgroup_speed14);
        speeds[14] = (AppCompatTextView) findViewById(R.id.flowgroup_speed15);
        speeds[15] = (AppCompatTextView) findViewById(R.id.flowgroup_speed16);

        countseeks[0] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek1);
        countseeks[1] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek2);
        countseeks[2] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek3);
        countseeks[3] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek4);
        countseeks[4] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek5);
        countseeks[5] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek6);
        countseeks[6] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek7);
        countseeks[7] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek8);
        countseeks[8] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek9);
        countseeks[9] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek10);
        countseeks[10] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek11);
        countseeks[11] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek12);
        countseeks[12] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek13);
        countseeks[13] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek14);
        countseeks[14] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek15);
        countseeks[15] = (AppCompatSeekBar) findViewById(R.id.flowgroup_cseek16);

        counts[0] = (AppCompatTextView) findViewById(R.id.flowgroup_count1);
        counts[1] = (AppCompatTextView) findViewById(R.id.flowgroup_count2);
        counts[2] = (AppCompatTextView) findViewById(R.id.flowgroup_count3);
        counts[3] = (AppCompatTextView) findViewById(R.id.flowgroup_count4);
        counts[4] = (AppCompatTextView) findViewById(R.id.flowgroup_count5);
        counts[5] = (AppCompatTextView) findViewById(R.id.flowgroup_count6);
        counts[6] = (AppCompatTextView) findViewById(R.id.flowgroup_count7);
        counts[7] = (AppCompatTextView) findViewById(R.id.flowgroup_count8);
        counts[8] = (AppCompatTextView) findViewById(R.id.flowgroup_count9);
        counts[9] = (AppCompatTextView) findViewById(R.id.flowgroup_count10);
        counts[10] = (AppCompatTextView) findViewById(R.id.flowgroup_count11);
        counts[11] = (AppCompatTextView) findViewById(R.id.flowgroup_count12);
        counts[12] = (AppCompatTextView) findViewById(R.id.flowgroup_count13);
        counts[13] = (AppCompatTextView) findViewById(R.id.flowgroup_count14);
        counts[14] = (AppCompatTextView) findViewById(R.id.flowgroup_count15);
        counts[15] = (AppCompatTextView) findViewById(R.id.flowgroup_count16);

        spinners[0] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp1);
        spinners[1] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp2);
        spinners[2] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp3);
        spinners[3] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp4);
        spinners[4] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp5);
        spinners[5] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp6);
        spinners[6] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp7);
        spinners[7] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp8);
        spinners[8] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp9);
        spinners[9] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp10);
        spinners[10] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp11);
        spinners[11] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp12);
        spinners[12] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp13);
        spinners[13] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp14);
        spinners[14] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp15);
        spinners[15] = (AppCompatSpinner) findViewById(R.id.flowgroup_sp16);

        for (int i = 0; i < 16; i++) {
            speedseeks[i].setOnSeekBarChangeListener(this);
            countseeks[i].setOnSeekBarChangeListener(this);
        }
        name = (AppCompatEditText) findViewById(R.id.flowgroup_name);
        flowgroup_repeat = (AppCompatCheckBox) findViewById(R.id.flowgroup_repeat);
        flowgroup_save = (AppCompatButton) findViewById(R.id.flowgroup_save);
        // Save runs in this order: refuse with a toast when no listener was set, then validate and
        // copy the screen into myLight, then pass the light to the listener and close. A failed
        // validation keeps the screen open with its message.
        flowgroup_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mLishener == null) {
                    ToastUtil.showToast(FlowGroupActivity.this, FlowGroupActivity.this.getString(R.string.save_failed));
                    return;
                }
                if (FlowGroupActivity.this.prepareToSaveLight()) {
                    // The listener receives the same myLight object that upDateMyLight just
                    // filled, and the screen closes only after that call returns.
                    mLishener.OnSaveMyLight(myLight);
                    finish();
                }
            }
        });
    }

    /**
     * Returns true only after every check passes and upDateMyLight has run; each failure shows its
     * own message and leaves myLight unchanged.
     */
    public boolean prepareToSaveLight() {
        if (Storage.getUser(this) == null) {
            ToastUtil.showToast(this, this.getString(R.string.save_failed) + ", " + this.getString(R.string.user_not_found));
            return false;
        } else {
            String _name;
            _name = name.getText().toString();
            // The duplicate-name check is skipped in edit mode, so an edited light may keep its
            // own name.
            if (!this.isEditMode && MySpUtil.isRepeatName(this, Storage.getUser(this), _name)) {
                name.setError(this.getString(R.string.repeat_name));
                return false;
            }
            // At least one slot needs a repeat count above zero. For example, all counts at 0
            // shows the no-colour dialog, while a single slot at 3 passes.
            boolean nocolor = true;
            for (int i = 0; i < 16; i++) {
                if (countseeks[i].getProgress() > 0) {
                    nocolor = false;
                    break;
                }
            }
            if (nocolor) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(this.getString(R.string.tip));
                dialog.setMessage(this.getString(R.string.nocolor));
                dialog.setCancelable(true);
                dialog.setNegativeButton("OK", null);
                dialog.show();
                return false;
            }
            this.upDateMyLight();

            return true;
        }
    }

    /**
     * Rebuilds the light from the widgets: the name from the text box, Repeat as 1 or 0 from the
     * check box, and a new list of 16 UserColorBean entries built slot by slot as (spinner
     * position, speed progress, count progress). The new list replaces the old one whole instead
     * of editing its beans.
     */
    public void upDateMyLight() {
        myLight.Light_Name = name.getText().toString();
        if (flowgroup_repeat.isChecked()) {
            myLight.Repeat = 1;
        } else {
            myLight.Repeat = 0;
        }
        List<UserColorBean> colorlist = new ArrayList<UserColorBean>();
        for (int i = 0; i < 16; i++) {
            UserColorBean bean = new UserColorBean(spinners[i].getSelectedItemPosition(), speedseeks[i].getProgress(), countseeks[i].getProgress());
            colorlist.add(bean);
        }
        myLight.Colors = null;
        myLight.Colors = colorlist;
    }

    /**
     * Without a loaded light, builds one whose id and default name both end in the current
     * millisecond time, so time 1700 gives id flowgroup_1700, with Repeat 1 and 16 default slots.
     * It then copies the light into the widgets, which needs Colors to hold at least 16 entries;
     * the labels come from the stored values, not from the bars.
     */
    protected void initData() {
        if (myLight == null) {
            myLight = new MyLight();
            long time = System.currentTimeMillis();
            myLight.Light_Id = "flowgroup_" + time;
            myLight.Light_Name = this.getString(R.string.flowgroup) + time;
            myLight.Light_Type = 2;
            myLight.Repeat = 1;
            List<UserColorBean> colorlist = new ArrayList<UserColorBean>();
            for (int i = 0; i < 16; i++) {
                UserColorBean bean = new UserColorBean(0, 80, 0); // default: index 0, speed 80, count 0
                colorlist.add(bean);
            }
            myLight.Colors = colorlist;
        }
        // The check box is ticked only for Repeat exactly 1; any other stored value shows it
        // unticked, and upDateMyLight would then save 0.
        name.setText(myLight.Light_Name);
        flowgroup_repeat.setChecked((myLight.Repeat == 1) ? true : false);
        // setProgress here can also fire onProgressChanged for these bars, which writes the same
        // label text.
        for (int i = 0; i < 16; i++) {
            UserColorBean bean = myLight.Colors.get(i);
            spinners[i].setSelection(bean.getIndex());
            speedseeks[i].setProgress(bean.getFreq());
            countseeks[i].setProgress(bean.getLoop());
            speeds[i].setText(this.getString(R.string.speed) + bean.getFreq());
            counts[i].setText(this.getString(R.string.repeat) + bean.getLoop());
        }
    }

    /**
     * Finds the bar's slot and kind from its view id, with type 0 for a speed bar and 1 for a
     * count bar, and rewrites that slot's label as its prefix string plus the new progress. For
     * example, flowgroup_cseek3 moved to 7 sets counts[2] to the repeat string followed by 7. It
     * also runs for programmatic changes, since fromUser is not checked, and it never touches
     * myLight.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int type = 0;
        int index = 0;
        switch (seekBar.getId()) {
            case R.id.flowgroup_cseek1:
                type = 1;
                index = 0;
                break;
            case R.id.flowgroup_cseek2:
                type = 1;
                index = 1;
                break;
            case R.id.flowgroup_cseek3:
                type = 1;
                index = 2;
                break;
            case R.id.flowgroup_cseek4:
                type = 1;
                index = 3;
                break;
            case R.id.flowgroup_cseek5:
                type = 1;
                index = 4;
                break;
            case R.id.flowgroup_cseek6:
                type = 1;
                index = 5;
                break;
            case R.id.flowgroup_cseek7:
                type = 1;
                index = 6;
                break;
            case R.id.flowgroup_cseek8:
                type = 1;
                index = 7;
                break;
            case R.id.flowgroup_cseek9:
                type = 1;
                index = 8;
                break;
            case R.id.flowgroup_cseek10:
                type = 1;
                index = 9;
                break;
            case R.id.flowgroup_cseek11:
                type = 1;
                index = 10;
                break;
            case R.id.flowgroup_cseek12:
                type = 1;
                index = 11;
                break;
            case R.id.flowgroup_cseek13:
                type = 1;
                index = 12;
                break;
            case R.id.flowgroup_cseek14:
                type = 1;
                index = 13;
                break;
            case R.id.flowgroup_cseek15:
                type = 1;
                index = 14;
                break;
            case R.id.flowgroup_cseek16:
                type = 1;
                index = 15;
                break;
            case R.id.flowgroup_sseek1:
                type = 0;
                index = 0;
                break;
            case R.id.flowgroup_sseek2:
                type = 0;
                index = 1;
                break;
            case R.id.flowgroup_sseek3:
                type = 0;
                index = 2;
                break;
            case R.id.flowgroup_sseek4:
                type = 0;
                index = 3;
                break;
            case R.id.flowgroup_sseek5:
                type = 0;
                index = 4;
                break;
            case R.id.flowgroup_sseek6:
                type = 0;
                index = 5;
                break;
            case R.id.flowgroup_sseek7:
                type = 0;
                index = 6;
                break;
            case R.id.flowgroup_sseek8:
                type = 0;
                index = 7;
                break;
            case R.id.flowgroup_sseek9:
                type = 0;
                index = 8;
                break;
            case R.id.flowgroup_sseek10:
                type = 0;
                index = 9;
                break;
            case R.id.flowgroup_sseek11:
                type = 0;
                index = 10;
                break;
            case R.id.flowgroup_sseek12:
                type = 0;
                index = 11;
                break;
            case R.id.flowgroup_sseek13:
                type = 0;
                index = 12;
                break;
            case R.id.flowgroup_sseek14:
                type = 0;
                index = 13;
                break;
            case R.id.flowgroup_sseek15:
                type = 0;
                index = 14;
                break;
            case R.id.flowgroup_sseek16:
                type = 0;
                index = 15;
                break;
        }
        if (type == 0)
            speeds[index].setText(this.getString(R.string.speed) + progress);
        if (type == 1)
            counts[index].setText(this.getString(R.string.repeat) + progress);
    }

    /**
     * Only the progress callback is needed, because the labels are refreshed while the bar moves;
     * touch start and stop do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

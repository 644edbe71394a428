/*
 * Shows a colour wheel, a brightness seek bar and eight preset swatches, and sends the chosen
 * colour to the device as a JSON command with "cmd" 6. Presets live in a SQLite table through
 * DBPickerService, with ids 1 to 8 tied to the swatches blue, yellow, purple, reds, green, cyan,
 * orange and blackishgreen in that order. A tap loads a preset and sends it. A long press opens an
 * edit mode in which wheel and seek bar changes only recolour that swatch, until choiceY writes
 * the picker colour to the row or choiceN reloads it. Outside edit mode, wheel and seek bar
 * changes go to the device at most once per 200 ms, sharing one timestamp.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.FishTankBulbActivity;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.MyView.TankColorPicker;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.DBPicker;
import am.doit.dohome.pro.Utilities.DBPickerService;
import am.doit.dohome.pro.Utilities.DisplayUtil;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MyColorSQLiteOpenHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

public class TankColorFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, TankColorPicker.OnSeekColorListener {

    private final String TAG = "TankColorFragment";
    private View rootView;
    private Gson gson;
    private TankColorPicker tankColorPicker;
    private LinearLayout scrollInDisk;
    private SeekBar seekBar;
    private TextView textTank, textCenterRed, textCenterGreen, textCenterBlue, textCenterYellow, textCenterOrange, textCenterCyan, textCenterBlackishgreen, textCenterPurple, colorTip;
    private LinearLayout choiceLayout;
    private ImageButton choice, unChoice;
    /**
     * Time in milliseconds of the last throttled send; onProgressChanged and onSeekColorListener
     * both read and reset it, so together they send at most once per 200 ms.
     */
    private long LastCheckTime;
    private BaseDevice device;
    /**
     * Preset id (1 to 8) of the swatch last long-pressed; choiceY uses it as the row to update and
     * choiceN as the row to reload.
     */
    private int index = 1;
    /**
     * Edit-mode flags, one per swatch; onLongClick sets them and only choiceY and choiceN clear
     * them. Every if/else chain over them acts on the lowest-numbered flag that is set.
     */
    private boolean isLongClick1 = false;
    private boolean isLongClick2 = false;
    private boolean isLongClick3 = false;
    private boolean isLongClick4 = false;
    private boolean isLongClick5 = false;
    private boolean isLongClick6 = false;
    private boolean isLongClick7 = false;
    private boolean isLongClick8 = false;
    /**
     * Percentage stored with a preset by choiceY; onProgressChanged sets it to the seek bar
     * progress and onSeekColorListener derives it from the progress.
     */
    private int white = 100;
    private DisplayUtil displayUtil = new DisplayUtil();
    private DBPickerService dbPickerService = null;
    /**
     * Scratch record reused by setSelfColor, choiceN and choiceY for the row being read or
     * written.
     */
    private DBPicker dbPicker = null;
    private Vibrator vibrator;
    private SQLiteDatabase database;
    private MyColorSQLiteOpenHelper myColorSQLiteOpenHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; init() then binds views and listeners before the view is
        // returned.
        rootView = inflater.inflate(R.layout.rainbow_fragment, null);
        init();
        return rootView;
    }

    /**
     * Binds every view and registers this fragment as its listener, then opens the database. The
     * database must be open before setSelfColor queries it.
     */
    private void init() {
        colorTip = (TextView) rootView.findViewById(R.id.color_tip);
        tankColorPicker = (TankColorPicker) rootView.findViewById(R.id.picker_tank);
        scrollInDisk = (LinearLayout) rootView.findViewById(R.id.scroll_in_disk);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekbar_tank);
        textTank = (TextView) rootView.findViewById(R.id.text_tank);
        choiceLayout = (LinearLayout) rootView.findViewById(R.id.choice_button_layout);
        textCenterBlue = (TextView) rootView.findViewById(R.id.center_text_blue);
        textCenterYellow = (TextView) rootView.findViewById(R.id.center_text_yellow);
        textCenterPurple = (TextView) rootView.findViewById(R.id.center_text_purple);
        textCenterRed = (TextView) rootView.findViewById(R.id.center_text_reds);
        textCenterGreen = (TextView) rootView.findViewById(R.id.center_text_green);
        textCenterCyan = (TextView) rootView.findViewById(R.id.center_text_cyan);
        textCenterOrange = (TextView) rootView.findViewById(R.id.center_text_orange);
        textCenterBlackishgreen = (TextView) rootView.findViewById(R.id.center_text_blackishgreen);
        choice = (ImageButton) rootView.findViewById(R.id.choiceY);
        unChoice = (ImageButton) rootView.findViewById(R.id.choiceN);
        gson = new Gson();
        tankColorPicker.setOnSeekColorListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        choiceLayout.setOnClickListener(this);
        textCenterRed.setOnClickListener(this);
        textCenterBlue.setOnClickListener(this);
        textCenterBlue.setOnLongClickListener(this);
        textCenterYellow.setOnClickListener(this);
        textCenterYellow.setOnLongClickListener(this);
        textCenterPurple.setOnClickListener(this);
        textCenterPurple.setOnLongClickListener(this);
        textCenterGreen.setOnClickListener(this);
        textCenterGreen.setOnLongClickListener(this);
        textCenterOrange.setOnClickListener(this);
        textCenterOrange.setOnLongClickListener(this);
        textCenterCyan.setOnClickListener(this);
        textCenterCyan.setOnLongClickListener(this);
        textCenterBlackishgreen.setOnClickListener(this);
        textCenterBlackishgreen.setOnLongClickListener(this);
        textCenterRed.setOnLongClickListener(this);
        choice.setOnClickListener(this);
        unChoice.setOnClickListener(this);
        dbPickerService = new DBPickerService(getContext());
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        myColorSQLiteOpenHelper = new MyColorSQLiteOpenHelper(getContext());
        database = myColorSQLiteOpenHelper.getWritableDatabase();
        // Fills the eight swatches from the table, creating the default rows on first use.
        setSelfColor();
        // Initial wheel colour is red 128, green 255, blue 0; onProgressChanged later reads it
        // back through getColor().
        tankColorPicker.setColor(Color.rgb(128, 255, 0));
    }


    /**
     * Paints each swatch with its stored RGB as background and its white value as text such as
     * "100%". Any SQLiteException is printed and the remaining swatches are left unpainted.
     */
    private void setSelfColor() {
        try {
            // When the check fails, all eight rows are inserted with white 100 and each is queried
            // back, so the swatch shows what the table actually holds.
            if (!dbPickerService.checkColumnExists(database, "COLORPICKER", 1)) {
                dbPicker = new DBPicker(1, "one", 255, 0, 0, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(1);
                textCenterBlue.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterBlue.setText(dbPicker.getWhite() + "%");
                textCenterBlue.invalidate();
                dbPicker = new DBPicker(2, "two", 0, 255, 0, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(2);
                textCenterYellow.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterYellow.setText(dbPicker.getWhite() + "%");
                textCenterYellow.invalidate();

                dbPicker = new DBPicker(3, "three", 0, 0, 255, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(3);
                textCenterPurple.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterPurple.setText(dbPicker.getWhite() + "%");
                textCenterPurple.invalidate();

                dbPicker = new DBPicker(4, "four", 128, 128, 0, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(4);
                textCenterRed.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterRed.setText(dbPicker.getWhite() + "%");
                textCenterRed.invalidate();

                dbPicker = new DBPicker(5, "five", 0, 128, 128, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(5);
                textCenterGreen.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterGreen.setText(dbPicker.getWhite() + "%");
                textCenterGreen.invalidate();

                dbPicker = new DBPicker(6, "six", 128, 0, 128, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(6);
                textCenterCyan.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterCyan.setText(dbPicker.getWhite() + "%");
                textCenterCyan.invalidate();

                dbPicker = new DBPicker(7, "seven", 160, 0, 50, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(7);
                textCenterOrange.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterOrange.setText(dbPicker.getWhite() + "%");
                textCenterOrange.invalidate();

                dbPicker = new DBPicker(8, "eight", 0, 192, 0, 100);
                dbPickerService.insert(dbPicker);
                dbPicker = dbPickerService.query(8);
                textCenterBlackishgreen.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterBlackishgreen.setText(dbPicker.getWhite() + "%");
                textCenterBlackishgreen.invalidate();
            } else {
                dbPicker = dbPickerService.query(1);
                textCenterBlue.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterBlue.setText(dbPicker.getWhite() + "%");
                dbPicker = dbPickerService.query(2);
                textCenterYellow.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterYellow.setText(dbPicker.getWhite() + "%");
                dbPicker = dbPickerService.query(3);
                textCenterPurple.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterPurple.setText(dbPicker.getWhite() + "%");
                dbPicker = dbPickerService.query(4);
                textCenterRed.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterRed.setText(dbPicker.getWhite() + "%");
                dbPicker = dbPickerService.query(5);
                textCenterGreen.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterGreen.setText(dbPicker.getWhite() + "%");
                dbPicker = dbPickerService.query(6);
                textCenterCyan.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterCyan.setText(dbPicker.getWhite() + "%");
                dbPicker = dbPickerService.query(7);
                textCenterOrange.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterOrange.setText(dbPicker.getWhite() + "%");
                dbPicker = dbPickerService.query(8);
                textCenterBlackishgreen.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                textCenterBlackishgreen.setText(dbPicker.getWhite() + "%");
            }
        } catch (SQLiteException e) {
            // A database error leaves the swatches with their layout defaults.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be hosted by FishTankBulbActivity, or this cast throws. Every send in
        // this class goes through the device taken here.
        FishTankBulbActivity tank = (FishTankBulbActivity) getActivity();
        device = tank.getDevice();
    }

    /**
     * Taps on a swatch send its preset; taps on choiceY or choiceN end edit mode. After any click
     * the preview strip shows the picker colour unscaled by brightness.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Reads the preset, moves the wheel to it and sends it. Exceptions from the query or
            // the send are printed, and the click then does nothing further.
            case R.id.center_text_blue:
                try {
                    DBPicker dbPicker = dbPickerService.query(1);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    // Each channel is mapped from 0 to 255 onto 0 to 5000 with integer division,
                    // for example 128 × 5000 / 255 = 2509. White ("w") and "m" are always sent as
                    // 0.
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.center_text_yellow:
                try {
                    DBPicker dbPicker = dbPickerService.query(2);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.center_text_purple:
                try {
                    DBPicker dbPicker = dbPickerService.query(3);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.center_text_reds:
                try {
                    DBPicker dbPicker = dbPickerService.query(4);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.center_text_green:
                try {
                    DBPicker dbPicker = dbPickerService.query(5);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.center_text_cyan:
                try {
                    DBPicker dbPicker = dbPickerService.query(6);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.center_text_orange:
                try {
                    DBPicker dbPicker = dbPickerService.query(7);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.center_rgblayout1:
                break;
            case R.id.center_text_blackishgreen:
                try {
                    DBPicker dbPicker = dbPickerService.query(8);
                    tankColorPicker.setColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                    String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", dbPicker.getRed() * 5000 / 255, dbPicker.getGreen() * 5000 / 255, dbPicker.getBlue() * 5000 / 255);
                    device.sendCommand(colorData, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Cancels edit mode: the swatch's stored colour and percentage are reloaded to undo
            // the live preview, then all flags are cleared and the confirm buttons hidden.
            case R.id.choiceN:
                try {
                    // The index values 1 to 8 match the ids that onLongClick assigns, so this
                    // reloads the same swatch that was previewed.
                    switch (index) {
                        case 1:
                            dbPicker = dbPickerService.query(1);
                            textCenterBlue.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterBlue.setText(dbPicker.getWhite() + "%");
                            break;
                        case 2:
                            dbPicker = dbPickerService.query(2);
                            textCenterYellow.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterYellow.setText(dbPicker.getWhite() + "%");
                            break;
                        case 3:
                            dbPicker = dbPickerService.query(3);
                            textCenterPurple.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterPurple.setText(dbPicker.getWhite() + "%");
                            break;
                        case 4:
                            dbPicker = dbPickerService.query(4);
                            textCenterRed.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterRed.setText(dbPicker.getWhite() + "%");
                            break;
                        case 5:
                            dbPicker = dbPickerService.query(5);
                            textCenterGreen.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterGreen.setText(dbPicker.getWhite() + "%");
                            break;
                        case 6:
                            dbPicker = dbPickerService.query(6);
                            textCenterCyan.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterCyan.setText(dbPicker.getWhite() + "%");
                            break;
                        case 7:
                            dbPicker = dbPickerService.query(7);
                            textCenterOrange.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterOrange.setText(dbPicker.getWhite() + "%");
                            break;
                        case 8:
                            dbPicker = dbPickerService.query(8);
                            textCenterBlackishgreen.setBackgroundColor(Color.rgb(dbPicker.getRed(), dbPicker.getGreen(), dbPicker.getBlue()));
                            textCenterBlackishgreen.setText(dbPicker.getWhite() + "%");
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared even when the reload above fails, so edit mode always ends here.
                isLongClick1 = false;
                isLongClick2 = false;
                isLongClick3 = false;
                isLongClick4 = false;
                isLongClick5 = false;
                isLongClick6 = false;
                isLongClick7 = false;
                isLongClick8 = false;
                choiceLayout.setVisibility(View.INVISIBLE);
                colorTip.setText(getResources().getString(R.string.long_press_change_color));
                break;
            // Confirms edit mode: stores the wheel's colour, unscaled by the seek bar, together
            // with the current white value in the row given by index.
            case R.id.choiceY:
                // Masks out each 8-bit channel of the ARGB int; for 0xFF80FF00 this gives red 128,
                // green 255, blue 0.
                int red = (tankColorPicker.getColor() & 0xff0000) >> 16;
                int green = (tankColorPicker.getColor() & 0xff00) >> 8;
                int blue = (tankColorPicker.getColor() & 0xff);
                choiceLayout.setVisibility(View.INVISIBLE);
                colorTip.setText(getResources().getString(R.string.long_press_change_color));
                // The first flag that is set only chooses the name string; the row id always comes
                // from index.
                if (isLongClick1) {
                    dbPicker = new DBPicker(index, "one", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                } else if (isLongClick2) {
                    dbPicker = new DBPicker(index, "two", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                } else if (isLongClick3) {
                    dbPicker = new DBPicker(index, "three", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                } else if (isLongClick4) {
                    dbPicker = new DBPicker(index, "four", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                } else if (isLongClick5) {
                    dbPicker = new DBPicker(index, "five", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                } else if (isLongClick6) {
                    dbPicker = new DBPicker(index, "six", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                } else if (isLongClick7) {
                    dbPicker = new DBPicker(index, "seven", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                } else if (isLongClick8) {
                    dbPicker = new DBPicker(index, "eight", red, green, blue, white);
                    dbPickerService.update(dbPicker);
                }
                // Clearing every flag returns the wheel and seek bar handlers to sending to the
                // device.
                isLongClick1 = false;
                isLongClick2 = false;
                isLongClick3 = false;
                isLongClick4 = false;
                isLongClick5 = false;
                isLongClick6 = false;
                isLongClick7 = false;
                isLongClick8 = false;
                break;

        }
        // Runs after every branch, including ids with no case, so the strip shows the wheel's raw
        // colour.
        textTank.setBackgroundColor(tankColorPicker.getColor());
    }

    /**
     * Enters edit mode for the pressed swatch: stores its id, sets its flag, shows the confirm
     * buttons and vibrates for 80 ms. Returning true consumes the press, so no click fires after
     * it.
     */
    @Override
    public boolean onLongClick(View v) {
        colorTip.setText(getResources().getString(R.string.long_press_change_color));
        switch (v.getId()) {
            case R.id.center_text_blue:
                index = 1;
                isLongClick1 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                break;
            case R.id.center_text_yellow:
                index = 2;
                isLongClick2 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                break;
            case R.id.center_text_purple:
                index = 3;
                isLongClick3 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                Log.d(TAG, "onLongClick: center_text_purple");
                break;
            case R.id.center_text_reds:
                index = 4;
                isLongClick4 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                Log.d(TAG, "onLongClick: center_text_red");
                break;
            case R.id.center_text_green:
                index = 5;
                isLongClick5 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                break;
            case R.id.center_text_cyan:
                index = 6;
                isLongClick6 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                break;
            case R.id.center_text_orange:
                index = 7;
                isLongClick7 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                break;
            case R.id.center_text_blackishgreen:
                index = 8;
                isLongClick8 = true;
                choiceLayout.setVisibility(View.VISIBLE);
                vibrator.vibrate(80);
                break;
        }
        return true;
    }

    /**
     * Scales the wheel colour by progress/100 and recolours the wheel and preview. In edit mode
     * the swatch being edited is updated; otherwise a throttled command goes to the device.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //1.获取当前颜色值
        float pecent = (float) progress / 100;
        // Example: colour 0x80FF00 at progress 50 gives a factor of 0.5, so red 128 becomes 64,
        // green 255 becomes 127 (from 127.5 truncated) and blue stays 0.
        int color = tankColorPicker.getColor();
        //2.根据百分比创建颜色
        LogUtil.e(TAG, "onProgressChanged: color==" + color + "    pecent==" + pecent);
        int r, g, b;
        r = ((0xff0000 & color) >> 16);
        g = ((0xff00 & color) >> 8);
        b = 0xff & color;
        r = (int) (r * pecent);
        g = (int) (g * pecent);
        b = (int) (b * pecent);
        textTank.setBackgroundColor(Color.rgb(r, g, b));
        try {
            // A failure while redrawing the wheel is printed and does not stop the rest of this
            // update.
            tankColorPicker.createColorWheel(pecent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.e(TAG, "onProgressChanged: red" + r + "   green==" + g + "     blue==" + b + " br==" + pecent);
        // Set on every change, including outside edit mode, so a later choiceY stores the last
        // progress unless onSeekColorListener changed white since.
        white = progress;
        int mColor = Color.rgb(r, g, b);
        // Edit mode only previews the scaled colour and percentage on the swatch; nothing goes to
        // the device.
        if (isLongClick1) {
            textCenterBlue.setBackgroundColor(mColor);
            textCenterBlue.setText(progress + "%");
        } else if (isLongClick2) {
            textCenterYellow.setBackgroundColor(mColor);
            textCenterYellow.setText(progress + "%");
        } else if (isLongClick3) {
            textCenterPurple.setBackgroundColor(mColor);
            textCenterPurple.setText(progress + "%");
        } else if (isLongClick4) {
            textCenterRed.setBackgroundColor(mColor);
            textCenterRed.setText(progress + "%");
        } else if (isLongClick5) {
            textCenterGreen.setBackgroundColor(mColor);
            textCenterGreen.setText(progress + "%");
        } else if (isLongClick6) {
            textCenterCyan.setBackgroundColor(mColor);
            textCenterCyan.setText(progress + "%");
        } else if (isLongClick7) {
            textCenterOrange.setBackgroundColor(mColor);
            textCenterOrange.setText(progress + "%");
        } else if (isLongClick8) {
            textCenterBlackishgreen.setBackgroundColor(mColor);
            textCenterBlackishgreen.setText(progress + "%");
        } else {
            // Changes within 200 ms of the last send are dropped; onStopTrackingTouch covers the
            // final low position.
            if (System.currentTimeMillis() - LastCheckTime > 200) {//每200ms 更新一次
                LastCheckTime = System.currentTimeMillis();
                // At a factor of 0.1 or lower an "on":0 command goes first, and the scaled colour
                // is still sent right after it.
                if (pecent <= 0.1) {
                    device.sendCommand("{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"on\":0}\r\n", 1);
                }
                // Same 0 to 5000 scaling; the example values 64 and 127 become 1254 and 2490.
                device.sendCommand("{\"cmd\":6,\"r\":" + r * 5000 / 255 + ",\"g\":" + g * 5000 / 255 + ",\"b\":" + b * 5000 / 255 + ",\"w\":0,\"m\":0}\r\n", 1);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Unthrottled, so an off command is sent when the bar is released at 10 or below even if the
     * last change was dropped by the 200 ms throttle.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getProgress() <= 10) {
                device.sendCommand("{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"on\":0}\r\n", 1);
            }
    }

    /**
     * Called by the wheel with the picked colour, which is scaled by the seek bar factor like in
     * onProgressChanged. In edit mode only the swatch being edited changes background; its
     * percentage text stays.
     */
    @Override
    public void onSeekColorListener(int colorM) {
        int screenWidth = displayUtil.getScreenWidth(getActivity());
        int r, g, b;
        // The brightness factor comes from the seek bar as it stands, not from white.
        int progress = seekBar.getProgress();
        float pecent = (float) progress / 100;
        LogUtil.e(TAG, "onProgressChanged2: color==" + colorM + "    pecent==" + pecent);
        r = ((0xff0000 & colorM) >> 16);
        g = ((0xff00 & colorM) >> 8);
        b = colorM & 0xff;
        r = (int) (r * pecent);
        g = (int) (g * pecent);
        b = (int) (b * pecent);
        int mColor = Color.rgb(r, g, b);
        textTank.setBackgroundColor(mColor);
        if (isLongClick1) {
            textCenterBlue.setBackgroundColor(mColor);
        } else if (isLongClick2) {
            textCenterYellow.setBackgroundColor(mColor);
        } else if (isLongClick3) {
            textCenterPurple.setBackgroundColor(mColor);
        } else if (isLongClick4) {
            textCenterRed.setBackgroundColor(mColor);
        } else if (isLongClick5) {
            textCenterGreen.setBackgroundColor(mColor);
        } else if (isLongClick6) {
            textCenterCyan.setBackgroundColor(mColor);
        } else if (isLongClick7) {
            textCenterOrange.setBackgroundColor(mColor);
        } else if (isLongClick8) {
            textCenterBlackishgreen.setBackgroundColor(mColor);
        } else {
            // Outside edit mode, white is derived from progress/10 by screen width; it is not sent
            // (the command carries "w":0) and only matters to a later choiceY.
            if (screenWidth == 1080) {
                // At width 1080: progress up to 169 gives 100, from 960 gives 0, and 300 gives 100
                // - 30 = 70.
                if (progress / 10 <= 16) {
                    white = 100;
                } else if (progress / 10 > 95) {
                    white = 0;
                } else {
                    white = 100 - progress / 10;
                }
            } else if (screenWidth == 1440) {
                // At width 1440, progress above 169 is first offset by 360; for example 500 gives
                // (500 - 360) / 10 = 14, so white is 86.
                if (progress / 10 <= 16) {
                    white = 100;
                } else {
                    if ((progress - 360) / 10 > 95) {
                        white = 0;
                    } else {
                        white = 100 - (progress - 360) / 10;
                    }
                }
            } else if (screenWidth == 720) {
                if (progress / 10 <= 16) {
                    white = 100;
                } else if (progress / 10 > 95) {
                    white = 0;
                } else {
                    // At width 720 the offset is added; for example 300 gives (300 + 360) / 10 =
                    // 66, so white is 34.
                    white = 100 - (progress + 360) / 10;
                }
            } else {
                // Other widths use progress/10 directly; for example 300 gives 30.
                white = progress / 10;
            }
            // Shares the 200 ms throttle and timestamp with onProgressChanged.
            if (System.currentTimeMillis() - LastCheckTime > 200) {
                LastCheckTime = System.currentTimeMillis();
                String colorData = String.format("{\"cmd\":6,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":0,\"m\":0}\r\n", r * 5000 / 255, g * 5000 / 255, b * 5000 / 255);
                // Sends with 0 as the second argument, where the other sends in this class pass 1.
                device.sendCommand(colorData, 0);
            }
        }
    }
}

/*
 * Lets the user turn a device's repeater on or off and set a new repeater password, for a device
 * found by the id passed in the launching intent. start() puts only the device id into the intent.
 * onCreate builds a display name from that id and fetches the device from DeviceManager. If the
 * device is missing, the screen closes after a second; otherwise the views are filled from the
 * device's repeater flag and the activity registers on the event bus. Each user action builds a
 * CRLF-terminated JSON command with a static cmd_ helper, sends it through the device, and shows a
 * loading popup for five seconds while the device restarts.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RepeaterSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private AppCompatTextView mRepeaterTitle;
    private AppCompatEditText mNewPwdInput;
    private AppCompatTextView mNewPwdSet;
    private AppCompatTextView mRepeaterState;
    private SwitchCompat      mRepeaterSwitcher;

    private BaseDevice device;
    private String     device_id;
    private String     ssid;

    /**
     * Repeater flag copied from the device in onCreate; 1 is shown as enabled and any other value
     * as disabled.
     */
    private int repeater = 0;
    /**
     * While true, onCheckedChanged ignores every switch change; the loading popup's delayed task
     * sets it back to false.
     */
    private boolean rebooting = false;

    /**
     * Only the device id travels in the intent, as a string extra under "device_id"; onCreate
     * turns it back into a device through DeviceManager.
     */
    public static void start(Context context, BaseDevice device)
    {
        Intent intent = new Intent(context, RepeaterSettingActivity.class);
        intent.putExtra("device_id", device.getDevice_id());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_repeater_setting);

        device_id = getIntent().getStringExtra("device_id");
        // An absent or empty id leaves ssid null, so the title view shows no name.
        if (device_id != null && !device_id.equals(""))
        {
            // The name uses the four characters just before the first underscore: for
            // "AB121A2B_xyz", pos is 8, substring(4, 8) is "1A2B" and ssid becomes "DoHome_1A2B".
            int pos = device_id.indexOf("_");
            ssid = "DoHome_" + device_id.substring((pos - 4), pos);
        }

        // The lookup runs even when the id was null or empty, and a null result takes the error
        // path below.
        device = DeviceManager.shareInstance().getDeviceById(device_id);
        if (device == null)
        {
            ToastUtil.showToast(this, "数据加载错误,返回中,,,");
            // The toast stays visible while finish waits one second; views and listeners are never
            // set up on this path.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            }, 1000);
        }
        else
        {
            repeater = device.getRepeater();

            initView();

            // Subscribes this activity so that BaseBulbEvent receives bus events on the main
            // thread.
            BulbEvent.register(this);
        }
    }

    protected void initView()
    {
        MyStatusBarUtil.setLightStatusBar(this, true);

        TextView title = findViewById(R.id.topbar_title);
        title.setText(R.string.repeater_set);

        View right = findViewById(R.id.topbar_right);
        right.setVisibility(View.INVISIBLE);

        ImageView ivLeft = (ImageView) findViewById(R.id.topbar_left);
        ivLeft.setImageResource(R.drawable.topbar_back_black);
        ivLeft.setOnClickListener(this);

        mRepeaterTitle = findViewById(R.id.tv_repeater_title);
        mRepeaterTitle.setText(ssid);

        mNewPwdInput = findViewById(R.id.et_repeater_new_pwd_input);
        // Focus is switched on at each touch, and the listener returns false so the field's own
        // touch handling, such as cursor placement and the keyboard, still runs.
        mNewPwdInput.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mNewPwdInput.setFocusable(true);
                mNewPwdInput.setFocusableInTouchMode(true);
                return false;
            }
        });
        mNewPwdSet = findViewById(R.id.tv_repeater_reset_pwd);
        mNewPwdSet.setOnClickListener(this);
        mRepeaterState = findViewById(R.id.tv_repeater_state);
        // State text and switch are set before the listener is attached below, so this initial
        // setChecked cannot send a command.
        mRepeaterState.setText(repeater == 1 ? R.string.repeaterenabled : R.string.repeaterdisable);
        mRepeaterSwitcher = findViewById(R.id.sc_repeater_switcher);
        mRepeaterSwitcher.setChecked(repeater == 1 ? true : false);
        mRepeaterSwitcher.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.topbar_left:
            {
                finish();
                break;
            }
            case R.id.tv_repeater_reset_pwd:
            {
                String pwd = mNewPwdInput.getText().toString();
                // Passwords shorter than 8 characters only show an inline error on the field, and
                // nothing is sent.
                if (pwd.length() < 8)
                {
                    mNewPwdInput.setError("At least 8 characters");
                }
                else
                {
                    // For the input "12345678" the frame sent is {"cmd":2,"pass":"12345678"}
                    // followed by CRLF.
                    device.sendCommandSingle(cmd_RepeaterResetPwd(pwd), 1);
                    showLoadingDialog("密码已经重置, " + getString(R.string.device_is_restarting));
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (rebooting)
        {
            return;
        }

        // isPressed is true only while the user is touching the switch, so setChecked calls made
        // from code do not send a command.
        if (mRepeaterSwitcher.isPressed())
        {
            device.sendCommandSingle(cmd_RepeaterEnable((isChecked ? 1 : 0)), 1);
            // The label changes right after the command is sent and does not wait for any reply
            // from the device.
            mRepeaterState.setText(isChecked ? R.string.repeaterenabled : R.string.repeaterdisable);
            showLoadingDialog("设置成功, " + getString(R.string.device_is_restarting));
        }
    }

    private void showLoadingDialog(String text)
    {
        // The popup cannot be closed by tapping outside it, so it stays up for the whole delay; it
        // uses a custom vertical black layout.
        final BasePopupView loadingPopup = new XPopup.Builder(this)
                                                   .dismissOnTouchOutside(false)
                                                   .asLoading(text)
                                                   .bindLayout(R.layout.my_xpopup_loading_vertical_black);
        loadingPopup.show();

        // After 5000 ms the popup closes and rebooting is cleared, so switch changes are handled
        // again.
        loadingPopup.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                rebooting = false;
                loadingPopup.dismiss();
            }
        }, 5000);
    }

    /**
     * en goes in as a bare JSON number: en = 1 gives {"cmd":30,"en":1} followed by CRLF.
     */
    public static String cmd_RepeaterEnable(int en)
    {
        return "{" + "\"cmd\":30," + "\"en\":" + en + "}\r\n";
    }

    /**
     * String.valueOf turns a null argument into the text "null" instead of throwing.
     */
    public static String cmd_RepeaterResetPwd(String pwd)
    {
        // escape the password so it stays a valid JSON string value
        String escaped = String.valueOf(pwd).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{" + "\"cmd\":2," + "\"pass\":\"" + escaped + "\"}\r\n";
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        BulbEvent.unregister(this);
    }

    /**
     * Bus events arrive here on the main thread; the switch has no cases, so every code is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel evt)
    {
        switch (evt.getCode())
        {
        }
    }

    /**
     * Builds a frame in the same CRLF-terminated format that carries only command number 19.
     */
    public static String cmd_ConnectionRouting()
    {
        return "{" + "\"cmd\":19" + "}\r\n";
    }
}

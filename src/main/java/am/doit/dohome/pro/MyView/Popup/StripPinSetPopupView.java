/*
 * Full-screen page for choosing an LED strip's pin order from six options and sending the choice
 * to the device. setDevice must be called before the popup is created, since onCreate reads the
 * device's name and id for the top bar and the option list. Tapping an option opens a
 * confirmation. Confirming sends command 35 with the option id, shows a timed progress indicator
 * on the parent activity, and closes this page.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Fan;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Device.Plug;
import am.doit.dohome.pro.Device.Robot;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.TimeOutHandler;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.FullScreenPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class StripPinSetPopupView extends FullScreenPopupView
{
    private Context mContext;
    private ClipboardManager mClipboardManager = null;
    private BaseDevice mDevice;
    /**
     * Activity on which the progress indicator is shown after a command is sent.
     */
    private Activity parent;

    public void setDevice(BaseDevice device)
    {
        this.mDevice = device;
    }

    public StripPinSetPopupView(@NonNull Context context,Activity parent)
    {
        super(context);
        mContext = context;
        this.parent = parent;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        // true selects black title text and a black back arrow on the transparent top bar.
        initTopbar(true);
        initRecyclerView();
    }

    public void initTopbar(boolean blackStyle)
    {
        // Color 0 makes the top bar background fully transparent.
        findViewById(R.id.topbar_root).setBackgroundColor(0);

        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(blackStyle ? Color.BLACK : Color.WHITE);
        String name = mDevice.getDevice_name();
        title.setText(name);

        ImageView imgLeft = findViewById(R.id.topbar_left);
        imgLeft.setImageResource(blackStyle ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        imgLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        View imgRight = findViewById(R.id.topbar_right);
        // The right button is hidden but still takes its space.
        imgRight.setVisibility(View.INVISIBLE);
    }

    @NotNull
    private String getdevType()
    {
        // Maps the device's runtime class to a localized type name. Checks run in order and the
        // first match wins, so a subclass of Light is reported as a light. Any other class gets
        // the unknown label.
        String devName;
        if(mDevice instanceof Light)
        {
            devName = mContext.getString(R.string.dev_type_name_light);
        }
        else if(mDevice instanceof Plug)
        {
            devName = mContext.getString(R.string.dev_type_name_plug);
        }
        else if(mDevice instanceof Fan)
        {
            devName = mContext.getString(R.string.dev_type_name_fan);
        }
        else if(mDevice instanceof Robot)
        {
            devName = mContext.getString(R.string.dev_type_name_robot);
        }
        else if(mDevice instanceof OTPLight)
        {
            devName = mContext.getString(R.string.dev_type_name_bt_light);
        }
        else
        {
            devName = mContext.getString(R.string.unknown);
        }
        return devName;
    }

    /**
     * Copies text to the system clipboard and confirms with a toast. The manager is fetched once
     * and cached; if the service is unavailable, the method returns without a toast.
     */
    public void onClickCopy(String copyStr)
    {
        //获取剪贴板管理器：
        if (mClipboardManager == null)
            mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

        if (mClipboardManager == null)
            return;

        mClipboardManager.setText(copyStr);

        ToastUtil.showToast(mContext,copyStr + " " + "已复制");
    }

    private void initRecyclerView()
    {
        RecyclerView recyclerView = findViewById(R.id.strip_pin_order_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        //ITEM
        boolean isWS2812 = mDevice.getDevice_id().contains("_STRIPE-WS2812");
        String additiveWS = "(" + mContext.getString(R.string.str_default) + ")";

        ArrayList<BaseItemBean> datas = new ArrayList<>();
        // Each Id is sent unchanged as the command's type field, so reordering or renumbering
        // these items changes what is sent.
        datas.add(BaseItemBean.builder(mContext).setId(0).setKey(mContext.getString(R.string.io_order_1) + (isWS2812 ? "" : additiveWS)).build());
        datas.add(BaseItemBean.builder(mContext).setId(1).setKey(R.string.io_order_2).build());
        datas.add(BaseItemBean.builder(mContext).setId(2).setKey(R.string.io_order_3).build());
        datas.add(BaseItemBean.builder(mContext).setId(3).setKey(R.string.io_order_4).build());
        datas.add(BaseItemBean.builder(mContext).setId(4).setKey(mContext.getString(R.string.io_order_5) + (!isWS2812 ? "" : additiveWS)).build());
        datas.add(BaseItemBean.builder(mContext).setId(5).setKey(R.string.io_order_6).build());

        recyclerView.setAdapter(new MyBaseAdapter<BaseItemBean>(R.layout.item_key_value_pin, mContext, datas, false)
        {
            @Override
            public void bindViewHolder(BaseViewHolder holder, final BaseItemBean item, final int position)
            {
                holder.setTextView(R.id.item_key, item.Key);
                holder.setClickListener(R.id.item_key_value, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Outside taps don't close the confirmation, so it ends only through its
                        // buttons.
                        new XPopup.Builder(mContext)
                                .dismissOnTouchOutside(false)
                                .asConfirm(mContext.getString(R.string.title_strip_pin_order), mContext.getString(R.string.sure_to_set) + item.Key, new OnConfirmListener()
                                {
                                    @Override
                                    public void onConfirm()
                                    {
                                        // The command is line-delimited JSON; for example, picking
                                        // the item with Id 3 sends {"cmd":35,"type":3} followed by
                                        // CRLF.
                                        StripPinSetPopupView.this.mDevice.sendCommandSingle("{\"cmd\":35,\"type\":" + item.Id + "}\r\n", 1);
                                        LogUtil.e(LogUtil.TEST,"-- 【设置针序35】:  index= " + item.Id);

                                        // Progress is shown on the parent activity rather than on
                                        // this popup, which is closed right after. On timeout a
                                        // toast asks the user to retry; dismissal needs no action.
                                        TimeOutHandler.ShowProgress(StripPinSetPopupView.this.parent, 5,1, mContext.getString(R.string.processing), new TimeOutHandler.ITimeOutHandler()
                                        {
                                            @Override
                                            public void handleTimeOut()
                                            {
                                                ToastUtil.showToast(mContext, mContext.getString(R.string.timeout) + "," + mContext.getString(R.string.tips_try_again_latter));
                                            }

                                            @Override
                                            public void handleDismiss()
                                            {
                                            }
                                        });

                                        StripPinSetPopupView.this.dismiss();
                                    }
                                }).bindLayout(R.layout.my_xpopup_confirm).show();
                    }
                });
            }
        });

        //Decoration
        MyBaseDecoration decoration = new MyBaseDecoration();
        int padding = ColorUtil.dp2px(5);
        // Dividers use the plugBgGray colour, with the same 5dp value passed for both padding
        // arguments.
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.plugBgGray), padding, padding));
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    protected int getImplLayoutId()
    {
        return R.layout.popup_strip_pin_order_set;
    }
}

/*
 * Shows a full-screen help popup for one device, with two rows: usage instructions and FAQ.
 * setDevice must be called before creation, because the title and both page URLs read the device.
 * onCreate builds the top bar and then the list. Tapping a row switches on the row's id. It
 * formats a page URL from the UI language, the device type, the device version and a 0/1 flag. It
 * then hands that URL and an index to openWebView, which starts SpeakerActivity.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Activity.SpeakerActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;

import java.util.ArrayList;

public class FAEPopupView extends FullScreenPopupView {
    private Context mContext;
    /**
     * Read for the title when the popup is created and again on every row click.
     */
    private BaseDevice mDevice;

    public void setDevice(BaseDevice device) {
        mDevice = device;
    }

    public FAEPopupView(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initTopbar(true);
        initRecyclerView();
    }

    public void initTopbar(boolean iswhiteTheme) {
        View topbar = findViewById(R.id.topbar_root);
        // A color value of 0 is fully transparent, so the popup background shows behind the bar.
        topbar.setBackgroundColor(0);

        //设置标题
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(iswhiteTheme ? Color.BLACK : Color.WHITE);
        title.setText(mDevice.getDevice_name());

        //返回按钮
        ImageView ivLeft = findViewById(R.id.topbar_left);
        ivLeft.setImageResource(iswhiteTheme ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        ivLeft.setOnClickListener(v -> {
            //关闭界面
            dismiss();
        });

        // 右侧为空，占位
        final View ivRight = findViewById(R.id.topbar_right);
        // INVISIBLE keeps the space the view takes up, unlike GONE.
        ivRight.setVisibility(INVISIBLE);
    }

    /**
     * Row ids stored in each BaseItemBean and matched in the click handler; they only have to
     * differ from each other.
     */
    private final static int SET_INSTRUCTIONS = 0x1001;
    private final static int SET_FAQ = 0x1002;

    private void initRecyclerView() {
        RecyclerView recycler = findViewById(R.id.fae_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recycler.setLayoutManager(layoutManager);
        ArrayList<BaseItemBean> datas = new ArrayList<>();

        // The row order is fixed: instructions first, then FAQ.
        datas.add(BaseItemBean.builder(mContext).setId(SET_INSTRUCTIONS).setKey(R.string.how_to_use).build());
        datas.add(BaseItemBean.builder(mContext).setId(SET_FAQ).setKey(R.string.faq).build());

        recycler.setAdapter(new MyBaseAdapter<BaseItemBean>(R.layout.item_setting_fun, mContext, datas, true) {
            @Override
            public void bindViewHolder(BaseViewHolder myViewHolder, BaseItemBean item, int pos) {
                //项目标题
                myViewHolder.setTextView(R.id.setting_title, item.Key);
                //右边的图标及文字
                myViewHolder.setVisibility(R.id.setting_state, View.GONE);
                //设置点击事件
                myViewHolder.setClickListener(R.id.setting_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast unboxes the stored id for the switch; any id other than the two
                        // constants does nothing.
                        switch ((Integer) item.Id) {
                            case SET_INSTRUCTIONS: {
                                Configuration configuration = getResources().getConfiguration();
                                // Both rows use the same template with the language code (such as
                                // "en"), device type and version. Only the last argument differs:
                                // 0 here and 1 for the FAQ.
                                String INSTRUCTIONS_URL = String.format(Constants.SPEAKER_URL[15], configuration.locale.getLanguage(), mDevice.getDeviceType(), mDevice.getDevVersion(), 0);
                                LogUtil.e(LogUtil.KEY, INSTRUCTIONS_URL);
                                // The index passed here is 7, and 8 for the FAQ; it travels as
                                // "speakerIndex".
                                openWebView(INSTRUCTIONS_URL, 7);
                            }
                            break;
                            case SET_FAQ: {
                                Configuration configuration = getResources().getConfiguration();
                                // The URL is rebuilt on each click, so a language or device change
                                // made since creation is picked up.
                                String URL_QUESTION = String.format(Constants.SPEAKER_URL[15], configuration.locale.getLanguage(), mDevice.getDeviceType(), mDevice.getDevVersion(), 1);
                                LogUtil.e(LogUtil.KEY, URL_QUESTION);
                                openWebView(URL_QUESTION, 8);
                            }
                            break;
                        }
                    }
                });
            }
        });

        MyBaseDecoration myDecoration = new MyBaseDecoration();
        int paddingdp5 = ColorUtil.dp2px(5);
        MySimpleDividerLookup dividerLookup = new MySimpleDividerLookup(1, getResources().getColor(R.color.plugBgGray), paddingdp5, paddingdp5);
        myDecoration.setDividerLookup(dividerLookup);

        recycler.addItemDecoration(myDecoration);
    }

    public void openWebView(String url, int index) {
        Intent intent = new Intent();
        // The target activity is named explicitly, so no intent resolution takes place.
        intent.setClass(mContext, SpeakerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("speakerIndex", index);
        // The arguments travel inside a nested bundle under "bundle", so the receiver must read
        // that bundle before it can get "url" and "speakerIndex".
        intent.putExtra("bundle", bundle);
        mContext.startActivity(intent);
    }

    @Override
    protected int getImplLayoutId() {
        // The layout must contain fae_list and the topbar_* views looked up above.
        return R.layout.popup_fae;
    }

}

/*
 * Shows a settings screen with a two-row list (cache cleaning and language choice) and a top bar
 * whose back arrow closes the screen. onCreate builds the list in initView, and each row's click
 * passes its adapter position to doMenuAction, which either clears caches or opens a language
 * popup. Picking a different language stores its index under the "language" preference and shows a
 * toast. After two seconds it starts SplashActivity in a fresh task and ends the current process.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.MyView.Popup.MyListCenterPopupView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MyConfigurableDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * 设置
 **/
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The position of each string here is the number stored under "language" and compared in
     * doMenuAction, so the order must stay in step with the default computed there.
     */
    private final int[] NAME = {R.string.language_english, R.string.language_simplified_chinese, R.string.language_traditional_chinese};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
    }

    private void initView() {
        initTopbar();
        int bgColor = getResources().getColor(R.color.myGrayLight);

        RecyclerView rvFun = findViewById(R.id.setting_functions);
        rvFun.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<BaseItemBean> dataFun = new ArrayList<>();
        // The ids 0 and 1 match the cases in doMenuAction only because rows are dispatched by
        // adapter position, not by id, so adding or reordering rows means changing that switch
        // too.
        dataFun.add(BaseItemBean.builder(this)
                .setId(0)
                .setKey(R.string.cache_clean)
                .build());
        dataFun.add(BaseItemBean.builder(this)
                .setId(1)
                .setKey(R.string.set_language)
                .build());
        MyBaseAdapter<BaseItemBean> adapterFun = new MyBaseAdapter<BaseItemBean>(R.layout.item_setting_fun, this, dataFun, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean bean, int pos) {
                holder.setTextView(R.id.setting_title, bean.Key);
                holder.setTextView(R.id.setting_state, bean.Value);
                holder.setClickListener(R.id.setting_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // pos is the position captured when this row was bound, and it selects the
                        // case in doMenuAction.
                        SettingActivity.this.doMenuAction(pos);
                    }
                });
            }
        };
        rvFun.setAdapter(adapterFun);
        MyBaseDecoration decoration = new MyBaseDecoration();
        // getDividers returns one DividerBean per row, in row order.
        decoration.setDividerLookup(new MyConfigurableDividerLookup(getDividers(dataFun)));
        rvFun.addItemDecoration(decoration);
    }

    /**
     * Builds one divider per row. The row at index 1 gets a 20dp-tall divider with the other two
     * values 0, and every other row gets a 1dp divider whose third value is 20dp. With the current
     * two rows, index 0 gives (1dp, gray, 20dp, 0) and index 1 gives (20dp, gray, 0, 0).
     */
    @NotNull
    private ArrayList<DividerBean> getDividers(ArrayList<BaseItemBean> dataFun) {
        ArrayList<DividerBean> dividers = new ArrayList<>();
        int bgColor = getResources().getColor(R.color.myGrayLight);
        int size = dataFun.size();
        for (int i = 0; i < size; i++) {
            if (i == 1)
                dividers.add(new DividerBean(ColorUtil.dp2px(20), bgColor, 0, 0));
            else
                dividers.add(new DividerBean(ColorUtil.dp2px(1), bgColor, ColorUtil.dp2px(20), 0));
        }
        return dividers;
    }

    /**
     * Sets the status bar to light mode, titles the top bar in black and wires the back arrow to
     * onClick. The right-hand view is made INVISIBLE rather than GONE, so it still takes up its
     * space.
     */
    private void initTopbar() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText(getString(R.string.settings));
        ImageView ivBack = findViewById(R.id.topbar_left);
        ivBack.setImageResource(R.drawable.topbar_back_black);
        ivBack.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    private void doMenuAction(int index) {
        switch (index) {
            case 0:
                // The toast is shown before MySpUtil.CleanAppCaches runs, not after it.
                Toast.makeText(this, getString(R.string.cache_cleaned), Toast.LENGTH_SHORT).show();
                MySpUtil.CleanAppCaches(this);
                break;
            case 1:
                Configuration configuration = getResources().getConfiguration();
                // This default is used when nothing is stored yet. If the locale language is "zh",
                // country "CN" gives 1 and any other country (for example "TW") gives 2, and any
                // other language gives 0. For example, en_US gives 0.
                int language = configuration.locale.getLanguage().equals("zh") ? (configuration.locale.getCountry().equals("CN") ? 1 : 2) : 0;
                // A stored "language" value takes priority over the locale-derived default.
                int languageIndex = MySpUtil.getInt(this, "language", language);

                ArrayList<BaseItemBean> languageBeans = new ArrayList<>();
                // The bound 3 matches the length of NAME, and only the entry whose index equals
                // languageIndex is marked selected.
                for (int i = 0; i < 3; i++)
                    languageBeans.add(BaseItemBean.builder(this)
                            .setId(i)
                            .setKey(NAME[i])
                            .setShowState(true)
                            .setSelected(languageIndex == i)
                            .build());
                MyListCenterPopupView listPopupView = new MyListCenterPopupView(this, getString(R.string.choose_language), languageBeans, false);
                // Touching outside the popup does not dismiss it.
                new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(listPopupView).show();
                listPopupView.setListener(new MyListCenterPopupView.SimpleListener() {
                    @Override
                    public void onItemClick(int index) {
                        // Choosing the language already in effect does nothing, so there is no
                        // restart.
                        if (languageIndex != index) {
                            MySpUtil.putInt(SettingActivity.this, "language", index);
                            ToastUtil.showLongToast(SettingActivity.this, String.format(SettingActivity.this.getString(R.string.format_app_reboot), SettingActivity.this.getString(NAME[index])));
                            // The restart is delayed 2000 ms, after the long toast naming the
                            // chosen language has been shown.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    //启动
                                    Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
                                    // NEW_TASK together with CLEAR_TASK makes SplashActivity the
                                    // root of a new task and drops this task's activities.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    SettingActivity.this.startActivity(intent);
                                    // Once the splash activity has been requested, the current
                                    // process is killed, and System.exit follows as a second way
                                    // out.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                }
                            }, 2000);
                        }
                    }
                });
                break;
        }
    }

    private void initData() {
    }

    @Override
    public void onClick(View view) {
        // Only the top-bar back arrow is handled, and finish returns to the previous screen.
        switch (view.getId()) {
            case R.id.topbar_left:
                finish();
                break;
        }
    }
}

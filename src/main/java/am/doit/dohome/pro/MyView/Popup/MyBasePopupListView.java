/*
 * Shows a popup with a one-row list built in code, a single OTP entry with a logo, and lets the
 * user tap that row to toggle its selected state. The popup inflates the layout from
 * getPopupLayoutId. onCreate then finds the RecyclerView in that layout and gives it a linear
 * layout, an inline adapter and a divider decoration. Selection changes are written only into the
 * row's bean, and nothing outside the popup is told about them.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.BasePopupView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class MyBasePopupListView extends BasePopupView {

    /**
     * Kept from the constructor because the RecyclerView setup runs later, in onCreate, and needs
     * it for the layout manager and the adapter.
     */
    private final Context mContext;

    public MyBasePopupListView(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The RecyclerView is looked up in the popup layout, so this runs from onCreate, after
        // super.onCreate.
        initRecyclerView();
    }

    private void initRecyclerView() {
        RecyclerView mRecyclerView = findViewById(R.id.rv_popup_center);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The data is fixed at the one bean built below, with Selected starting false; this popup
        // offers no way to pass other items in.
        ArrayList<BaseItemBean> mOtpBeans = new ArrayList<>();
        mOtpBeans.add(
                BaseItemBean.builder(mContext)
                        .setKey(R.string.otp_device)
                        .setLogo(R.drawable.icon_otp)
                        .setSelected(false)
                        .build()
        );
        MyBaseAdapter mBaseAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.base_item, mContext, mOtpBeans, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean itemBean, int pos) {
                holder.setImageView(R.id.base_item_logo, itemBean.Logo);
                holder.setTextView(R.id.base_item_key, itemBean.Key);
                holder.setTextView(R.id.base_item_value, itemBean.Value);
                // Each row's state image comes from the bean's own State, unlike the center list
                // popup, which uses one shared drawable for all rows.
                holder.setImageView(R.id.base_item_state, itemBean.State);

                holder.setClickListener(R.id.base_item_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flipping the bean and then the state view's selected flag keeps the two
                        // in step; for example false becomes true and the state image is shown as
                        // selected.
                        itemBean.Selected = !itemBean.Selected;
                        holder.setViewSelected(R.id.base_item_state, itemBean.Selected);
                    }
                });
            }
        };
        mRecyclerView.setAdapter(mBaseAdapter);

        // 5dp converted to pixels, passed twice to the divider lookup along with 1 and the dark
        // gray color.
        int top = ColorUtil.dp2px(5);
        MyBaseDecoration divider = new MyBaseDecoration();
        divider.setDividerLookup(new MySimpleDividerLookup(1,
                getResources().getColor(R.color.myGrayDark), top, top));
        mRecyclerView.addItemDecoration(divider);

    }

    @NotNull
    private ArrayList<DividerBean> getDividers(ArrayList<String> mItemNames) {
        ArrayList<DividerBean> dividers = new ArrayList<>();
        int color = getResources().getColor(R.color.myGrayLight);
        int size = mItemNames.size();
        for (int i = 0; i < size; i++) {
            if (i == 0 || i == 1 || i == 10 || i == 13) {
                dividers.add(
                        new DividerBean(ColorUtil.dp2px(10), color, 0, 0));
            } else if (i == 2 || i == 8 || i == 11 || i == 12) {
                dividers.add(
                        new DividerBean(ColorUtil.dp2px(5), color, 0, 0));
            } else {
                int divider = ColorUtil.dp2px(20);
                dividers.add(
                        new DividerBean(ColorUtil.dp2px(1), color, divider, divider));
            }
        }
        return dividers;
    }

    @Override
    protected int getPopupLayoutId() {
        // The center list popup uses the same layout, which is where the rv_popup_center id looked
        // up above comes from.
        return R.layout.my_popup_center_list;
    }

}

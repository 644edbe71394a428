/*
 * Shows a list of BaseItemBeans in a full-screen popup and keeps their Selected flags in step with
 * taps. The setters only store values until onCreate, which reads them to build the title, an
 * adapter over the caller's list and the divider. setTitle and setDatas also push their values
 * into the views once those exist. Each row tap goes through onItemClicked, which changes Selected
 * on the shared beans, rebinds every row and then tells the Listener.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;

import java.util.ArrayList;

/**
 * Full-screen tick list of BaseItemBeans (e.g. the devices of a group or scene). Every tap reports
 * the item's Id and new selection. The tick button reports onConfirm(v, true) and leaves closing to
 * the owner (finishPopupView); the cross reports onConfirm(v, false) and closes. Item layout ids:
 * base_item_root, base_item_logo, base_item_key, base_item_value, base_item_state.
 */
public class MyFullScreenListView extends FullScreenPopupView implements View.OnClickListener {

    private final Context mContext;
    private String mTitle;
    private TextView Title;
    /**
     * The caller's list itself; onItemClicked writes Selected into these same bean objects.
     */
    private ArrayList<BaseItemBean> mDatas;
    private boolean IsMultiSelect = false;
    private int mListItemLayout = R.layout.item_device_popup;
    /**
     * Null until the caller sets one or onCreate builds the default divider.
     */
    private MyBaseDecoration mDecoration;
    private boolean mUseDefaultDecoration = true;
    private MyBaseAdapter<BaseItemBean> mBaseAdapter;
    private Listener mListener;

    public MyFullScreenListView(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.my_popup_center_list;
    }

    /**
     * Takes effect only before the popup is first shown.
     */
    public void setListItemLayout(int layout) {
        mListItemLayout = layout;
    }

    /**
     * With no decoration given, useDefault adds the default thin divider.
     */
    public void setItemDecoration(MyBaseDecoration decoration, boolean useDefault) {
        mDecoration = decoration;
        mUseDefaultDecoration = useDefault;
    }

    public void setTitle(String title) {
        mTitle = title;
        // Before onCreate the view is still null, and onCreate applies the stored title instead.
        if (Title != null) Title.setText(mTitle);
    }

    public void setDatas(ArrayList<BaseItemBean> datas, boolean isMultiSelect) {
        mDatas = datas;
        IsMultiSelect = isMultiSelect;
        // Before onCreate there is no adapter, and onCreate builds it from the stored list; the
        // select mode applies from the next tap either way.
        if (mBaseAdapter != null) mBaseAdapter.refreshDatas(mDatas);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void finishPopupView() {
        dismiss();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        Title = findViewById(R.id.tv_popup_center_title);
        Title.setText(mTitle);
        findViewById(R.id.tv_popup_confim).setOnClickListener(this);
        findViewById(R.id.tv_popup_cancel).setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.rv_popup_center);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Each bind sets a fresh click listener that captures that row's bean, so a recycled row
        // always reports the bean it currently shows.
        mBaseAdapter = new MyBaseAdapter<BaseItemBean>(mListItemLayout, mContext, mDatas, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean itemBean, int pos) {
                holder.setImageView(R.id.base_item_logo, itemBean.Logo);
                // A device row carries its name in Text; other rows only have Key.
                holder.setTextView(R.id.base_item_key, itemBean.Text != null ? itemBean.Text : itemBean.Key);
                holder.setTextView(R.id.base_item_value, itemBean.Value);
                holder.setVisibility(R.id.base_item_state, itemBean.ShowState ? View.VISIBLE : View.GONE);
                holder.setViewSelected(R.id.base_item_state, itemBean.Selected);
                holder.setClickListener(R.id.base_item_root, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClicked(itemBean);
                    }
                });
            }
        };
        recyclerView.setAdapter(mBaseAdapter);

        // A decoration from the caller wins; with none, useDefault chooses between a 1px divider
        // inset 5dp on each side and no divider at all.
        if (mDecoration == null && mUseDefaultDecoration) {
            int space = ColorUtil.dp2px(5);
            mDecoration = new MyBaseDecoration();
            mDecoration.setDividerLookup(new MySimpleDividerLookup(1,
                    getResources().getColor(R.color.myGrayDark), space, space));
        }
        if (mDecoration != null) recyclerView.addItemDecoration(mDecoration);
    }

    private void onItemClicked(BaseItemBean itemBean) {
        if (IsMultiSelect) {
            itemBean.Selected = !itemBean.Selected;
        } else {
            // Single-select compares by identity, so only the tapped bean ends up true; tapping
            // the row that is already selected keeps it selected rather than clearing it.
            for (BaseItemBean bean : mDatas) {
                bean.Selected = (bean == itemBean);
            }
        }
        // The whole list is rebound because in single-select mode another row may have lost its
        // tick.
        mBaseAdapter.notifyDataSetChanged();
        // Reports the state after the change, e.g. false when a multi-select row has just been
        // unticked.
        if (mListener != null) mListener.onItemClick(itemBean.Id, itemBean.Selected);
    }

    @Override
    public void onClick(View view) {
        // Called first for either button, before onConfirm.
        if (mListener != null) mListener.onViewClick(view);
        switch (view.getId()) {
            case R.id.tv_popup_confim:
                // The popup stays open here; the owner decides when to call finishPopupView.
                if (mListener != null) mListener.onConfirm(view, true);
                break;
            case R.id.tv_popup_cancel:
                if (mListener != null) mListener.onConfirm(view, false);
                dismiss();
                break;
        }
    }

    public interface Listener {
        void onItemClick(Object item, boolean selected);

        void onViewClick(View v);

        void onConfirm(View v, boolean confirmed);
    }
}

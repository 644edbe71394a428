/*
 * Shows a pick list of BaseItemBeans in a centred popup whose popup and row layouts can be swapped
 * before it is shown. onCreate takes the title, buttons and list from whichever popup layout is
 * set, binds each bean into a row, adds a thin divider and appends an optional control panel
 * beside the list. A row tap goes through onItemClicked, which updates Selected on the caller's
 * beans, rebinds the rows and reports the Id. In single-select mode it then closes the popup.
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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.CenterPopupView;

import java.util.ArrayList;

/**
 * Center popup listing BaseItemBeans to pick from. A tap reports the item's Id (an int) to the
 * SimpleListener; in single-select mode it also marks that item alone and closes the popup.
 * Popup layout: RecyclerView rv_popup_center, optional title tv_popup_center_title and buttons
 * tv_popup_confim / tv_popup_cancel. Item layout: base_item_root, base_item_logo, base_item_key,
 * base_item_state.
 */
public class MyListCenterPopupView extends CenterPopupView implements View.OnClickListener {

    private final Context mContext;
    private String mTitle;
    private ArrayList<BaseItemBean> mDatas;
    private boolean IsMultiSelect;
    private boolean mHaveLogo = true;
    private int mPopupLayout = R.layout.my_popup_center_list;
    private int mListItemLayout = R.layout.base_item;
    private View mControlPanel;
    private MyBaseAdapter<BaseItemBean> mBaseAdapter;
    private SimpleListener mListener;

    public MyListCenterPopupView(@NonNull Context context, String title, ArrayList<BaseItemBean> datas, boolean isMultiSelect) {
        super(context);
        mContext = context;
        mTitle = title;
        mDatas = datas;
        IsMultiSelect = isMultiSelect;
    }

    @Override
    protected int getImplLayoutId() {
        return mPopupLayout;
    }

    /**
     * Layout setters take effect only before the popup is shown.
     */
    public void setPopupLayout(int layout) {
        mPopupLayout = layout;
    }

    public void setListItemLayout(int layout) {
        mListItemLayout = layout;
    }

    public void setHaveLogo(boolean haveLogo) {
        mHaveLogo = haveLogo;
    }

    /**
     * An extra view shown under the list, and the title to use with it.
     */
    public void setControlPanel(View panel, String title) {
        // Overwrites any title passed to the constructor; an empty one hides the title view in
        // onCreate.
        mControlPanel = panel;
        mTitle = title;
    }

    public void setListener(SimpleListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView title = findViewById(R.id.tv_popup_center_title);
        // A swapped-in popup layout may lack the title or the buttons, so each is used only if
        // found; the RecyclerView, by contrast, is used without a check.
        if (title != null) {
            title.setText(mTitle);
            // A null or empty title hides the view instead of leaving a blank line.
            title.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }
        View confirm = findViewById(R.id.tv_popup_confim);
        if (confirm != null) confirm.setOnClickListener(this);
        View cancel = findViewById(R.id.tv_popup_cancel);
        if (cancel != null) cancel.setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.rv_popup_center);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mBaseAdapter = new MyBaseAdapter<BaseItemBean>(mListItemLayout, mContext, mDatas, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean itemBean, int pos) {
                holder.setImageView(R.id.base_item_logo, itemBean.Logo);
                // The logo is shown or hidden for every row at once, and only Key is shown as
                // text.
                holder.setVisibility(R.id.base_item_logo, mHaveLogo ? View.VISIBLE : View.GONE);
                holder.setTextView(R.id.base_item_key, itemBean.Key);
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

        // The divider here is always 1px and inset 5dp on both sides; this popup takes no
        // decoration from the caller.
        int space = ColorUtil.dp2px(5);
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1,
                getResources().getColor(R.color.myGrayDark), space, space));
        recyclerView.addItemDecoration(decoration);

        // The panel is appended after the existing children of the RecyclerView's parent, so where
        // it appears depends on that parent's type in the popup layout.
        if (mControlPanel != null) {
            ((ViewGroup) recyclerView.getParent()).addView(mControlPanel);
        }
    }

    private void onItemClicked(BaseItemBean itemBean) {
        if (IsMultiSelect) {
            itemBean.Selected = !itemBean.Selected;
        } else {
            // Identity comparison leaves exactly the tapped bean selected; tapping it again keeps
            // it selected.
            for (BaseItemBean bean : mDatas) {
                bean.Selected = (bean == itemBean);
            }
        }
        mBaseAdapter.notifyDataSetChanged();
        if (mListener != null) {
            // The listener gets only the Id, as an int, and not the Selected state.
            mListener.onItemClick((int) itemBean.Id);
        }
        // Closing comes after the listener has run; a multi-select list stays open until a button
        // is pressed.
        if (!IsMultiSelect) {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons only close the popup, and confirm and cancel are not told apart.
        dismiss();
    }

    public interface SimpleListener {
        void onItemClick(int id);
    }
}

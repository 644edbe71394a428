/*
 * Shows a centered popup with a title, a list of BaseItemBean rows, and confirm and cancel
 * buttons, and reports clicks to a Listener. Items come from a constructor or from setDatas and
 * are kept in mDatas, the list the adapter is refreshed with. The title and the state drawable are
 * held in fields, so they can be set before the views exist. They are applied in onCreate or when
 * a row binds. Tapping a row first asks the listener, which can stop the selected flag from
 * flipping. Either button hands its view to the listener and then closes the popup.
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
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.CenterPopupView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class MyCenterPopupListView extends CenterPopupView implements View.OnClickListener {

    private final Context mContext;
    /**
     * Null until a list is supplied. A list passed to a constructor is held as is, so the caller
     * sees its beans' Selected flags change as rows are tapped.
     */
    private ArrayList<BaseItemBean> mDatas;
    private MyBaseAdapter<BaseItemBean> mBaseAdapter;
    private boolean IsMultiSelect = false;
    /**
     * Read each time a row binds, so every row shows the same state image, and a drawable set
     * later only reaches rows bound after that.
     */
    private Drawable mStateDrawable;
    private MyBaseDecoration mBaseDecoration;
    /**
     * Null until onCreate runs; setTitle checks for this, so it can be called before the popup is
     * shown.
     */
    private TextView Title;
    private String mTitle;
    /**
     * Optional: every use checks for null. Without a listener, rows always toggle and the buttons
     * only dismiss.
     */
    private Listener mListener = null;

    public MyCenterPopupListView(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public MyCenterPopupListView(@NonNull Context context, ArrayList<BaseItemBean> datas, Listener listener) {
        super(context);
        this.mContext = context;
        this.mDatas = datas;
        this.mListener = listener;
    }

    /**
     * A decoration passed here is used as is, in place of the default gray divider that
     * initRecyclerView would build.
     */
    public MyCenterPopupListView(@NonNull Context context, ArrayList<BaseItemBean> datas, MyBaseDecoration baseDecoration, Listener listener) {
        super(context);
        this.mContext = context;
        this.mDatas = datas;
        this.mListener = listener;
        this.mBaseDecoration = baseDecoration;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initRecyclerView();
        findViewById(R.id.tv_popup_confim).setOnClickListener(this);
        findViewById(R.id.tv_popup_cancel).setOnClickListener(this);
        Title = findViewById(R.id.tv_popup_center_title);
        // Applies a title stored through setTitle before this view existed; if no title was ever
        // set, mTitle is null and the view shows empty text.
        Title.setText(mTitle);

    }

    /**
     * Call before rows are bound, usually before showing the popup, so the drawable is used for
     * every row's state image.
     */
    public void setStateDrawable(boolean isMultiSelect, Drawable drawable) {
        this.IsMultiSelect = isMultiSelect;
        this.mStateDrawable = drawable;
    }

    public void setTitle(String title) {
        this.mTitle = title;
        if (Title != null) {
            Title.setText(mTitle);
        }
    }


    public void setDatas(ArrayList<BaseItemBean> items) {
        // Before onCreate runs this list is the one passed to the constructor, and it is cleared
        // and refilled in place, so the caller's list changes too. With the one-argument
        // constructor it is still null here, so an empty list is created first.
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
        mDatas.clear();
        mDatas.addAll(items);
        // Before onCreate the adapter is still null, and initRecyclerView hands the refilled list
        // to it later.
        if (mBaseAdapter != null) {
            mBaseAdapter.refreshDatas(mDatas);
        }
    }

    private void initRecyclerView() {
        // The list given to the constructor is kept; an empty one is created only when none was
        // given. Later items come through setDatas.
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
        RecyclerView mRecyclerView = findViewById(R.id.rv_popup_center);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts with no data and is filled by refreshDatas below and from setDatas.
        mBaseAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.base_item, mContext, null, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean itemBean, int pos) {
                holder.setImageView(R.id.base_item_logo, itemBean.Logo);
                holder.setTextView(R.id.base_item_key, itemBean.Key);
                holder.setTextView(R.id.base_item_value, itemBean.Value);
                // One shared drawable for all rows, taken from setStateDrawable, rather than the
                // bean's own State.
                holder.setImageView(R.id.base_item_state, mStateDrawable);
                holder.setClickListener(R.id.base_item_root, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // the listener may veto the selection toggle
                        boolean eventResult = true;
                        if (mListener != null) {
                            // pos is the row's position at the time it was bound.
                            eventResult = mListener.onItemClick(itemBean, pos);
                        }
                        // For example, a row with Selected false whose listener returns true
                        // becomes true and its state view is marked selected; if the listener
                        // returns false, nothing changes.
                        if (eventResult) {
                            itemBean.Selected = !itemBean.Selected;
                            holder.setViewSelected(R.id.base_item_state, itemBean.Selected);
                        }
                    }
                });
            }
        };
        mRecyclerView.setAdapter(mBaseAdapter);
        mBaseAdapter.refreshDatas(mDatas);

        int top = ColorUtil.dp2px(5);

        // Default divider: 5dp in pixels passed twice along with 1 and the dark gray color; it is
        // built only when no decoration came through the constructor.
        if (mBaseDecoration == null) {
            mBaseDecoration = new MyBaseDecoration();
            mBaseDecoration.setDividerLookup(new MySimpleDividerLookup(1,
                    getResources().getColor(R.color.myGrayDark), top, top));
        }
        mRecyclerView.addItemDecoration(mBaseDecoration);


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
    public void onClick(View view) {
        // Both buttons take the same path, and the listener tells them apart by the view id. The
        // popup dismisses even when there is no listener.
        switch (view.getId()) {
            case R.id.tv_popup_cancel:
            case R.id.tv_popup_confim:
                if (mListener != null)
                    mListener.onViewClick(view);
                dismiss();
                break;
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * onViewClick gets the confirm or cancel view; onItemClick returns true to let the tapped row
     * flip its Selected flag, or false to leave it.
     */
    public interface Listener {
        void onViewClick(View v);

        boolean onItemClick(BaseItemBean bean, int pos);
    }

    @Override
    protected int getImplLayoutId() {
        // Body layout handed to the CenterPopupView base; it must hold the RecyclerView, the title
        // and both button ids used in onCreate.
        return R.layout.my_popup_center_list;
    }

}

/*
 * Shows an attached popup menu of three entries (delayer, timer, time zone) in a one-column grid,
 * with a light-gray divider for each row. onCreate builds the item list, its adapter and the
 * divider decoration. A row tap passes the row position to doMenuAction, which shows a fixed toast
 * for positions 0 to 2.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MyConfigurableDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.AttachPopupView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class MyAttachPopupView extends AttachPopupView {
    private Context context;

    public MyAttachPopupView(@NonNull Context context) {
        super(context);

        this.context = context;

    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initView();
    }

    @Override
    protected Drawable getPopupBackground() {
        // The popup's background comes from the my_corner05_white drawable.
        return getResources().getDrawable(R.drawable.my_corner05_white);
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.rv_menu_item_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
        // Every row takes the full span count, so with one column each item fills its own row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        ArrayList<BaseItemBean> list = new ArrayList<>();
        // Ids 0 to 2 match the positions that doMenuAction switches on. It receives pos, not the
        // id, so reordering these lines changes which action each row triggers.
        list.add(BaseItemBean.builder(context).setId(0).setKey(R.string.tab_delayer).setLogo(R.drawable.icon_delayer_selected).build());
        list.add(BaseItemBean.builder(context).setId(1).setKey(R.string.tab_timer).setLogo(R.drawable.icon_timer_selected).build());
        list.add(BaseItemBean.builder(context).setId(2).setKey(R.string.tab_timezone).setLogo(R.drawable.icon_timezone_selected).build());

        recyclerView.setAdapter(new MyBaseAdapter<BaseItemBean>(R.layout.left_menu_list_item_new, context, list, false) {
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean item, int pos) {
                holder.setImageView(R.id.menu_item_left_img, item.Logo);
                holder.setTextView(R.id.menu_item_title, item.Key);
                holder.setClickListener(R.id.layout_menu_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doMenuAction(pos);
                    }
                });
            }
        });

        MyBaseDecoration decoration=new MyBaseDecoration();
        decoration.setDividerLookup(new MyConfigurableDividerLookup(getDividers(list)));
        recyclerView.addItemDecoration(decoration);
    }

    @NotNull
    private ArrayList<DividerBean> getDividers(ArrayList<BaseItemBean> list){
        ArrayList<DividerBean> dividers = new ArrayList<>();
        int color=getResources().getColor(R.color.myGrayLight);
        int count =list.size();
        for(int i=0;i<count;i++){
            dividers.add(new DividerBean(ColorUtil.dp2px(1),color,0,0));
        }
        return dividers;
    }


    /**
     * Any index other than 0, 1 or 2 does nothing.
     */
    private void doMenuAction(int index) {
        switch (index){
            case 0:
                ToastUtil.showToast(context,"去设置==》倒计时");
                break;

            case 1:
                ToastUtil.showToast(context,"去设置==》定时");
                break;

            case 2:
                ToastUtil.showToast(context,"去设置==》时区");
                break;
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_mylist;
    }
}

/*
 * Offers a fixed set of backgrounds built from paired name and icon arrays and marks one as
 * selected. The selected index is read from the "bg_index" preference at construction and written
 * back whenever a row's selection icon is tapped, after which all rows redraw so only the tapped
 * row shows as selected.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.BgBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class MyBgSetAdapter extends MyBaseAdapter<BgBean> {
    /**
     * Index of the selected row; 0 when nothing has been stored.
     */
    private int select = 0;

    public MyBgSetAdapter(Context context, int layoutId) {
        super(layoutId, context, null, false);
        select = MySpUtil.getInt(context, "bg_index", 0);
        getDefaultDatas();
    }

    private void getDefaultDatas() {
        ArrayList<BgBean> list = new ArrayList<>();
        // The icon array's length bounds the loop and the name array is read at the same index, so
        // it must be at least as long.
        int size = Constants.ResId_BgIcon.length;
        for (int i = 0; i < size; i++) {
            list.add(new BgBean(mContext.getString(Constants.ResId_BgName[i]), Constants.ResId_BgIcon[i], false));
        }
        refreshDatas(list);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, BgBean data, final int pos) {
        holder.setImageViewResource(R.id.bg_preview, data.Icon);
        holder.setTextView(R.id.bg_name, data.Name);
        ImageView sel = (ImageView) holder.getView(R.id.bg_sel_state);
        if (select == pos) {
            sel.setSelected(true);
        } else {
            sel.setSelected(false);
        }

        sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select = pos;
                notifyDataSetChanged();
                MySpUtil.putInt(mContext, "bg_index", select);
            }
        });
    }
}

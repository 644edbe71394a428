/*
 * Backs a reorderable tab list in which one "More" entry must stay at index MoreIndex. onItemMove,
 * the IOperationData drag callback, moves the dragged tab and then swaps a neighbour so the entry
 * at MoreIndex stays put. IsMoved records that any move happened. bindViewHolder marks the More
 * tab and blocks its long press.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.TabBean;
import am.doit.dohome.pro.Interface.IOperationData;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class DragAdapter extends MyBaseAdapter<TabBean> implements IOperationData {

    /**
     * Index of the More tab; the swaps in onItemMove assume the More tab sits here before each
     * move.
     */
    public int MoreIndex = 4;
    private boolean IsMoved = false;

    public DragAdapter(int ItemLayoutID, Context mContext, List<TabBean> mDatas) {
        super(ItemLayoutID, mContext, mDatas, false);
    }

    public boolean isMoved() {
        return IsMoved;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        LogUtil.e("startMove", " from:"+fromPosition+", to:"+toPosition);

        LogUtil.e("startMove", " before: " + mDatas.get(fromPosition).Name + "---->" + mDatas.get(toPosition).Name);

        // The dragged item moves to the target first, then a second swap puts an item back
        // across the MoreIndex border.
        mDatas.add(toPosition, mDatas.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);

        // Example with MoreIndex 4 and [A0,A1,A2,A3,M,B5,B6]: moving 6 to 2 gives
        // [A0,A1,B6,A2,A3,M,B5], then swapping 5 and 4 gives [A0,A1,B6,A2,M,A3,B5], so M is back
        // at 4 and A3 crosses to the other side.
        if (fromPosition > MoreIndex && toPosition <= MoreIndex){

            Collections.swap(mDatas, MoreIndex + 1, MoreIndex);
            notifyItemMoved(MoreIndex + 1, MoreIndex);

        }

        // Mirror case: moving 1 to 5 gives [A0,A2,A3,M,B5,A1,B6], and swapping 3 and 4 puts M back
        // at 4.
        if (fromPosition < MoreIndex && toPosition >= MoreIndex){

            Collections.swap(mDatas, MoreIndex - 1, MoreIndex);
            notifyItemMoved(MoreIndex - 1, MoreIndex);

        }

        // Set on any move and not cleared in this class, so isMoved reports whether the order
        // changed since construction.
        IsMoved = true;

        LogUtil.e("startMove", " after: " + mDatas.get(fromPosition).Name + "---->" + mDatas.get(toPosition).Name);

    }

    @Override
    public void onItemDissmiss(int position) {

    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, TabBean obj, final int pos) {
        holder.setTextView( R.id.tv_tab_name , obj.Name);
        holder.setImageViewBgResource(R.id.iv_tab_icon, obj.Icon);

        // The More tab is found by its localized name, not by its index.
        if (obj.Name.equals(mContext.getString(R.string.more))){

            holder.setItemBackgroundColor(Color.LTGRAY);
            holder.setVisibility(R.id.iv_tab_editable, View.GONE);

        }

        holder.setLongClickListener(R.id.layout_tab_drag_Item, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the row bound at MoreIndex is consumed with a toast; other rows
                // return false, leaving the press unconsumed.
                if (MoreIndex == pos){
                    ToastUtil.showToast(mContext, "注意：More 移动无效");
                    return true;
                }
                return false;
            }
        });

    }

}

package am.doit.dohome.pro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list with one item layout. The list is held by reference, so changes
 * made to it by the caller show up after notifyDataSetChanged or refreshDatas.
 * With itemRefresh set, notifyItemChanged(pos, payload) goes to doItemRefresh instead of a full
 * bindViewHolder.
 */
public abstract class MyBaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    protected Context mContext;
    protected List<T> mDatas;
    protected int LayoutID;
    private boolean mItemRefresh;

    public MyBaseAdapter(@LayoutRes int layoutId, Context context, List<T> datas, boolean itemRefresh) {
        LayoutID = layoutId;
        mContext = context;
        mDatas = datas;
        mItemRefresh = itemRefresh;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(LayoutID, parent, false);
        return new BaseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        bindViewHolder(holder, mDatas.get(position), position);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload, or itemRefresh turned off, falls back to a full bind.
        if (payloads.isEmpty() || !mItemRefresh) {
            onBindViewHolder(holder, position);
        } else {
            doItemRefresh(holder, mDatas.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mDatas == null ? 0 : mDatas.size();
    }

    public abstract void bindViewHolder(BaseViewHolder holder, T item, int position);

    /**
     * 局部刷新，子类按需要重写
     */
    public void doItemRefresh(BaseViewHolder holder, T item, int position) {
    }

    public void refreshDatas(List<T> datas) {
        // Replaces the reference. Later changes to the earlier list no longer reach the adapter.
        mDatas = datas;
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return mDatas;
    }

    /**
     * position must lie within getItemCount.
     */
    public T getItemData(int position) {
        return mDatas.get(position);
    }
}

package am.doit.dohome.pro.MyView.ViewExpand;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;

/**
 * Looks the child views of a custom view's inflated layout up by id once and keeps them; the
 * same helpers as Adapter.BaseViewHolder, without a RecyclerView.
 */
public class ViewHolder {

    private View rootView;
    private SparseArray<View> mViews = new SparseArray<>();

    public ViewHolder(View rootView) {
        this.rootView = rootView;
    }

    public <T extends View> T getView(@IdRes int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = rootView.findViewById(id);
            mViews.put(id, view);
        }
        return (T) view;
    }

    public void setTextView(@IdRes int id, String text) {
        TextView tv = getView(id);
        tv.setText(text);
    }

    public void setTextViewColor(@IdRes int id, int color) {
        TextView tv = getView(id);
        tv.setTextColor(color);
    }

    public void setImageView(@IdRes int id, Drawable drawable) {
        ImageView iv = getView(id);
        iv.setImageDrawable(drawable);
    }

    public void setViewBackgroundResource(@IdRes int id, int resId) {
        getView(id).setBackgroundResource(resId);
    }
}

/*
 * Wraps one list row and hands out its child views by id, finding each view once and reusing it on
 * later binds; the setters are shortcuts that fetch a child through getView and change one
 * property.
 */
package am.doit.dohome.pro.Adapter;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item view holder that looks child views up by id once and keeps them.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Cache of child views keyed by view id; a holder is reused for many rows, so each lookup
     * happens once per holder.
     */
    private SparseArray<View> mViews = new SparseArray<>();

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public <T extends View> T getView(@IdRes int id) {
        // A null entry, from an id missing in the layout, is looked up again on each call.
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        // Unchecked cast: the caller's declared type must match the real view, or a
        // ClassCastException is thrown where the result is assigned.
        return (T) view;
    }

    public void setTextView(@IdRes int id, String text) {
        TextView tv = getView(id);
        tv.setText(text);
    }

    /**
     * An int here is read as a string resource id, not as a number to display; pass String.valueOf
     * for numbers.
     */
    public void setTextView(@IdRes int id, int resId) {
        TextView tv = getView(id);
        tv.setText(resId);
    }

    public void setTextViewColor(@IdRes int id, int color) {
        TextView tv = getView(id);
        tv.setTextColor(color);
    }

    public void setImageView(@IdRes int id, Drawable drawable) {
        ImageView iv = getView(id);
        iv.setImageDrawable(drawable);
    }

    public void setImageViewResource(@IdRes int id, int resId) {
        ImageView iv = getView(id);
        iv.setImageResource(resId);
    }

    public void setImageViewBgResource(@IdRes int id, int resId) {
        ImageView iv = getView(id);
        iv.setBackgroundResource(resId);
    }

    public void setViewBackground(@IdRes int id, Drawable drawable) {
        getView(id).setBackground(drawable);
    }

    public void setViewBackgroundResource(@IdRes int id, int resId) {
        getView(id).setBackgroundResource(resId);
    }

    public void setViewBackgroundColor(@IdRes int id, int color) {
        getView(id).setBackgroundColor(color);
    }

    public void setItemBackgroundColor(int color) {
        itemView.setBackgroundColor(color);
    }

    public void setVisibility(@IdRes int id, int visibility) {
        getView(id).setVisibility(visibility);
    }

    public void setViewAlpha(@IdRes int id, float alpha) {
        getView(id).setAlpha(alpha);
    }

    public void setViewSelected(@IdRes int id, boolean selected) {
        getView(id).setSelected(selected);
    }

    public boolean isViewSelected(@IdRes int id) {
        return getView(id).isSelected();
    }

    /**
     * 开关按钮状态，开为选中
     */
    public void setPowerState(@IdRes int id, boolean isOn) {
        // On maps to the selected state, so a selector drawable on the view can show on and off.
        setViewSelected(id, isOn);
    }

    public void setClickListener(@IdRes int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    public void setLongClickListener(@IdRes int id, View.OnLongClickListener listener) {
        getView(id).setOnLongClickListener(listener);
    }

    /**
     * Listens on the whole row, unlike setClickListener, which targets one child.
     */
    public void setItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}

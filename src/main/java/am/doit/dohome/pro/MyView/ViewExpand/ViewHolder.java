package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.Adapter.BaseViewHolder;

import android.view.View;

/**
 * Looks the child views of a custom view's inflated layout up by id once and keeps them; the
 * same helpers as Adapter.BaseViewHolder, outside a RecyclerView.
 */
public class ViewHolder extends BaseViewHolder {

    /**
     * rootView is the inflated layout root whose children the inherited helpers look up.
     */
    public ViewHolder(View rootView) {
        super(rootView);
    }
}

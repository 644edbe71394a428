package am.doit.dohome.pro.MyView.RecyclerView;

import am.doit.dohome.pro.Bean.DividerBean;

import java.util.ArrayList;

/**
 * One divider per row, taken from the list by position; rows past the end of the list get none.
 */
public class MyConfigurableDividerLookup implements MyBaseDecoration.DividerLookup {

    private ArrayList<DividerBean> mDividers;

    public MyConfigurableDividerLookup(ArrayList<DividerBean> dividers) {
        mDividers = dividers;
    }

    @Override
    public DividerBean getDivider(int position) {
        // Positions at or past the list size get null, meaning no divider and no reserved space.
        return position < mDividers.size() ? mDividers.get(position) : null;
    }
}

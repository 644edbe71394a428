// Stand-in for the AndroidSwipeLayout library (com.daimajia.swipe): a small working replacement written from this app's calls.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** List adapter for swipe rows: a new row comes from generateView, every row is then filled by fillValues. */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    /** Id of the SwipeLayout inside the row at this position. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        // Open rows are not tracked here, unlike the library's adapter.
        fillValues(position, v);
        return v;
    }
}

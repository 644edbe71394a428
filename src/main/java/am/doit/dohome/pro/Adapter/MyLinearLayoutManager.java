package am.doit.dohome.pro.Adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical list layout manager used by the app's lists.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        // LinearLayoutManager(Context) lays items out vertically, top to bottom.
        super(context);
    }
}

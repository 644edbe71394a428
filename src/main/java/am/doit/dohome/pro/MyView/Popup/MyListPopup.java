/*
 * Shows a caller-supplied list adapter in a popup attached to another view, built on XPopup's
 * AttachPopupView. When the popup is created, onCreate binds the adapter to the layout's
 * RecyclerView and picks a divider decoration, and getPopupBackground picks the background. Both
 * choices fall back to built-in defaults unless a PopupSetListener is given and returns a non-null
 * value. The adapter and listener are only read at creation, so they must be passed in through the
 * constructors beforehand.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MyConfigurableDividerLookup;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.AttachPopupView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class MyListPopup <T> extends AttachPopupView {
    private Context context;
    private PopupSetListener mListener = null;
    private MyBaseAdapter<T> adapter;
    /**
     * Divider settings returned by the listener; set only in onCreate, and stays null when there
     * is no listener or it returns none.
     */
    private ArrayList<DividerBean> dividers = null;


    public MyListPopup(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public MyListPopup(@NonNull Context context, MyBaseAdapter<T> adapter) {
        this(context);
        this.adapter = adapter;
    }

    public MyListPopup(@NonNull Context context, MyBaseAdapter<T> adapter, PopupSetListener mListener) {
        this(context, adapter);
        this.mListener = mListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        RecyclerView recyclerView = findViewById(R.id.rv_menu_item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Three cases: no listener, or a listener that returns null dividers, both get the default
        // decoration; a non-null list gets a configurable lookup built from it.
        if(mListener == null)
            recyclerView.addItemDecoration(getDefaultDecoration());
        else {
            dividers = mListener.setDividers();
            if (dividers != null) {
                MyBaseDecoration decoration = new MyBaseDecoration();
                decoration.setDividerLookup(new MyConfigurableDividerLookup(dividers));
                recyclerView.addItemDecoration(decoration);
            } else
                recyclerView.addItemDecoration(getDefaultDecoration());
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_mylist;
    }

    @NotNull
    private MyBaseDecoration getDefaultDecoration() {
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1,
                getResources().getColor(R.color.myGrayDark),
                0, 0));

        return decoration;
    }

    @Override
    protected Drawable getPopupBackground() {
        // The default drawable is loaded first so that it is returned when there is no listener,
        // and it is loaded again if the listener supplies null.
        Drawable bgDrawable = context.getResources().getDrawable(R.drawable.my_corner05_white);

        if (mListener != null) {
            bgDrawable = mListener.setBgDrawable();
            if (bgDrawable == null) {
                bgDrawable = context.getResources().getDrawable(R.drawable.my_corner05_white);
            }
        }

        return bgDrawable;
    }
}

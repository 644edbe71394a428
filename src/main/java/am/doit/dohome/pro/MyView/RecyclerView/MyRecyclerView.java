/*
 * Builds a RecyclerView for a list of devices when constructed and exposes it through mRootView.
 * initView picks a two-span grid or a MyLinearLayoutManager from isGrid, then attaches a
 * MyBaseAdapter over the device list using the given item layout.
 */
package am.doit.dohome.pro.MyView.RecyclerView;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Device.BaseDevice;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyRecyclerView {
    public View mRootView;
    private int mLayout;
    private List<BaseDevice> mDevices;
    private Context mContent;
    private MyLishener mLishener;
    private boolean isGrid;

    public MyRecyclerView(Context context,int layout, List<BaseDevice> devices,boolean isGrid, MyLishener lishener) {
        mLayout = layout;
        mContent = context;
        this.isGrid = isGrid;
        mDevices = devices;
        mLishener = lishener;
        // initView reads the fields assigned above, so it must run last; calling it earlier would
        // see a null context and list.
        mRootView = initView();
    }

    public View initView() {
        RecyclerView recyclerView = new RecyclerView(mContent);
        // isGrid true gives two columns; false gives a single-column list.
        recyclerView.setLayoutManager(isGrid?new GridLayoutManager(mContent,2):new MyLinearLayoutManager(mContent));
        MyBaseAdapter<BaseDevice> adapter = new MyBaseAdapter<BaseDevice>(mLayout,mContent,mDevices,false){
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseDevice device,int position) {

            }

        };
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    public interface MyLishener {
        void nextPage(int position);
    }

}

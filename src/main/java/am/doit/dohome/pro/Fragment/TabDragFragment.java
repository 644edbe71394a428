/*
 * Shows the device screen's tabs in a RecyclerView whose rows can be dragged into a new order.
 * DragAdapter holds the list from DeviceControlActivity.getTabList(), and IHCallback links drag
 * gestures to that adapter through an ItemTouchHelper. When the adapter reports a move,
 * saveTabOrder pins the "MoreFragment" tab at position 4. It then stores each tab's Tag under keys
 * index_0, index_1 and so on, keyed by device id. It returns true when a move was reported and
 * false otherwise.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Adapter.DragAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Bean.TabBean;
import am.doit.dohome.pro.Interface.IHCallback;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 此界面采用RecyclerView 实现可拖拽更改布局位置
 */
public class TabDragFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private RecyclerView mRecyclerView;
    private DeviceControlActivity mActivity;
    private DragAdapter mDragAdapter;
    private ItemTouchHelper                 itemTouchHelper;
    private ItemTouchHelper.Callback        ihCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root is not given layout params from the
        // container.
        rootView               = inflater.inflate(R.layout.tab_drag_fragment,null);
        mRecyclerView          = (RecyclerView)rootView.findViewById(R.id.rv_tab_list);

        // initData needs mRecyclerView already found and the fragment attached to a
        // DeviceControlActivity.
        initData();
        return rootView;
    }

    public void initData() {
        // The host must be a DeviceControlActivity here, and saving casts it again to
        // Ui4_DeviceControlActivity.
        mActivity = (DeviceControlActivity) getActivity();
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        mDragAdapter = new DragAdapter(R.layout.tab_drag_item_new,mActivity,mActivity.getTabList());
        mRecyclerView.setAdapter(mDragAdapter);
        ihCallback = new IHCallback(mDragAdapter);
        itemTouchHelper = new ItemTouchHelper(ihCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public boolean saveTabOrder(){
        //退出更多界面的时候，保存所有tab的新顺序
        if (mDragAdapter.isMoved()){
            // The remove and add below act on the list returned by getDatas.
            List<TabBean> allList = mDragAdapter.getDatas();
            TabBean tabBean = null;
            int ii =0;
            for ( ii = 0 ;ii < allList.size();ii++){
                if (allList.get(ii).Tag.equals("MoreFragment")) {
                    tabBean = allList.get(ii);
                    break;
                }
            }
            // When no "MoreFragment" tag is found, the entry at index 0 is moved to index 4.
            if (ii >= allList.size()) { //未找到时按第一个位置处理
                ii = 0;
                tabBean = allList.get(ii);
            }
            // Example: with six tabs and "MoreFragment" at index 1, it is removed, entries 2 to 4
            // shift down, and it is reinserted at 4. add(4, …) needs at least four entries left
            // after the removal.
            if (ii != 4){ //把"更多"固定在底部第五个位置
                allList.remove(ii);
                allList.add(4,tabBean);
            }
            // The TreeMap sorts keys as strings, so "index_10" comes before "index_2"; the tab
            // position is carried by the key's number, not by entry order.
            Map<String,String> map = new TreeMap<String, String>(new Comparator<String>() {
                public int compare(String obj1, String obj2) {
                    return obj1.compareTo(obj2);
                }
            });
            for (int i = 0 ; i < allList.size() ; i++) {
                map.put("index_"+ i ,allList.get(i).Tag);
                LogUtil.e("startMove"," SaveTabs :"+i +"," + allList.get(i).Tag);
            }
            Ui4_DeviceControlActivity activity =(Ui4_DeviceControlActivity)getActivity();
            // With no host activity it still returns true, but nothing is stored.
            if (activity==null) {
                return true;
            }
            // The order is stored per device, under that device's id.
            MySpUtil.SaveTabsOrder(activity, activity.getDevice().getDevice_id(), map);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {

    }
}

/*
 * Lists the hosts of the hosting WakeOnActivity in a vertical RecyclerView. The list and the item
 * callbacks both come from that activity, and RefreshDatas redraws the rows after the activity
 * changes the list.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.WakeOnActivity;
import am.doit.dohome.pro.Adapter.HostAdapter;
import am.doit.dohome.pro.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyHostFragment extends Fragment {

    private WakeOnActivity parent;
    private View rootView;
    private HostAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_host, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a WakeOnActivity; it supplies the host list and is also passed to the
        // adapter.
        parent = (WakeOnActivity) getActivity();

        initView();
    }

    private void initView() {
        RecyclerView mRecyclerView = rootView.findViewById(R.id.my_hosts_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(parent));
        // The adapter shows the list returned by getHostList; RefreshDatas must be called after
        // that list changes.
        mAdapter = new HostAdapter(parent, R.layout.item_my_host, parent.getHostList(), parent);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Valid only after onActivityCreated has built the adapter.
     */
    public void RefreshDatas() {
        mAdapter.notifyDataSetChanged();
    }
}

/*
 * Lists the host's tabs after the first four, plus a fixed "change order" entry at the end, in a
 * ListView. A tapped row's position plus 4 is passed to the host's goToNextPage, so each row maps
 * back to its index in the host's tab list.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.DeviceControlActivity;
import am.doit.dohome.pro.Adapter.MoreFragmentAdapter;
import am.doit.dohome.pro.Bean.TabBean;
import am.doit.dohome.pro.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private View rootView;
    private ListView list;
    private DeviceControlActivity   mActivity;
    private MoreFragmentAdapter     mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.tab_more_fragment, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The host must be a DeviceControlActivity or this cast throws.
        mActivity = (DeviceControlActivity)getActivity();

        List<TabBean> tabList = mActivity.getTabList();
        ArrayList<TabBean> tlist = new ArrayList<>();

        // The first four tabs are skipped; with 6 tabs the list shows tabs 4 and 5.
        for (int i=4;i<tabList.size();i++)
            tlist.add(tabList.get(i));

        // Always added last, so with 6 tabs this entry is row 2 and a click on it sends page 6,
        // one past the last tab index.
        tlist.add(new TabBean(10, getString(R.string.change_order), R.drawable.sync, R.drawable.sync, "TabDragFragmen"));

        list         = (ListView)rootView.findViewById(R.id.more_fragment_list);
        mAdapter     = new MoreFragmentAdapter(getContext(), tlist);
        list.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
    }

    /**
     * Adds back the 4 skipped tabs: row 0 becomes page 4.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ((DeviceControlActivity)getActivity()).goToNextPage(position + 4, true);
    }
}

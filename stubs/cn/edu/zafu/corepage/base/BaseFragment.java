// Stand-in for the CorePage library (cn.edu.zafu.corepage): a small working replacement written from this app's calls.
package cn.edu.zafu.corepage.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.edu.zafu.corepage.core.CoreAnim;
import cn.edu.zafu.corepage.core.CoreConfig;

/** A page: a fragment that can open other pages of its BaseActivity by name. */
public class BaseFragment extends Fragment {
    /** Opens the named page in this fragment's activity; see BaseActivity.openPage. */
    public <T extends BaseFragment> T openPage(String pageName, Bundle bundle, CoreAnim coreAnim, boolean addToBackStack) {
        return ((BaseActivity) requireActivity()).openPage(pageName, bundle, coreAnim, addToBackStack);
    }

    /** A new instance of the named page, not shown anywhere (for example to put in a pager). */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T gotoPage(String pageName, Bundle bundle, CoreAnim coreAnim) {
        return (T) CoreConfig.newPage(pageName, bundle);
    }
}

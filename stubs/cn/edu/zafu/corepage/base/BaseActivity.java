// Stand-in for the CorePage library (cn.edu.zafu.corepage): a small working replacement written from this app's calls.
package cn.edu.zafu.corepage.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import cn.edu.zafu.corepage.R;
import cn.edu.zafu.corepage.core.CoreAnim;
import cn.edu.zafu.corepage.core.CoreConfig;

/**
 * Activity that shows pages (fragments named in the page list) in R.id.fragment_container of
 * R.layout.activity_base. One page is visible at a time; the others stay added but hidden.
 */
public class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    /** Opens the page without adding the step to the back stack. */
    public <T extends BaseFragment> T openPage(String pageName, Bundle bundle, CoreAnim coreAnim) {
        return openPage(pageName, bundle, coreAnim, false);
    }

    /**
     * Shows the named page: the page already added under that name, or a new one. The page shown
     * before is hidden; with addToBackStack, Back undoes the step and shows it again. A bundle
     * becomes (or is added to) the page's arguments.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T openPage(String pageName, Bundle bundle, CoreAnim coreAnim, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        BaseFragment page = (BaseFragment) manager.findFragmentByTag(pageName);
        if (page == null) {
            page = CoreConfig.newPage(pageName, bundle);
        } else if (bundle != null) {
            if (page.getArguments() != null) {
                page.getArguments().putAll(bundle);
            } else {
                page.setArguments(bundle);
            }
        }
        // coreAnim is ignored in this stub, so pages switch without the transition CorePage plays.
        FragmentTransaction transaction = manager.beginTransaction();
        BaseFragment active = getActiveFragment();
        if (active != null && active != page) {
            transaction.hide(active);
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            transaction.add(R.id.fragment_container, page, pageName);
        }
        if (addToBackStack) {
            transaction.addToBackStack(pageName);
        }
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
        return (T) page;
    }

    /** The page now visible in the container, or null. */
    public BaseFragment getActiveFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && fragment.getId() == R.id.fragment_container
                    && fragment.isAdded() && !fragment.isHidden()) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }

    /** True when the visible page is the named one. */
    public boolean isFragmentTop(String pageName) {
        BaseFragment active = getActiveFragment();
        return active != null && pageName.equals(active.getTag());
    }
}

package am.doit.dohome.pro.Component;

import com.google.android.material.tabs.TabLayout;

/**
 * TabLayout listener for callers that only care about the newly selected tab.
 */
public abstract class MySimpleTabLayoutSelectedListener implements TabLayout.OnTabSelectedListener {

    /**
     * Unselect and reselect are ignored, leaving subclasses only onTabSelected to implement.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}

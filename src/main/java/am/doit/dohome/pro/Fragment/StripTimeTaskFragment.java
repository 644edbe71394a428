/*
 * Hosts two child pages, a timer and a countdown (StripTimerFragment and StripDelayerFragment), in
 * a NoScrollViewPager linked to a fixed-mode TabLayout. parent, set in initData, supplies the
 * color context used in initTabAndPager, so it must be set before initView runs. The adapter reads
 * the title list and the page list by the same position, so both lists are built in the same
 * order. onDestroyView empties both lists.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class StripTimeTaskFragment extends BaseFragmentNew {
    private StripControlActivity parent;
    /***
     * TabLayout
     ***/
    private TabLayout mTabLayout;
    private List<String> mTabTitles;
    private ArrayList<Fragment> mPageFrags;
    private StripTimerFragment mTimerFrag;
    private StripDelayerFragment mDelayerFrag;
    /***
     * ViewPager
     ***/
    private NoScrollViewPager mViewPager;

    @Override
    protected int setContentView() {
        return R.layout.fragment_timer_task;
    }

    @Override
    protected void HandleFragmentVisible(boolean bIsFragmentVisible) {
        // Once detached from its activity there is no context for the toast, so nothing is logged;
        // the toast itself shows only in debug builds.
        if (getActivity() == null) return;
        LogUtil.e(LogUtil.F, "=== TimeTaskFrag==> " + (bIsFragmentVisible ? "显示" : "隐藏"));
        if (Globals.DEBUG)
            ToastUtil.showToast(mContext, "TimeTaskFrag==> " + (bIsFragmentVisible ? "显示" : "隐藏"));
    }

    @Override
    protected void initData() {
        parent = (StripControlActivity) mActivity;

    }

    @Override
    protected void initView() {
        initTabAndPager();
    }
    private void initTabAndPager() {
        mTabLayout = (TabLayout) mRootView.findViewById(R.id.tab_layout_timer_task);
        mViewPager = (NoScrollViewPager) mRootView.findViewById(R.id.view_pager_timer_task);

        //设置TabLayout的模式
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabTextColors(ContextCompat.getColor(parent, R.color.myGrayDark), ContextCompat.getColor(parent, R.color.White));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(parent, R.color.myGrayLight));//切换标签的颜色


        mTabTitles = new ArrayList<>();
        // Titles at index 0 (timer) and 1 (countdown) must match the order in which pages are
        // added to mPageFrags below, because getItem and getPageTitle share the position.
        mTabTitles.add("定时");
        mTabTitles.add("倒计时");

        mPageFrags = new ArrayList<>();
        mTimerFrag = new StripTimerFragment();
        mDelayerFrag = new StripDelayerFragment();
        mPageFrags.add(mTimerFrag);
        mPageFrags.add(mDelayerFrag);

        //创建ViewPager适配器
        mViewPager.setAdapter(new ContentPagerAdapter(getChildFragmentManager()));

        //为TabLayout添加tab 名称
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onDestroyView() {
        // After this the adapter's lists are null, so the pager must not request pages again until
        // initTabAndPager rebuilds them.
        super.onDestroyView();
        if (mTabTitles != null) {
            mTabTitles.clear();
            mTabTitles = null;
        }
        if (mPageFrags != null) {
            mPageFrags.clear();
            mPageFrags = null;
        }
        if (mDelayerFrag != null) {
            // The countdown page's onDestroyView is invoked directly here; the timer page gets no
            // such call.
            mDelayerFrag.onDestroyView();
        }
    }

    //PagerAdapter 得继承FragmentPagerAdapter
    class ContentPagerAdapter extends FragmentPagerAdapter {
        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the timer page and 1 the countdown page; the same instances are
            // returned on every call.
            return mPageFrags.get(position);
        }
        @Override
        public int getCount() {
            return mPageFrags.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position);// getPageTitle 重写Tab标题
        }
    }
}

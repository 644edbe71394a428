/*
 * Hosts two pages, music and microphone, in a pager under tabs, and remembers the chosen tab in
 * the "Strip" preferences. When the fragment is shown, only the active page resumes its work:
 * music playback or mic detection. When it is hidden, both are paused. Each tab selection is
 * saved, so initTabAndPager reopens the same tab. The adapter serves the pages from mPageFrags and
 * the titles from mTabTitles, and both lists are released in onDestroyView.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class StripMediaFragment_old extends BaseFragmentNew implements TabLayout.OnTabSelectedListener {

    private TabLayout mTabLayout;
    private NoScrollViewPager mViewPager;
    private StripControlActivity parent;
    private List<String> mTabTitles;
    private ArrayList<Fragment> mPageFrags;
    private StripMusicFragment mMusicFrag;
    private StripMicFragment mMicFrag;
    /**
     * Active tab index: 0 is music and 1 is microphone; it is restored from and saved to
     * preferences.
     */
    private int mCurItemIndex = 0;


    @Override
    protected void HandleFragmentVisible(boolean isVisible) {

        // 未关联 Activity 时不处理
        if (getActivity() == null) { return ; }

        LogUtil.e(LogUtil.F, "=== MediaFrag==> " + (isVisible?"显示":"隐藏"));
        if (Globals.DEBUG) {
            ToastUtil.showToast(mContext, "MediaFrag==> " + (isVisible?"显示":"隐藏"));
        }
        if (isVisible) {

            // Only the active page resumes; index 1 resumes mic detection with the argument true.
            if (mCurItemIndex == 0) {  mMusicFrag.ResumeMusicPlay();}
            else if (mCurItemIndex == 1) { mMicFrag.ResumeMicDetection(true); }
        }

        else {
            // Both are paused regardless of the active tab, so neither keeps running while hidden.
            mMusicFrag.PauseMusicPlay();
            mMicFrag.PauseMicDetection();
        }

    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_strip_media;
    }

    @Override
    protected void initView() {
        initTabAndPager();
    }

    private void initTabAndPager() {
        // The host must be a StripControlActivity for this cast.
        parent = (StripControlActivity) mActivity;

        mTabLayout = (TabLayout) mRootView.findViewById(R.id.tab_layout_strip_media);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Unselected tabs are dark gray and the selected tab is white.
        mTabLayout.setTabTextColors(ContextCompat.getColor(parent, R.color.myGrayDark), ContextCompat.getColor(parent, R.color.White));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(parent, R.color.myGrayLight));

        /* 读取 存储的 选中Tab位置， 默认显示第一个 */
        mCurItemIndex = MySpUtil.getInt(parent, "Strip", "key_strip_media_tab_index", 0);

        mTabTitles = new ArrayList<>();
        mTabTitles.add("音乐");
        mTabTitles.add("麦克风");

        mPageFrags = new ArrayList<>();
        // The order in which pages are added to mPageFrags sets their positions and must match the
        // order of mTabTitles.
        mMusicFrag = (StripMusicFragment) gotoPage("Music", null, null);
        mPageFrags.add(mMusicFrag);
        mMicFrag   = (StripMicFragment)   gotoPage("Mic",   null, null);
        mPageFrags.add(mMicFrag);

        mViewPager.setAdapter(new ContentPagerAdapter(getChildFragmentManager()));
        // The tabs are built from the adapter's page titles.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(this);
        mViewPager.setCurrentItem(mCurItemIndex);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions equal pager positions, so this index is restored later with
        // setCurrentItem.
        mCurItemIndex = tab.getPosition();
        // 存储 选中Tab位置
        MySpUtil.putInt(parent, "Strip", "key_strip_media_tab_index", mCurItemIndex);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Returns the prebuilt instances from mPageFrags by position instead of creating new ones.
     */
    class ContentPagerAdapter extends FragmentPagerAdapter {

        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return mPageFrags.get(position);
        }
        @Override
        public int getCount() {
            return mPageFrags.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lists are dropped together with the view; initView rebuilds them.
        if (mTabTitles != null) {mTabTitles.clear(); mTabTitles = null;}
        if (mPageFrags != null) {mPageFrags.clear(); mPageFrags = null;}

    }


}

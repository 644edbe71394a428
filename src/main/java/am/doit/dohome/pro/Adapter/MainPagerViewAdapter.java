/*
 * Pager adapter whose pages can be swapped: changed positions are destroyed and rebuilt, and
 * fragments dropped from the list are removed from the fragment manager instead of only detached.
 */
package am.doit.dohome.pro.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are the fragments of the given list, held by reference. When the caller refills the list
 * with new fragments, notifyDataSetChanged shows them: each page is looked up again and keyed by
 * its fragment instance rather than its position.
 */
public class MainPagerViewAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;
    private final FragmentManager mFragmentManager;
    private final List<Fragment> mRemovedFragments = new ArrayList<>();

    public MainPagerViewAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragmentManager = fm;
        mFragments = fragments;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The base class only detaches the fragment; ones no longer in the list are queued for
        // removal.
        super.destroyItem(container, position, object);
        if (!mFragments.contains(object)) {
            mRemovedFragments.add((Fragment) object);
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        if (!mRemovedFragments.isEmpty()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            for (Fragment fragment : mRemovedFragments) {
                transaction.remove(fragment);
            }
            mRemovedFragments.clear();
            // Runs after the base commit and removes the queued fragments at once, even if state
            // was already saved.
            transaction.commitNowAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public long getItemId(int position) {
        // The base adapter tags fragments with this id, so a new instance at the same position
        // gets a new tag and is not confused with the old one.
        return System.identityHashCode(mFragments.get(position));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page counts as changed on notifyDataSetChanged.
        return POSITION_NONE;
    }
}

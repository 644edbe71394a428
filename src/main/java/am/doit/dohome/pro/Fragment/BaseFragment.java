/*
 * Base for fragments that react to their own visibility: a change in the pager visibility hint and
 * a show/hide through a transaction are both passed to the subclass's HandleFragmentVisible, with
 * hidden inverted to visible. Either callback is ignored while no activity is attached. onAttach
 * stores the host as an Activity and keeps its application context.
 */
package am.doit.dohome.pro.Fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment
{
    protected View mRootView;
    protected Activity mActivity;
    protected Context mContext;
    protected boolean mIsFragOk = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(getActivity() == null)
            return;
        //可见性改变
        HandleFragmentVisible(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if(getActivity() == null)
            return;
        //可见性改变
        HandleFragmentVisible(!hidden);
    }

    protected abstract void HandleFragmentVisible(boolean isVisible);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; mContext holds the application
        // context, not the activity.
        mActivity = (Activity) context;
        mContext = context.getApplicationContext();
    }

}

/*
 * Lazy-loading base over corepage's BaseFragment: subclasses give a layout id and override
 * optional hooks. isCanLoadData runs once the view exists and again on each visibility-hint
 * change. When the fragment is visible it calls OnLazyLoadOnlyOnce the first time and OnLazyLoad
 * every time; when it is hidden after a load it calls stopLoad. onDestroyView clears both flags,
 * so a recreated view loads as if new. onHiddenChanged only forwards to HandleFragmentVisible and
 * skips the lazy-load check.
 */
package am.doit.dohome.pro.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public abstract class BaseFragmentNew extends cn.edu.zafu.corepage.base.BaseFragment
{
    protected View mRootView;
    protected Activity mActivity;
    protected Context mContext;

    protected boolean isInit  = false;//防止加载数据时候 fragment 还没初始化视图
    protected boolean isLoadOnce = false;//是否已加载过数据


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can change before the fragment is attached; until onCreateView sets isInit,
        // isCanLoadData does nothing, so loading waits for the view.
        if(getActivity() == null)
            return;
        //可见性改变
        isCanLoadData();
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
        mActivity = (Activity) context;
        mContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       // The layout is inflated against the container without attaching, so its layout parameters
       // apply while the fragment manager adds the view.
       mRootView = inflater.inflate(setContentView(),container,false);
       isInit = true;
       // This first load check runs before onActivityCreated, so the lazy-load hooks see the view
       // before initView and initData have run.
       isCanLoadData();
       return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    private void isCanLoadData()
    {
        if(!isInit)
        {
            return ;
        }

        if(getUserVisibleHint())
        {
            if(!isLoadOnce)
            {
                OnLazyLoadOnlyOnce();
                isLoadOnce =true;
            }
            OnLazyLoad();
        }
        else
        {
            // stopLoad is called only after at least one load, so hiding a fragment that never
            // loaded is a no-op.
            if(isLoadOnce)
            {
                stopLoad();
            }
        }
    }

    /**
     * 首次可见时加载Fragment里面数据，保证只调用一次
     */
    protected void OnLazyLoadOnlyOnce(){};
    /**
     * 每次可见时加载Fragment里面数据
     */
    protected void OnLazyLoad(){}
    /***
     * 初始化布局
     */
    protected void initView() {}
    /**
     * 初始化数据
     */
    protected void initData()
    {

    }

    /**
     * 设置布局，返回布局layout id
     */
    protected abstract int setContentView();

    /**
     * 停止加载数据
     */
    protected void stopLoad(){}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Resetting isLoadOnce makes OnLazyLoadOnlyOnce run again when the view is rebuilt.
        isInit = false;
        isLoadOnce = false;
    }

}

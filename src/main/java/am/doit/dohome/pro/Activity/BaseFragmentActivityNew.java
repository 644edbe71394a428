/*
 * Same fragment back-record handling as the FragmentActivity-based base screen, built instead on
 * the corepage library's BaseActivity. It has no override of state saving and no status-bar colour
 * helper. One list plus current and previous references track the fragments shown in
 * frag_container. AddFirstFragmentNow must start the record before the other record methods run.
 * Each ...FragmentNow call commits its transaction immediately and then saves the tag through
 * saveLastFragTag or preferences.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import qiu.niorgai.StatusBarCompat;

public class BaseFragmentActivityNew extends cn.edu.zafu.corepage.base.BaseActivity {

    /**
     * Read at construction and read again in AddFirstFragmentNow before the first transaction is
     * built.
     */
    protected FragmentManager mFragManager = getSupportFragmentManager();

    /**
     * Suffix joined to the device id to make the preferences key; the leading space belongs to the
     * key.
     */
    private final static String TAG_LAST_FRAG = " lastFragTag";
    private final static String TAG_NULL = "Fragment is null";
    protected Fragment mCurFragment;
    protected Fragment mLastFragment;
    /**
     * Null until AddFirstFragmentNow; the helpers that read its size or append to it assume it
     * exists.
     */
    protected ArrayList<Fragment> mFragBackRecords = null;

    public BaseFragmentActivityNew() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate, so every subclass gets a translucent status bar without calling it
        // itself.
        StatusBarCompat.translucentStatusBar(this,true);
    }

    private void showFragLog(Fragment mCurFragment, Fragment mLastFragment)
    {
        String curName = (mCurFragment == null) ? "is Null!" : mCurFragment.getClass().getSimpleName();
        String lastName = (mLastFragment == null) ? "is Null!" : mLastFragment.getClass().getSimpleName();
        LogUtil.e(LogUtil.FRAG, "========================> CurFragment: " + curName + ",   LastFragment: " + lastName);
    }

    private void showFragLog()
    {
        String curName = (mCurFragment == null) ? "is Null!" : mCurFragment.getClass().getSimpleName();
        String lastName = (mLastFragment == null) ? "is Null!" : mLastFragment.getClass().getSimpleName();
        LogUtil.e(LogUtil.FRAG, "========================> CurFragment: " + curName + ",   LastFragment: " + lastName);
    }

    public int getContainerId(){
        return R.id.frag_container;
    }

    /**
     * Default null. The tag-saving fallback dereferences it, so subclasses relying on that
     * fallback must supply a device.
     */
    public BaseDevice getDevice()
    {
        return null;
    }

    /**
     * 获取Fragment Tag
     *
     * @param frag
     * @return
     */
    public String getTag(Fragment frag)
    {
        if (frag == null)
            return TAG_NULL;
        // E.g. "MyFragment@7f3a2c"; the hex hash keeps tags of two instances of one class apart in
        // the fragment manager.
        String tag = frag.getClass().getSimpleName() + "@" + Integer.toHexString(frag.hashCode());
        return tag;
    }


    /**
     * 获取最近的Fragments
     *
     * @return
     * @param offset
     */
    public Fragment getLastFragRecord(int offset)
    {
        Fragment tmpFrag = null;
        // An offset of 1 selects the newest record; with 2 records, offset 2 gives index 0 and
        // offset 3 gives null.
        if (((mFragBackRecords == null) || (mFragBackRecords.size()) < offset))
            return tmpFrag;
        int lastIndex = mFragBackRecords.size() - offset;
        tmpFrag = mFragBackRecords.get(lastIndex);
        return tmpFrag;
    }

    public int getFragRecordIndex(Fragment inputFrag)
    {
        if (inputFrag == null)
            return -1;
        int fragRecordsSize = mFragBackRecords.size();
        for (int i = 0; i < fragRecordsSize; i++) {
            Fragment tmpFrag = mFragBackRecords.get(i);
            // Reference comparison: an equal but different instance reports -1.
            if (tmpFrag == inputFrag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 替换当前Fragment
     *
     * @param inputFrag
     * @param oldFrag
     */
    public boolean replaceFragTag(Fragment inputFrag, Fragment oldFrag)
    {
        if (inputFrag == null)
            return false;
        if (oldFrag != null) {
            // 判断最后一个Fragment是否为输入的oldFrag
            Fragment lastFrag = getLastFragRecord(1);
            // Only a newest-record match is removed; mLastFragment is then taken from whatever is
            // now last, before the new fragment is appended.
            if (oldFrag == lastFrag) {
                mFragBackRecords.remove(lastFrag);
            }

            if (mFragBackRecords.size() > 0)
                mLastFragment = mFragBackRecords.get(mFragBackRecords.size() - 1); // 异常处理这里还需要处理不然添加失败后，Last是无效的
        }
        mCurFragment = inputFrag; // 替换当前Frag
        mFragBackRecords.add(mCurFragment);
        return true;
    }


    /**
     * 增加Fragment缓存Tag
     *
     * @param inputFrag
     */
    public boolean addFragTag(Fragment inputFrag)
    {
        // Returns false and leaves every reference unchanged for null input; otherwise the
        // previous current fragment becomes the last one.
        if (inputFrag == null)
            return false;
        // 保存上一个Fragment的Tag.
        mLastFragment = mCurFragment;
        mCurFragment = inputFrag; // 更新当前的Fragment
        mFragBackRecords.add(mCurFragment);
        return true;
    }

    /**
     * 输入当前的Fragment
     *
     * @param inputFrag
     * @return 输入为空时返回false
     */
    public boolean hideFragTag(Fragment inputFrag)
    {
        if (inputFrag == null)
            return false;
        int fragRecordsSize = mFragBackRecords.size();
        // Nothing leaves the list; the references shift back by one. Example: records [A,B,C],
        // hiding B (i=1) makes the old last fragment current and sets last to null, because i < 2.
        for (int i = 0; i < fragRecordsSize; i++) { // 注意存在一个当前Fragment对应一个列表内的Fragment
            Fragment tmpFrag = mFragBackRecords.get(i);
            if (inputFrag == tmpFrag) {
                mCurFragment = mLastFragment; // 找到和当前Fragment节点
                if (i >= 2)
                    mLastFragment = mFragBackRecords.get(i - 2);
                else
                    mLastFragment = null;
                break;
            }
        }
        return true;
    }

    // -------------------------------------------------------------//
    protected void AddFirstFragmentNow(Bundle savedInstanceState, Fragment inputFrag)
    {
        if (inputFrag == null)
            return;
        String tag = getTag(inputFrag);
        // A fresh manager reference and an empty list are set up before the first add, so this
        // resets any record from an earlier run.
        mFragManager = getSupportFragmentManager();
        FragmentTransaction ft = mFragManager.beginTransaction();
        mFragBackRecords = new ArrayList<Fragment>();

        ft.add(getContainerId(), inputFrag, tag);
        ft.commitNowAllowingStateLoss();
        addFragTag(inputFrag);
        // A false hook result makes the tag go to preferences, keyed by device id plus
        // TAG_LAST_FRAG.
        if (!saveLastFragTag(tag))
            MySpUtil.putString(this, (getDevice().getDevice_id() + TAG_LAST_FRAG), tag);
        showFragLog();
    }

    // 等价于：添加下一个Fragment
    public void ReplaceFragmentNow(Fragment inputFrag)
    {
        if (inputFrag == null)
            return;
        String tag = getTag(inputFrag);
        FragmentTransaction ft = mFragManager.beginTransaction();
        ft.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out);
        Fragment oldFrag = mFragManager.findFragmentById(getContainerId());
        // replace takes out whatever fragment the container holds, so only the record decides what
        // back navigation can return to.
        ft.replace(getContainerId(), inputFrag, tag);
        ft.commitNowAllowingStateLoss();

        // oldFrag is looked up before the commit, so it is the fragment that was replaced.
        replaceFragTag(inputFrag, oldFrag);
        if (!saveLastFragTag(tag))
            MySpUtil.putString(this, (getDevice().getDevice_id() + TAG_LAST_FRAG), tag);
    }

    /**
     * @param inputFrag
     * @return 是否隐藏成功
     */
    public boolean HideFragmentNow(Fragment inputFrag)
    {
        // Without an argument the current fragment is hidden; false is returned only when there is
        // none.
        FragmentTransaction ft = mFragManager.beginTransaction();
        ft.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out);
        if (inputFrag == null)
            inputFrag = mCurFragment;
        if (inputFrag == null)
            return false;
        LogUtil.e(LogUtil.FRAG, "------------------------> HideFragmentNow(): HideSuccess: " + (inputFrag.getClass().getSimpleName()));
        ft.hide(inputFrag);
        hideFragTag(inputFrag);

        // After hideFragTag this is the previous fragment, which is revealed in the same commit as
        // the hide.
        if (mCurFragment != null)
            ft.show(mCurFragment);// mCurFragment为上一个Fragment.
        ft.commitNowAllowingStateLoss();

        showFragLog();
        return true;
    }


    /**
     * 显示当前的Fragment
     *
     * @param inputFrag
     */
    public void ShowFragmentNow(Fragment inputFrag)
    {
        if (inputFrag == null)
            return;
        LogUtil.e(LogUtil.FRAG, "------------------------> ShowFragmentNow(): " + (inputFrag.getClass().getSimpleName()));
        FragmentTransaction ft = mFragManager.beginTransaction();
        ft.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out);

        // 1: 隐藏上一个
        mLastFragment = mCurFragment; // Temp用于下一步处理
        if (mLastFragment != null) {
            LogUtil.e(LogUtil.FRAG, "Hide: " + (mLastFragment.getClass().getSimpleName()));
            ft.hide(mLastFragment);
        }
        // 2: 显示当前

        String tag = getTag(inputFrag);

        // A known fragment is just shown again and keeps its place in the list; an unknown one is
        // added and appended.
        if (getFragRecordIndex(inputFrag) >= 0) {// 如果列表中存在Fragment
            LogUtil.e(LogUtil.FRAG, "Show: " + (inputFrag.getClass().getSimpleName()));
            ft.show(inputFrag);
            mCurFragment = inputFrag;
        }
        else // 如果列表中不存在Fragment
        {
            LogUtil.e(LogUtil.FRAG, "Show: " + (inputFrag.getClass().getSimpleName()) + " ----> New Add");
            ft.add(getContainerId(), inputFrag, tag);
            addFragTag(inputFrag);
        }
        ft.commitNowAllowingStateLoss();
        // When the hook returns false, the tag written here is the shown fragment's, whether it
        // was re-shown or newly added.
        if (!saveLastFragTag(tag))
            MySpUtil.putString(this, (getDevice().getDevice_id() + TAG_LAST_FRAG), tag);
        showFragLog();
    }


    /**
     * Returning true lets a subclass store the tag itself and skip the preferences write in the
     * three ...FragmentNow methods that save tags.
     */
    public boolean saveLastFragTag(String lastTag){
        return false;
    }

    /**
     * Defaults for subclass hooks: doAction and isPowerOn give false, getLastFragTag gives null,
     * and handleFragShow does nothing.
     */
    public boolean doAction(Object... args){
        return false;
    }

    public boolean isPowerOn(){
        return false;
    }

    public String getLastFragTag(){
        return null;
    }

    public void handleFragShow(){

    }
}

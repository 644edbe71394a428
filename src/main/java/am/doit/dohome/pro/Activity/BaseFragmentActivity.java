/*
 * Base activity for screens that stack fragments in one container and keep their own back record:
 * an ordered list of fragments plus references to the current and previous one.
 * AddFirstFragmentNow creates that list, and it must run before the other record methods, which
 * use the list without a null check. Each ...FragmentNow method builds a transaction, commits it
 * at once with state loss allowed, and then updates the record through the matching ...FragTag
 * helper. The new tag is then stored, either through the saveLastFragTag hook or in preferences
 * under the device id. The remaining hooks return defaults for subclasses.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import qiu.niorgai.StatusBarCompat;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Taken when the instance is constructed; AddFirstFragmentNow fetches the manager again before
     * its first transaction.
     */
    protected FragmentManager mFragManager = getSupportFragmentManager();
    public final static String FRAG_BACK_RECORDS = "Frag_Back_Records";

    /**
     * Appended to the device id to form the preferences key for the last shown tag; the leading
     * space is part of the key.
     */
    private final static String TAG_LAST_FRAG = " lastFragTag";
    private final static String TAG_NULL = "Fragment is null";
    protected Fragment mCurFragment;
    protected Fragment mLastFragment;
    /**
     * Stays null until AddFirstFragmentNow creates it; a later call to AddFirstFragmentNow
     * replaces it and drops the earlier record.
     */
    protected ArrayList<Fragment> mFragBackRecords = null;

    public BaseFragmentActivity() {
        super();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        LogUtil.e(LogUtil.FRAG,"-------------------- onSaveInstanceState ------------------- ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.translucentStatusBar(this,true);
    }

    public void setStatusBarColor(){
        // Below KitKat nothing changes. On Lollipop and above, only the navigation bar gets the
        // translucent flag and the status bar is coloured transparent. On KitKat itself, both bars
        // get translucent flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                final int flagTranslucentNavigation = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                attributes.flags |= flagTranslucentNavigation;
                window.setAttributes(attributes);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                final int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                final int flagTranslucentNavigation = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                attributes.flags |= (flagTranslucentStatus | flagTranslucentNavigation);
                window.setAttributes(attributes);
            }
        }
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
     * Returns null here. The preferences fallback in the ...FragmentNow methods calls
     * getDevice().getDevice_id(), so a subclass that keeps saveLastFragTag returning false must
     * return a device.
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
        // Class simple name plus the hash code in hex, e.g. "MyFragment@7f3a2c", so two instances
        // of one class normally get different tags.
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
        // offset counts back from the end, with 1 meaning the last record. With 3 records, offset
        // 1 gives index 2 and offset 3 gives index 0; offset 4, or a null list, returns null.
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
            // Matches by reference, not equals(), so only the very same instance is found.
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
            // The old fragment is dropped only if it is the newest record; otherwise it stays and
            // the new one is simply appended.
            if (oldFrag == lastFrag) {
                mFragBackRecords.remove(lastFrag);
            }

            if (mFragBackRecords.size() > 0)
                mLastFragment = mFragBackRecords.get(mFragBackRecords.size() - 1); // 异常处理这里还需要处理不然添加失败后，Last是无效的
        }
        // Example: records [A,B], oldFrag B, inputFrag C. B is removed, giving [A], so
        // mLastFragment becomes A; C is appended, giving [A,C] with C current.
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
        if (inputFrag == null)
            return false;
        // 保存上一个Fragment的Tag.
        mLastFragment = mCurFragment;
        // There is no duplicate check, so adding a fragment that is already recorded puts it in
        // the list twice.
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
        // Moves both references one step back without removing anything from the list. Example:
        // records [A,B,C], current C, last B; hiding C (i=2) gives current B and last A. If
        // inputFrag is not found nothing changes, and true is still returned.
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
        // The list is recreated here, so this must be the first fragment call; the commit runs
        // before addFragTag so the record only lists a fragment that is already in the container.
        mFragManager = getSupportFragmentManager();
        FragmentTransaction ft = mFragManager.beginTransaction();
        mFragBackRecords = new ArrayList<Fragment>();

        ft.add(getContainerId(), inputFrag, tag);
        ft.commitNowAllowingStateLoss();
        addFragTag(inputFrag);
        // When the hook declines (false), the tag is written to preferences under device id plus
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
        ft.replace(getContainerId(), inputFrag, tag);
        ft.commitNowAllowingStateLoss();

        // oldFrag is looked up before the commit, so it is the fragment that was replaced.
        replaceFragTag(inputFrag, oldFrag);
        // Same tag-saving fallback as for the first fragment; this path does not write the log
        // line.
        if (!saveLastFragTag(tag))
            MySpUtil.putString(this, (getDevice().getDevice_id() + TAG_LAST_FRAG), tag);
    }

    /**
     * @param inputFrag
     * @return 是否隐藏成功
     */
    public boolean HideFragmentNow(Fragment inputFrag)
    {
        // The transaction is opened before the null checks; when there is no fragment to hide, it
        // is dropped uncommitted and false is returned.
        FragmentTransaction ft = mFragManager.beginTransaction();
        ft.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out);
        if (inputFrag == null)
            inputFrag = mCurFragment;
        if (inputFrag == null)
            return false;
        LogUtil.e(LogUtil.FRAG, "------------------------> HideFragmentNow(): HideSuccess: " + (inputFrag.getClass().getSimpleName()));
        ft.hide(inputFrag);
        // The record is updated before the show step, so mCurFragment is then the fragment below
        // the hidden one and is shown in the same transaction.
        hideFragTag(inputFrag);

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

        // A recorded fragment is only shown, with no re-add, and the list order stays the same.
        // Example: records [A,B], current B; ShowFragmentNow(A) hides B and shows A, giving
        // current A and last B.
        if (getFragRecordIndex(inputFrag) >= 0) {// 如果列表中存在Fragment
            LogUtil.e(LogUtil.FRAG, "Show: " + (inputFrag.getClass().getSimpleName()));
            ft.show(inputFrag);
            mCurFragment = inputFrag;
        }
        else // 如果列表中不存在Fragment
        {
            LogUtil.e(LogUtil.FRAG, "Show: " + (inputFrag.getClass().getSimpleName()) + " ----> New Add");
            // An unknown fragment is added to the container, and addFragTag appends it and makes
            // it current.
            ft.add(getContainerId(), inputFrag, tag);
            addFragTag(inputFrag);
        }
        ft.commitNowAllowingStateLoss();
        if (!saveLastFragTag(tag))
            MySpUtil.putString(this, (getDevice().getDevice_id() + TAG_LAST_FRAG), tag);
        showFragLog();
    }


    /**
     * Returning false sends every tag-saving call here to the preferences fallback; returning true
     * skips that write.
     */
    public boolean saveLastFragTag(String lastTag){
        return false;
    }

    /**
     * Like doAction, isPowerOn, getLastFragTag and handleFragShow only return false, null or do
     * nothing here.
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

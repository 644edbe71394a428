/*
 * Runs the music screen for one device: a three-page pager (player, play list, upload and share),
 * a top bar and a settings popup, with playback driven through MusicPlayerManager and track data
 * through MusicMediaManager. onCreate must resolve the device before it builds the views and binds
 * the service, and onStart then loads the tracks, whose completion callback can resume playback.
 * The public playback methods call the player and then push the current track to both player
 * fragments, while a 50 ms timer feeds them progress during playback. Visualizer callbacks carry a
 * level that handleMusicCommand turns into color commands for the device, sent only while isPlay
 * is set. Leaving from the play list page unbinds the service, stores the current track path and
 * returns it, the play flag and the track list as result 100.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Component.BulbMediaPlayer;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.PopupListView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.TimeOutHandler;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to four sources: view clicks, the service's visualizer and player callbacks, popup menu
 * picks and track-loading completion; all of them feed the shared page and play-state fields
 * below.
 */
public class MusicActivity extends BaseFragmentActivity implements View.OnClickListener, BulbMusicService.OnMusicVisualizerCallBack, MyPopupListAdapter.Listener, MusicMediaManager.MusicLoadListener {

    /**
     * Seeded from the launching intent's "state" extra and then overwritten by onMusicPlayState;
     * it decides whether the progress timer runs and whether handleMusicCommand sends light
     * commands.
     */
    private boolean  isPlay = false;
    /**
     * Re-read from preferences each time the settings popup opens and flipped by menu item 1; the
     * preference default is true.
     */
    private boolean  IsAutoDel = true;

    /**
     * Loaded in onCreate, falling back to a random number from 0 to 100 as text when nothing is
     * stored, and replaced through menu item 0.
     */
    private String  mShareId;

    @Override
    public BaseDevice getDevice() {
        return device;
    }

    public boolean getPlayState() {
        return  isPlay;
    }
    public boolean  IsAutoDel() {
        return  IsAutoDel;
    }

    public String  getShareId() {
        return  mShareId;
    }

    private BaseDevice device;
    private String deviceId;
    /**
     * Digest of the download-flag map from the last DownLoadMD5Check; it starts null, so the first
     * check reports a change whenever getMD5 returns a non-null digest.
     */
    private String lastMd5;

    private NoScrollViewPager mViewPager;
    private MainPlayerFragment mMainPlayerFrag;
    private PlayListFragment mPlayListFrag;
    private UploadShareFragment mUploadShareFrag;

    private TextView mTitle;
    private ImageView mInfo;

    /**
     * Page indices: 0 is the player, 1 the play list, 2 upload and share; the screen opens on the
     * play list.
     */
    private int mPageIndex = 1;
    private int mLastIndex = -1;

    private List<Fragment> pageList = new ArrayList<>();
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

            // ViewPager fires this for swipes and also for setCurrentItem calls that change the
            // page, so programmatic moves update the title and indices too.
            handlePageSelected(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        deviceId = bundle.getString("devId");
        if (deviceId != null) {
            device = DeviceManager.shareInstance().getDeviceById(deviceId);
        }

        // Without a device, the error toast shows and the activity closes after 2 seconds;
        // returning here skips initView and binding, so the view and fragment fields stay null for
        // that short lifetime.
        if (device == null || device.getDeviceInfo() == null) {

            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        }

        // Seeds the play flag from the caller so the first track load in onStart can resume
        // playback.
        isPlay = bundle.getBoolean("state");

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: Init IsPlay= " + isPlay);

        initView();

        mShareId = MySpUtil.getString(this, "Music", "key_music_share_id", "" + (new Random().nextInt(101)));

        // 绑定服务
        MusicPlayerManager instance = MusicPlayerManager.getInstance();
        instance.BindService(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the foreground; LoadLocalMusic reports back through
        // onLoadMusicComplish because this activity is passed as the listener.
        MusicMediaManager.syncQueueIndex();
        MusicMediaManager.LoadLocalMusic(this, this);
    }

    /**
     * isFloat only picks the dark or light settings icon, and initView passes false. The root is
     * made clickable so taps on empty top-bar space reach doMultiClickTask.
     */
    private void initTopbar(boolean isFloat) {

        View topbar = findViewById(R.id.topbar_root);
        topbar.setBackgroundColor(Color.TRANSPARENT);
        topbar.setOnClickListener(this);

        mTitle = findViewById(R.id.topbar_title);

        View viewDecoration = findViewById(R.id.topbar_decoration);
        viewDecoration.setVisibility(View.GONE);

        View left = findViewById(R.id.topbar_left);
        left.setOnClickListener(this);

        View middle = findViewById(R.id.topbar_right2);
        middle.setOnClickListener(this);

        mInfo = findViewById(R.id.topbar_right);
        mInfo.setImageResource(isFloat ? R.drawable.topbar_setting_black : R.drawable.topbar_setting_white);

        mInfo.setOnClickListener(this);
    }

    private void initView() {

        // 初始化标题栏
        initTopbar(false);

        // The order in pageList fixes the page indices used by setTopBarTitle, handlePageSelected
        // and goBack.
        mMainPlayerFrag = new MainPlayerFragment();
        mPlayListFrag = new PlayListFragment();
        mUploadShareFrag = new UploadShareFragment();

        pageList.add(mMainPlayerFrag);
        pageList.add(mPlayListFrag);
        pageList.add(mUploadShareFrag);

        mViewPager = findViewById(R.id.music_view_pager);
        mViewPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), pageList));

        // The start page is set before the listener is attached, so no callback fires for it; the
        // title is set by hand below instead.
        mViewPager.setCurrentItem(mPageIndex);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        setTopBarTitle(mPageIndex);
    }

    private void handlePageSelected(int i) {

        // Leaving the upload page for the play list rechecks downloads; this test must run before
        // mPageIndex is overwritten because it needs the old page.
        if (mPageIndex == 2 && i == 1) {

            // Tip: 当上传界面返回播放列表界面时，尝试重新加载数据列表
            TryToReloadMusic();
        }

        mLastIndex = mPageIndex;
        mPageIndex = i;

        setTopBarTitle(mPageIndex);
    }

    /**
     * setCurrentItem also fires onPageSelected, which runs handlePageSelected with i = 2.
     */
    public void toUploadAndShare() {

        mLastIndex = mPageIndex;
        mPageIndex = 2;

        mViewPager.setCurrentItem(mPageIndex);
        setTopBarTitle(mPageIndex);
    }

    /**
     * Times of the last three top-bar taps, oldest first.
     */
    long[] mHits = new long[3];

    /**
     * With three entries, mHits[0] is the tap two before the current one. Taps at 1000, 1200 and
     * 1400 ms give 1000 >= 1400 - 500, so debug mode toggles; taps at 1000, 1300 and 1600 do not,
     * since 1000 < 1100. The array is then zeroed, so the next toggle needs three fresh taps.
     */
    private void doMultiClickTask() {
        //每次点击时，数组向前移动一位
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        //为数组最后一位赋值
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.DEBUG = !Globals.DEBUG;

            ToastUtil.showToast(this, "调试模式：" + (Globals.DEBUG ? "已打开" : "已关闭"));

            mHits = null;
            mHits = new long[3];
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {

            case R.id.topbar_left:
                goBack();
                break;

            case R.id.topbar_right:
                showPopupMenuNew(v);
                break;

            case R.id.topbar_root:
                doMultiClickTask();
                break;

            default:
                break;
        }
    }

    /**
     * Back goes through goBack, so the back key only leaves from the play list page; from any
     * other page it returns to the list.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * On page 1 this stops the timer, unbinds, stores the current track path and finishes with
     * result code 100. From any other page it rechecks downloads and returns to page 1 instead.
     */
    public void goBack() {
        if (mPageIndex == 1) {

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            MusicPlayerManager instance = MusicPlayerManager.getInstance();
            instance.unBindService();

            // 将播放状态保存起来
            String path = MusicMediaManager.syncQueueIndex();

            // getLocalTrackInQueue is only asked when tracks exist; the stored path goes to
            // preferences while the synced queue path goes into the result intent.
            if (MusicMediaManager.getLocalTracks().size() > 0) {

                LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
                if (track != null) {

                    MySpUtil.putString(this, "Music", "key_music_path", track.getPath());
                }
            }

            Intent intent = new Intent();
            intent.putExtra("key_music_path", path);
            intent.putExtra("key_music_state", isPlay);
            // Copied into a new ArrayList because putParcelableArrayListExtra takes an ArrayList.
            intent.putParcelableArrayListExtra("tracks", new ArrayList<>(MusicMediaManager.getLocalTracks()));

            setResult(100, intent);
            finish();

        } else {
            // Moving to page 1 fires onPageSelected. Coming from page 2, handlePageSelected calls
            // TryToReloadMusic again, but that second check sees the digest just stored in lastMd5
            // and skips the scan.
            TryToReloadMusic();

            mViewPager.setCurrentItem(1);
            mPageIndex = 1;
        }
    }

    /**
     * Rescans only when the download-flag digest differs from the last check, which avoids a full
     * scan on every return to the list; this activity is passed as the load listener.
     */
    private void TryToReloadMusic() {

        if (DownLoadMD5Check()) {
            LogUtil.e(LogUtil.MusicState, "=== MusicActivity: 下载文件有变化，重新扫描...");

            MusicMediaManager.syncQueueIndex();
            MusicMediaManager.StartToScanLocalMusic(this, new String[]{GlobalApplication.getAbsoluteRootPath()}, null, this);

        } else {
            LogUtil.e(LogUtil.MusicState, "=== MusicActivity: 下载文件没变化，无需扫描...");
        }
    }

    /**
     * Records the new digest whenever it differs from lastMd5, so two calls in a row with no
     * download change give true, then false.
     */
    public boolean DownLoadMD5Check() {
        boolean result = false;

        String md5 = getMD5();
        if (!TextUtils.equals(lastMd5, md5)) {
            lastMd5 = md5;
            return true;
        }

        return  result;
    }

    /**
     * Joins every "key= … and value= …" pair of the download-flag map into one string and hashes
     * it, so any added, removed or changed flag gives a different digest.
     */
    public String getMD5() {
        String result = "";

        Map<String, ?> items = MySpUtil.GetDownLoadFlag(this);
        for (Map.Entry<?, ?> entry : items.entrySet()) {
            String re = "key= " + entry.getKey() + " and value= " + entry.getValue();
            result += re;
        }

        return Utils.encodeMD5(result);
    }

    /**
     * Any index outside 0 to 2 clears the title.
     */
    private void setTopBarTitle(int pageIndex) {

        switch (pageIndex) {
            case 0:
                mTitle.setText(getString(R.string.play_music));
                break;

            case 1:
                mTitle.setText(getString(R.string.local_music));
                break;

            case 2:
                mTitle.setText(getString(R.string.download_and_Share));
                break;

            default:
                mTitle.setText("");
                break;
        }
    }

    /**
     * Kept so doMenuAction can dismiss the open menu; it is cleared there after use.
     */
    private PopupListView mPopupListView = null;

    /**
     * Rebuilt on each open; item ids 0 to 3 are the actionId values handled by doMenuAction. The
     * returned success flag is ignored by onClick.
     */
    private boolean showPopupMenuNew(View rootView) {

        final ArrayList<BaseItemBean> list = new ArrayList<>();

        IsAutoDel =  MySpUtil.getBoolean(this, "Music", "key_music_auto_del", true);

        list.add (BaseItemBean.builder(this).setId(0).setKey(R.string.reset_share_id).build());
        // The label names the mode a tap would switch to: with auto delete on it offers the manual
        // mode, matching the toggle in doMenuAction case 1.
        list.add (BaseItemBean.builder(this).setId(1).setKey(IsAutoDel ? getString(R.string.removed_manually) : getString(R.string.removed_automatic)).build());
        list.add (BaseItemBean.builder(this).setId(2).setKey(getString(R.string.clear_download_record)).build());
        list.add (BaseItemBean.builder(this).setId(3).setKey(getString(R.string.scan_music_from_phone)).build());

        MyPopupListAdapter adapter = new MyPopupListAdapter(MusicActivity.this, list, MusicActivity.this);

        RecyclerView recyclerView = new RecyclerView(this);

        // 5 dp of list padding, converted to pixels.
        int padding_setting = ColorUtil.dp2px(5);
        recyclerView.setPadding(padding_setting, padding_setting, padding_setting, padding_setting);

        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayDark), 0, 0));

        mPopupListView = PopupListView.create(this, recyclerView, adapter, decoration);

        boolean result = false;
        if (mPopupListView.showPopup(rootView)) {
            result = true;
        }

        return result;
    }

    @Override
    public void doMenuAction(final int actionId) {

        if (mPopupListView != null) {
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }

        switch (actionId) {

            case 0:

                // Pre-filled with the current share id; the new value is saved and the upload
                // page's share URL is rebuilt only on confirm.
                final MyInputCenterPopupView inputView = new MyInputCenterPopupView(MusicActivity.this, getString(R.string.reset_share_id), mShareId, getString(R.string.reset_share_id));
                inputView.setInputConfirmListener(new OnInputConfirmListener() {
                    @Override
                    public void onConfirm(String text) {
                        MusicActivity.this.mShareId = text;
                        MySpUtil.putString(MusicActivity.this, "Music", "key_music_share_id", mShareId);

                        mUploadShareFrag.resetShareUrl();

                        ToastUtil.showToast(MusicActivity.this, R.string.shareid_has_been_reset);
                    }
                });

                new XPopup.Builder(this)
                        .dismissOnTouchOutside(false)
                        .asCustom(inputView)
                        .show();
                break;

            case 1:

                // Built from IsAutoDel before the toggle, so the prompt names the mode being
                // switched to.
                String content = getString(R.string.are_you_sure_to_set) + ((IsAutoDel) ? getString(R.string.removed_manually) : getString(R.string.removed_automatic));
                new XPopup.Builder(MusicActivity.this)
                        .dismissOnTouchOutside(false)
                        .asConfirm("", content, new OnConfirmListener() {
                            @Override
                            public void onConfirm() {

                                // Flipped, then persisted, so the next popup reads the new value
                                // back from preferences.
                                IsAutoDel = !IsAutoDel;

                                MySpUtil.putBoolean(MusicActivity.this, "Music", "key_music_auto_del", IsAutoDel);
                                ToastUtil.showToast(MusicActivity.this, R.string.action_ok);
                            }
                        })
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
                break;

            case 2:

                // When this changes the stored flags, the next TryToReloadMusic sees a new digest
                // and rescans.
                MySpUtil.ResetDownloadFlags(MusicActivity.this);
                if (mUploadShareFrag != null) {
                    mUploadShareFrag.resetDownloadFrag();
                }
                break;

            case 3:

                MusicMediaManager.syncQueueIndex();
                // Passes null as the path list, where TryToReloadMusic passes the app root path.
                MusicMediaManager.StartToScanLocalMusic(MusicActivity.this, null, null, MusicActivity.this);

                break;

            default:
                break;
        }
    }

    @Override
    public void onLoadMusicComplish(List<LocalTrack> trackList) {
        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: onLoadMusicComplish()-- 02");

        if (mPlayListFrag != null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    TimeOutHandler.dismissProgressImmediately(false);
                }
            });

            MusicMediaManager.syncQueueIndex();

            if (isPlay) {

                LogUtil.e(LogUtil.MusicState, "=== MusicActivity: LoadComplish to Start Play --------------------------: mPageIndex= " + mPageIndex);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mPageIndex == 0) {
                            Play(mMainPlayerFrag.getPlayOrPauseBtn());
                        } else if (mPageIndex == 1) {
                            Play(mPlayListFrag.getPlayOrPauseBtn());
                        }
                    }
                });

            } else {
                LogUtil.e(LogUtil.MusicState, "=== MusicActivity: LoadComplish  no need Play ---------------------------");
            }

        }
    }

    /**
     * Only the first argument is used, as the level for handleMusicCommand.
     */
    @Override
    public void onMusicVisualizerCallBack(int state, int cmd, int value) {

        handleMusicCommand(state);
    }

    /**
     * Position in the seven-step color cycle; it advances only on samples above 20.
     */
    private int loopIndex = 0;

    // 处理音乐频率数据回调
    private void handleMusicCommand(int state) {
        int r = 0, g = 0, b = 0;
        int multiplier = 30;

        // 平滑过渡时间，音量越大过渡越快
        int i;
        if (state >= 100) {
            i = 0;
        } else {
            i = 10 - state / 10;
        }

        int level = state;

        // 音量过小时关灯，否则按顺序循环切换颜色
        if (level > 20) {

            if (loopIndex == 0) {
                r = multiplier * level;
                b = g = 0;
            }

            if (loopIndex == 1) {
                g = multiplier * level;
                r = b = 0;
            }

            if (loopIndex == 2) {
                b = multiplier * level;
                r = g = 0;
            }

            if (loopIndex == 3) {
                r = b = multiplier * level;
                g = 0;
            }

            if (loopIndex == 4) {
                r = g = multiplier * level;
                b = 0;
            }

            if (loopIndex == 5) {
                g = b = multiplier * level;
                r = 0;
            }

            if (loopIndex == 6) {
                r = g = b = multiplier * level;
            }

            // Wraps after index 6, so the cycle restarts at red.
            loopIndex++;
            if (loopIndex >= 7) {
                loopIndex = 0;
            }
        }


        // 溢出
        if (r >= 5000) {
            r = 5000;
        }
        if (g >= 5000) {
            g = 5000;
        }
        if (b >= 5000) {
            b = 5000;
        }

        if (r <= 0) {
            r = 0;
        }
        if (g <= 0) {
            g = 0;
        }
        if (b <= 0) {
            b = 0;
        }

        // Commands go out only while playing, so visualizer data that arrives after a pause leaves
        // the light unchanged.
        if (isPlay) {

            if (this.device instanceof OTPLight) {

                OTPLight otp = (OTPLight) this.device;
                if (otp == null) {
                    return;
                }

                // Rescales 0..5000 to 0..255 with integer math, so 1500 × 255 / 5000 gives 76.
                r = r * 255 / 5000;
                g = g * 255 / 5000;
                b = b * 255 / 5000;

                String mode = "80";

                // RGB
                String red = Conversion.intToHexStr(r, 2);
                String green = Conversion.intToHexStr(g, 2);
                String blue = Conversion.intToHexStr(b, 2);

                String white = "00";
                String group = Conversion.intToHexStr(otp.getGroupID(), 2);
                String blank = "0000";

                // The frame is mode "80", three two-character color values, "00" for white, the
                // two-character group id, then "0000".
                String data = mode + red + green + blue + white + group + blank;
                otp.doAction(this, data, true);

                LogUtil.e(LogUtil.OTP, "操作: 音乐播放---> RGB= " + r + ", " + g + ", " + b);

            } else {

                // Other devices get a JSON line with values still on the 0..5000 scale, ended by
                // CRLF. When i is 0 it is sent without smoothing; otherwise it carries smooth 1
                // and t = i, so state 50 sends t 5.
                if (i == 0) {
                    String command = "{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":0}\r\n";
                    device.sendCommand(command, 3);
                } else {
                    String smoothCommand = "{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":1,\"t\":" + i + "}\r\n";
                    device.sendCommand(smoothCommand, 3);
                }

                LogUtil.e(LogUtil.Mic, "=== Mic 声音采集:  Value = " + state + " ---> RGB(5)= " + r + "," + g + "," + b + ", 0,0\n       ==============================================================================================");
            }
        }
    }

    /**
     * The prepared player is registered with MusicPlayerManager before the current queue track is
     * shown on both fragments; nothing updates when the queue has no current track.
     */
    @Override
    public void onMusicPrepared(BulbMediaPlayer player) {

        MusicPlayerManager.getInstance().setMediaPlayer(player);
        LocalTrack current = MusicMediaManager.getLocalTrackInQueue();
        if (current == null) {
            return;
        }

        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.onMusicPrepared(current);
        }

        if (mPlayListFrag != null) {
            mPlayListFrag.onMusicPrepared(current);
        }
    }

    @Override
    public void onMusicCompletion(int index) {

        // 更新播放列表的索引
        MusicMediaManager.setQueueIndex(index);
        LocalTrack current = MusicMediaManager.getLocalTrackInQueue(index);
        if (current == null) {
            return;
        }

        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.ReloadMusicInfo(current);
        }

        float volum = 0;
        if (mPlayListFrag != null) {
            mPlayListFrag.ReloadMusicInfo(current, volum);
        }
    }

    @Override
    public void onMusicPlayState(int state) {

        // 1000: 播放出错，1: 正在播放
        if (state == 1000) {

            goBack();

        } else {
            isPlay = state == 1;
            if (mMainPlayerFrag != null) {
                mMainPlayerFrag.setPlayOrPauseSelected(isPlay);
            }

            if (mPlayListFrag != null) {
                mPlayListFrag.setPlayOrPauseSelected(isPlay);
            }

            LogUtil.e(LogUtil.MusicState, "=== MusicActivity: 播放状态已改变，播放状态回调 onMusicPlayState() --- isPlay = " + isPlay);
        }
    }

    /**
     * Asks the player to play, starts or stops the progress timer from the current isPlay, then
     * refreshes both fragments; the View argument is not read. It returns early when there are no
     * tracks or no current queue track.
     */
    public void Play(View v) {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        MusicPlayerManager.getInstance().Play(this);
        LocalTrack current = MusicMediaManager.getLocalTrackInQueue();
        if (current == null) {
            return;
        }

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: Play() --- isPlay = " + isPlay);

        if (isPlay) {
            StartTimer();
        } else {
            StopTimer();
        }

        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.setPlayOrPauseState(current);
        }

        if (mPlayListFrag != null) {
            mPlayListFrag.setPlayOrPauseState(current);
        }
    }

    /**
     * Same flow as Play, but it toggles through PlayOrPause and marks the passed button selected
     * when isPlay is set.
     */
    public void PlayOrPause(View v) {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        MusicPlayerManager.getInstance().PlayOrPause(this);
        LocalTrack current = MusicMediaManager.getLocalTrackInQueue();
        if (current == null) {
            return;
        }

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: PlayOrPause()--- isPlay = " + isPlay);

        v.setSelected(isPlay);
        if (isPlay) {
            StartTimer();
        } else {
            StopTimer();
        }

        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.setPlayOrPauseState(current);
        }

        if (mPlayListFrag != null) {
            mPlayListFrag.setPlayOrPauseState(current);
        }
    }

    /**
     * Plays the previous queue index; the fragments get false here, where PlayNextMusic passes
     * true.
     */
    public void PlayPreMusic() {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        int index = MusicMediaManager.getPreQueueIndex();

        MusicPlayerManager.getInstance().playMusicByPos(this, index);

        LocalTrack current = MusicMediaManager.getLocalTrackInQueue();
        if (current == null) {
            return;
        }

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: PlayPreMusic()--- isPlay = " + isPlay);

        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.setPlayPreOrNextState(current, false);
        }

        if (mPlayListFrag != null) {
            mPlayListFrag.setPlayPreOrNextState(current, false);
        }
    }

    public void PlayNextMusic() {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        int index = MusicMediaManager.getNextQueueIndex();

        MusicPlayerManager.getInstance().playMusicByPos(this, index);

        LocalTrack current = MusicMediaManager.getLocalTrackInQueue();
        if (current == null) {
            return;
        }

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: PlayNextMusic()--- isPlay = " + isPlay);

        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.setPlayPreOrNextState(current, true);
        }

        if (mPlayListFrag != null) {
            mPlayListFrag.setPlayPreOrNextState(current, true);
        }
    }

    /**
     * 格式化单位，不足两位时补零
     */
    public String unitFormat(int time) {
        String retStr = null;
        if (time >= 0 && time < 10)
            retStr = "0" + Integer.toString(time);
        else
            retStr = "" + time;
        return retStr;
    }

    /**
     * Posted to the main thread by the timer task to push the player's position to both fragments.
     */
    Runnable updateUI = new Runnable() {
        @Override
        @SuppressLint("NewApi")
        public void run() {

            int time = MusicPlayerManager.getInstance().getCurProgrss();
            LogUtil.e(LogUtil.Music, "==== 更新播放进度：" + time);

            if (mMainPlayerFrag != null) {
                mMainPlayerFrag.setPlayProgress(time);
            }

            if (mPlayListFrag != null) {
                mPlayListFrag.setPlayProgress(time);
            }
        }
    };

    private Timer timer;

    /**
     * A second call returns early, so at most one timer runs. The task fires at once and then
     * every 50 ms, about 20 updates a second.
     */
    private void StartTimer() {

        if (timer != null) {
            return;
        }

        timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // UI
                runOnUiThread(updateUI);
            }

        }, 0, 50);
    }

    /**
     * Nulling the field lets StartTimer create a new timer later, since a cancelled Timer cannot
     * schedule again.
     */
    private void StopTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Gives minutes and seconds of a millisecond value with hours dropped: 125000 gives "02:05",
     * and 3725000 (1 h 2 min 5 s) also gives "02:05".
     */
    public String formatTimeStr(long myP) {
        String m = unitFormat((int) (myP % 3600000L / 60000L));
        String s = unitFormat((int) (myP % 3600000L % 60000L / 1000L));
        String str = m + ":" + s;


        return str;
    }

    /**
     * Paired with onStop, so the player animation runs only while the screen is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.setAnimation(true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // 暂停动画
        if (mMainPlayerFrag != null) {
            mMainPlayerFrag.setAnimation(false);
        }
    }

    /**
     * Repeats goBack's teardown of cancelling the timer, unbinding and storing the current track
     * path, covering exits that do not pass through goBack.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        MusicPlayerManager instance = MusicPlayerManager.getInstance();

        instance.unBindService();

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: onDestroy()，音乐模块已退出");

        if (MusicMediaManager.getLocalTracks().size() > 0) {

            LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
            if (track != null) {

                MySpUtil.putString(this, "Music", "key_music_path", track.getPath());
            }
        }
    }
}

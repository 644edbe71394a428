/*
 * Runs the media screen of a strip device, with two tabs: music playback and microphone listening.
 * The music tab drives playback through the hosting StripControlActivity and shows track info,
 * progress and a spinning cover. The mic tab binds BulbMicrophoneService, draws the samples it
 * reports, and turns each volume reading into a JSON command for the device. Two radio groups
 * share one mode index that is stored in preferences, kept in sync between the groups, and sent as
 * command 43. Hiding the fragment or switching tabs pauses or resumes playback and detection;
 * opening the play list is the one hide that keeps them running.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Component.MySimpleTabLayoutSelectedListener;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Interface.AudioRecordListener;
import am.doit.dohome.pro.MyView.TextView.FocusTextView;
import am.doit.dohome.pro.MyView.WaveView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMicrophoneService;
import am.doit.dohome.pro.Service.Music.MusicMediaManager;
import am.doit.dohome.pro.Service.Music.MusicPlayerManager;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.PermissionHelper;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import cn.edu.zafu.corepage.core.CoreAnim;

import com.google.android.material.tabs.TabLayout;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * Handles view clicks, radio group changes, switch changes and microphone callbacks. There are two
 * onCheckedChanged overloads: one for the CompoundButton switch and one for the RadioGroups.
 */
public class StripMediaFragment extends BaseFragmentNew implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AudioRecordListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Array position is the tab index: 0 is music, 1 is microphone; its length also bounds
     * SwitchPager.
     */
    private static final int[] TAB_TITLE = new int[]{R.string.music, R.string.mic};
    /**
     * Index 0 is unselected tab text, 1 is selected tab text, 2 is the indicator colour.
     */
    private static final int[] TAB_COLOR = new int[]{Color.LTGRAY, Color.WHITE, Color.WHITE};
    private StripControlActivity parent;
    private BaseDevice device;

    private ImageView mMusicImage;
    private FocusTextView mMusicName;
    private TextView mArtistName;
    private ImageView mPlayOrPause;
    private TextView mMusicDuration;
    private TextView mMusicFlow;
    private SeekBar mPlaySeekBar;
    private ObjectAnimator mAnimation;

    private TextView recordValue;
    private WaveView mMicWaveform;
    /**
     * Mode 0 to 3 shared by the music and mic mode groups; it is stored under
     * key_strip_mic_option_index and sent as "index" in command 43.
     */
    private int mMediaModeIndex = 0;
    private RadioGroup mMusicModeGroup, mMicModeGroup, mMicTypeGroup; //自身控制Group
    private SwitchButton mMicSwitcher;
    private SeekBar mSensitySeekBar;
    private TextView mSensityValue;


    /**
     * Stays null until the service connects, so every use checks it first.
     */
    private BulbMicrophoneService.MicrophoneBinder microphoneBinder;
    /**
     * True only after PauseMusicPlay has paused active playback. ResumeMusicPlay acts only on this
     * flag, so playback the user stopped is not restarted.
     */
    private boolean flagPause = false;
    /**
     * Sent as "sensity"; starts at 50, and the seek bar listener lifts 0 to 1.
     */
    private int mSensityProgressr = 50;
    /**
     * Stored under key_strip_mic_type; the mic switch shows its inverse, so checked means external
     * mic.
     */
    private boolean IsPhoneMic = true; //是否手机当前的音源输入为手机MIC
    private boolean IsServiceBind = false;
    /**
     * Toggled by the triple tap in doMultiClickTask; controls whether the mic type group is
     * visible.
     */
    private boolean IsShowGroupMic = false;
    private View mMusicPageView, mMicPageView;
    private TabLayout mTabLayout;
    private int mTabIndex = 0;
    /**
     * Held only in memory, so each new fragment instance tries the system prompt before falling
     * back to the settings popup.
     */
    private boolean isAudioPermissionRequested = false;
    /**
     * Uptime stamps of the last three taps on the dB readout, oldest first.
     */
    long[] mHits = new long[3];


    public View getPlayOrPauseBtn() {
        return mPlayOrPause;
    }

    public void setPlayOrPauseSelected(boolean selected) {
        mPlayOrPause.setSelected(selected);
    }


    @Override
    protected void HandleFragmentVisible(boolean visible) {
        // Visibility callbacks can arrive while detached; the methods below need the activity.
        if (getActivity() == null) return;
        LogUtil.e(LogUtil.F, "=== MediaFrag==> " + (visible ? "显示" : "隐藏"));
        if (visible) {
            ResumeMusicPlay();
            ResumeMicDetection();
        } else {
            // Opening the play list hides this fragment but should not stop music or mic. The flag
            // is cleared here, so only that one hide is skipped.
            if (IsGoToPlayListPage) {
                IsGoToPlayListPage = false;
            } else {
                PauseMusicPlay();
                PauseMicDetection();
                // Sends the mic-mode command 43 with the current index, mic type and sensitivity.
                SendModeCommand(false);
            }
        }
    }


    public void ResumeMusicPlay() {
        // PlayOrPause is used here both to pause and to resume. Requiring flagPause and the music
        // tab stops this call from toggling playback the wrong way.
        if (mTabIndex == 0 && flagPause) {
            LogUtil.e(LogUtil.Music, "=== ResumeMusicPlay==>  暂停播放时 显示 --- 重新播放");
            parent.PlayOrPause(mPlayOrPause);
            flagPause = false;
            parent.setPowerOn(true);
        }
    }


    public void PauseMusicPlay() {
        // Calls the toggle only while playing, so a stopped player is not started by a hide.
        if (parent.IsPlaying()) {
            LogUtil.e(LogUtil.Music, "=== PauseMusicPlay==>  播放过程中 隐藏 --- 暂停");
            parent.PlayOrPause(mPlayOrPause);
            flagPause = true;
        }
    }


    public void ResumeMicDetection() {
        // Detection starts only on the mic tab; the call may prompt for the recording permission.
        if (mTabIndex == 1) {
            openAudioRecord_new();
        }
    }

    public void PauseMicDetection() {
        if (microphoneBinder != null) {
            microphoneBinder.stopNoiseDetection();
        }
    }


    @Override
    public void OnLazyLoadOnlyOnce() {
        // This can run before onActivityCreated has set parent, so parent is filled in here when
        // it is still null.
        if (parent == null) {
            parent = (StripControlActivity) getActivity();
        }
        bindMicrophoneService();
        MusicMediaManager.LoadLocalMusic(this, null);
    }

    private void bindMicrophoneService() {
        // Binds the music player service, passing the activity for both arguments, then binds the
        // mic service. IsServiceBind keeps the bind result so onDestroy unbinds only a real
        // binding.
        MusicPlayerManager.getInstance().BindService(parent, parent);
        Intent audioIntent = new Intent(parent, BulbMicrophoneService.class);
        IsServiceBind = parent.bindService(audioIntent, bulbAudioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored settings must load before the pages are built: initMicPage reads IsPhoneMic and
        // ResetMediaMode reads mMediaModeIndex.
        parent = (StripControlActivity) mActivity;
        device = parent.getDevice();
        IsPhoneMic = MySpUtil.getBoolean(parent, "Strip", "key_strip_mic_type", true); //Mic 类型信号变量
        mMediaModeIndex = MySpUtil.getInt(parent, "Strip", "key_strip_mic_option_index", 0);

        // Order matters. The two pages assign mMicModeGroup and mMusicModeGroup, which
        // ResetMediaMode uses. initTabLayout may call ResumeMusicPlay, which needs mPlayOrPause
        // from initMusicPage.
        initMicPage();
        initMusicPage();
        initTabLayout();
        ResetMediaMode();
        // Colorful or mic-support devices show both mode groups. Mic-support devices also hide
        // modes 03 and 04 in each group, leaving two modes; other devices hide both groups.
        if (parent.IsColorful() || parent.IsMicSupport()) {
            mMusicModeGroup.setVisibility(View.VISIBLE);
            mMicModeGroup.setVisibility(View.VISIBLE);
            int dark = parent.IsMicSupport() ? View.GONE : View.VISIBLE;
            mRootView.findViewById(R.id.strip_external_mic_mode_03).setVisibility(dark);
            mRootView.findViewById(R.id.strip_external_mic_mode_04).setVisibility(dark);
            mRootView.findViewById(R.id.strip_colorful_music_mode_03).setVisibility(dark);
            mRootView.findViewById(R.id.strip_colorful_music_mode_04).setVisibility(dark);
        } else {
            mMusicModeGroup.setVisibility(View.GONE);
            mMicModeGroup.setVisibility(View.GONE);
        }

        // Listeners are attached after ResetMediaMode, so its initial check() calls raise no
        // callbacks.
        mMusicModeGroup.setOnCheckedChangeListener(this);
        mMicTypeGroup.setOnCheckedChangeListener(this);
        mMicModeGroup.setOnCheckedChangeListener(this);
    }

    private void initMicPage() {
        // Each tap on the dB readout counts toward the triple tap that shows the mic type group.
        mRootView.findViewById(R.id.media_recording_db_layout).setOnClickListener(this);
        recordValue = mRootView.findViewById(R.id.media_recording_db_value);
        mMicWaveform = (WaveView) mRootView.findViewById(R.id.media_amplitude_wave);

        TextView micText = (TextView) mRootView.findViewById(R.id.media_mic_switcher_text);
        mMicSwitcher = mRootView.findViewById(R.id.media_mic_switcher);
        // Set before the listener is attached, so restoring the stored value sends nothing.
        mMicSwitcher.setChecked(!IsPhoneMic);
        mMicSwitcher.setOnCheckedChangeListener(this);
        mMicTypeGroup = mRootView.findViewById(R.id.media_rb_mic_group);
        mMicTypeGroup.clearCheck();
        if (IsPhoneMic) {
            mMicTypeGroup.check(R.id.media_phone_mic);
        } else {
            mMicTypeGroup.check(R.id.media_external_mic);
        }
        // The mic type group stays hidden until a triple tap on the dB readout.
        mMicTypeGroup.setVisibility(IsShowGroupMic ? View.VISIBLE : View.GONE);
        device.getDevice_id();
        mMicModeGroup = mRootView.findViewById(R.id.media_rg_external_mic);
        // Devices that are neither colorful nor mic-support get no switch and are forced to the
        // phone mic. The switch and group above still show the stored value.
        if (parent.IsColorful() || parent.IsMicSupport()) {
            mMicSwitcher.setVisibility(View.VISIBLE);
            micText.setVisibility(View.VISIBLE);
        } else {
            mMicSwitcher.setVisibility(View.GONE);
            micText.setVisibility(View.GONE);
            IsPhoneMic = true;
        }

        mSensityValue = (TextView) mRootView.findViewById(R.id.media_sensitivity_value);
        mSensitySeekBar = mRootView.findViewById(R.id.media_sensitivity_seekbar);
        mSensitySeekBar.setProgress(mSensityProgressr);
        mSensityValue.setText(mSensityProgressr + "%");
        mSensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSensityProgressr = progress;
                // A 0 is sent as 1, but the label shows the raw progress, so it can read 0%.
                if (mSensityProgressr <= 0) mSensityProgressr = 1;
                mSensityValue.setText(seekBar.getProgress() + "%");
                // Every progress step sends a command 43, so one drag sends many commands.
                SendModeCommand(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the final value is read again, clamped, shown and sent once more.
                mSensityProgressr = seekBar.getProgress();
                if (mSensityProgressr <= 0) mSensityProgressr = 1;
                mSensityValue.setText(mSensityProgressr + "%");
                SendModeCommand(false);
                LogUtil.e(LogUtil.TEST, "-- 【设置Mic】: 灵敏度= " + seekBar.getProgress() + "--------------------------------------------------");
            }
        });
    }

    private void initMusicPage() {
        mMusicName = (FocusTextView) mRootView.findViewById(R.id.media_player_music_name);
        mArtistName = (TextView) mRootView.findViewById(R.id.media_player_music_artist);
        mMusicImage = (ImageView) mRootView.findViewById(R.id.media_player_music_image);
        mMusicImage.setOnClickListener(this);
        ImageView media_select_list = (ImageView) mRootView.findViewById(R.id.media_player_list);
        // setImageTintList exists only from API 21, so older devices keep the icon's own colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            media_select_list.setImageTintList(ColorStateList.valueOf(android.graphics.Color.parseColor("#3078FD")));
        }
        media_select_list.setOnClickListener(this);
        mRootView.findViewById(R.id.media_player_next).setOnClickListener(this);
        mRootView.findViewById(R.id.media_player_previous).setOnClickListener(this);
        mPlayOrPause = (ImageView) mRootView.findViewById(R.id.media_player_play_or_pause);
        mPlayOrPause.setOnClickListener(this);
        mMusicDuration = mRootView.findViewById(R.id.media_player_music_duration);
        mMusicFlow = mRootView.findViewById(R.id.media_player_music_flow);
        mPlaySeekBar = mRootView.findViewById(R.id.media_player_seekbar);
        mPlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. The setProgress calls from setPlayProgress
                // arrive with fromUser false, so they do not seek back.
                if (fromUser) {
                    MusicPlayerManager.getInstance().SeekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The cover turns 0 to 360 degrees every 10 seconds at a constant rate and repeats without
        // end. ReloadMusicInfo starts and ends it.
        mAnimation = ObjectAnimator.ofFloat(mMusicImage, "rotation", 0, 360);
        mAnimation.setDuration(10000);
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(ObjectAnimator.RESTART);
        mMusicModeGroup = (RadioGroup) mRootView.findViewById(R.id.strip_colorful_mode_layout);
    }

    private void initTabLayout() {
        mMusicPageView = mRootView.findViewById(R.id.layout_media_music);
        mMicPageView = mRootView.findViewById(R.id.layout_media_mic);
        mTabLayout = mRootView.findViewById(R.id.tab_layout_strip_media);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);//设置tab模式，当前为系统默认模式
        mTabLayout.setTabTextColors(TAB_COLOR[0], TAB_COLOR[1]);//设置tab文字颜色
        mTabLayout.setSelectedTabIndicatorColor(TAB_COLOR[2]);//设置tab指示器颜色
        ViewCompat.setElevation(mTabLayout, 10);
        // Each tab's tag holds its index, which the listener reads back. The saved tab is selected
        // before the listener exists, so that selection raises no callback.
        for (int i = 0, length = TAB_TITLE.length; i < length; i++) {
            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setTag(i);
            tab.setText(TAB_TITLE[i]);
            mTabLayout.addTab(tab);
            if (i == mTabIndex) {
                tab.select();
            }
        }
        // Called directly because the listener is not attached yet; it sets page visibility and
        // runs the pause and resume logic for the first tab.
        SwitchPager(mTabIndex);
        mTabLayout.addOnTabSelectedListener(new MySimpleTabLayoutSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = (int) tab.getTag();
                SwitchPager(pos);
            }
        });
    }

    private void SwitchPager(int pos) {
        // Only the tab positions that exist are handled.
        if (pos >= TAB_TITLE.length) {
            return;
        }
        if (pos == 0) {
            mMusicPageView.setVisibility(View.VISIBLE);
            mMicPageView.setVisibility(View.GONE);
        } else if (pos == 1) {
            mMusicPageView.setVisibility(View.GONE);
            mMicPageView.setVisibility(View.VISIBLE);
        }
        mTabIndex = pos;
        onHandlePageSelected(mTabIndex);
    }


    private void onHandlePageSelected(int position) {
        // Music tab: resume music a hide had paused, and stop detection. Mic tab: start detection,
        // pause music, and send the mic-mode command so the device switches modes.
        if (position == 0) {
            ResumeMusicPlay();
            PauseMicDetection();
        } else if (position == 1) {
            ResumeMicDetection();
            PauseMusicPlay();
            SendModeCommand(false);
        }
    }



    @Override
    protected int setContentView() {
        return R.layout.fragment_strip_media;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback and detection with the view. The service stays bound until onDestroy.
        if (parent.IsPlaying()) {
            parent.PlayOrPause(mPlayOrPause);
        }
        if (microphoneBinder != null) {
            microphoneBinder.stopNoiseDetection();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if bindService reported success, then clears the flag so a second call
        // cannot unbind again.
        if (bulbAudioConnection != null && IsServiceBind) {
            parent.unbindService(bulbAudioConnection);
            IsServiceBind = false;
        }
        getActivity().stopService(new Intent(getActivity(), BulbMicrophoneService.class));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked means external mic. Only the switch to external sends a mode command. The
        // check() call below reaches the RadioGroup listener, which ignores it because no button
        // is pressed.
        IsPhoneMic = !isChecked;
        if (IsPhoneMic) {
            mMicTypeGroup.check(R.id.media_phone_mic);
        } else {
            mMicTypeGroup.check(R.id.media_external_mic);
            SendModeCommand(false);
        }
        MySpUtil.putBoolean(parent, "Strip", "key_strip_mic_type", IsPhoneMic);
    }

    private void doMultiClickTask() {
        // Shifts the stamps left and appends now. Taps at 1000, 1200 and 1400 ms give
        // mHits[0]=1000 ≥ 1400-500=900, so three taps within 0.5 s toggle the group.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        //间隔0.5秒为有效连击
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            IsShowGroupMic = !IsShowGroupMic;
            mMicTypeGroup.setVisibility(IsShowGroupMic ? View.VISIBLE : View.GONE);
            // A fresh array means a fourth quick tap starts a new count and does not toggle again.
            mHits = null;
            mHits = new long[3];
        }
    }

    ///////////////////////////////////////////////////
    //////////////////      监听事件    /////////////////
    ///////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.media_recording_db_layout:
                doMultiClickTask();
                break;

            case R.id.media_mic_switcher:
                // Same logic as the switch listener: toggle, send a mode command only for the
                // external mic, and store the choice.
                IsPhoneMic = !IsPhoneMic;
                if (IsPhoneMic) {
                    mMicTypeGroup.check(R.id.media_phone_mic);
                } else {
                    mMicTypeGroup.check(R.id.media_external_mic);
                    SendModeCommand(false);
                }
                MySpUtil.putBoolean(parent, "Strip", "key_strip_mic_type", IsPhoneMic);
                break;

            case R.id.media_player_music_image:
                break;

            case R.id.media_player_list:
                Bundle bundle = new Bundle();
                // Passes the current playing state to the play list page. IsGoToPlayListPage makes
                // the hide that follows keep music and mic running.
                bundle.putBoolean("isPlaying", parent.IsPlaying());
                parent.setPlayListFrag(openPage("PlayList", bundle, CoreAnim.none, true));
                parent.setIsMainPage(false);
                IsGoToPlayListPage = true;
                break;

            case R.id.media_player_next:
                parent.PlayNextMusic();
                break;
            case R.id.media_player_previous:
                parent.PlayPreMusic();
                break;

            case R.id.media_player_play_or_pause:
                // Pausing is immediate. Starting first sends the music-mode command 43 (mic 0),
                // then toggles play 300 ms later through a Handler on the click thread's looper.
                if (parent.IsPlaying()) {
                    parent.PlayOrPause(view);
                } else {
                    SendModeCommand(true);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            parent.PlayOrPause(view);
                        }
                    }, 300);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Only buttons the user pressed go on. Programmatic check() calls from the mic switch sync
        // return here.
        if (!radioGroup.findViewById(i).isPressed()) return;
        if (radioGroup == mMicTypeGroup) {
            switch (i) {
                case R.id.media_external_mic:
                    IsPhoneMic = false;
                    MySpUtil.putBoolean(parent, "Strip", "key_strip_mic_type", IsPhoneMic);
                    SendModeCommand(false);
                    break;

                case R.id.media_phone_mic:
                    IsPhoneMic = true;
                    MySpUtil.putBoolean(parent, "Strip", "key_strip_mic_type", IsPhoneMic);
                    break;
            }
        } else if (radioGroup == mMusicModeGroup || radioGroup == mMicModeGroup) {
            // IsSame starts true, so an id no case matches changes nothing. Example: index 1 and
            // the user taps mode_03. IsSame is false and the index becomes 2; it is then stored,
            // sent, and copied to the other group.
            boolean IsSame = true;
            switch (i) {
                case R.id.strip_external_mic_mode_01:
                case R.id.strip_colorful_music_mode_01:
                    IsSame = mMediaModeIndex == 0;
                    mMediaModeIndex = 0;
                    break;

                case R.id.strip_external_mic_mode_02:
                case R.id.strip_colorful_music_mode_02:
                    IsSame = mMediaModeIndex == 1;
                    mMediaModeIndex = 1;
                    break;


                case R.id.strip_external_mic_mode_03:
                case R.id.strip_colorful_music_mode_03:
                    IsSame = mMediaModeIndex == 2;
                    mMediaModeIndex = 2;
                    break;

                case R.id.strip_external_mic_mode_04:
                case R.id.strip_colorful_music_mode_04:
                    IsSame = mMediaModeIndex == 3;
                    mMediaModeIndex = 3;
                    break;
            }
            if (IsSame) return;
            MySpUtil.putInt(parent, "Strip", "key_strip_mic_option_index", mMediaModeIndex);
            // A change from the music group sends the music variant (mic 0); a change from the mic
            // group sends the mic variant, which carries the current mic type.
            SendModeCommand(radioGroup == mMusicModeGroup);
            ResetMediaMode(radioGroup);
        }
    }


    /**
     * Builds one CRLF-terminated JSON line for command 43; the 3 is passed through unchanged.
     * Example: index 2, external mic, sensitivity 50 gives
     * {"cmd":43,"index":2,"mic":1,"sensity":50}. The music variant always sends mic 0.
     */
    private void SendModeCommand(boolean isMusic) {
        if (isMusic) {
            //循环音乐模式
            device.sendCommand("{\"cmd\":43,\"index\":" + mMediaModeIndex + ",\"mic\":0,\"sensity\":" + mSensityProgressr + "}\r\n" ,3);
            LogUtil.e(LogUtil.TEST, "-- 【炫彩_音乐_模式43】:  index= " + mMediaModeIndex);
        } else {
            // 循环麦克风模式
            device.sendCommand("{\"cmd\":43,\"index\":" + mMediaModeIndex + ",\"mic\":" + (IsPhoneMic ? 0 : 1) + ",\"sensity\":" + mSensityProgressr + "}\r\n",3);
            LogUtil.e(LogUtil.TEST, "-- 【炫彩_外麦_模式43】:  index= " + mMediaModeIndex);
        }
    }


    /**
     * Copies the index into the group that was not touched. Its listener is removed during
     * clearCheck and check so those calls do not feed back into onCheckedChanged; an index outside
     * 0 to 3 leaves it cleared.
     */
    private void ResetMediaMode(RadioGroup radioGroup) {
        if (radioGroup == mMusicModeGroup) {
            mMicModeGroup.setOnCheckedChangeListener(null);
            mMicModeGroup.clearCheck();
            if (mMediaModeIndex == 0) {
                mMicModeGroup.check(R.id.strip_external_mic_mode_01);
            } else if (mMediaModeIndex == 1) {
                mMicModeGroup.check(R.id.strip_external_mic_mode_02);
            }  else if (mMediaModeIndex == 2) {
                mMicModeGroup.check(R.id.strip_external_mic_mode_03);
            }else if (mMediaModeIndex == 3) {
                mMicModeGroup.check(R.id.strip_external_mic_mode_04);
            }
            mMicModeGroup.setOnCheckedChangeListener(this);
        } else if (radioGroup == mMicModeGroup) {
            mMusicModeGroup.setOnCheckedChangeListener(null);
            mMusicModeGroup.clearCheck();
            if (mMediaModeIndex == 0) {
                mMusicModeGroup.check(R.id.strip_colorful_music_mode_01);
            } else if (mMediaModeIndex == 1) {
                mMusicModeGroup.check(R.id.strip_colorful_music_mode_02);
            } else if (mMediaModeIndex == 2) {
                mMusicModeGroup.check(R.id.strip_colorful_music_mode_03);
            }else if (mMediaModeIndex == 3) {
                mMusicModeGroup.check(R.id.strip_colorful_music_mode_04);
            }
            mMusicModeGroup.setOnCheckedChangeListener(this);
        }
    }


    /**
     * Sets both groups from the stored index at start-up, before any listener is attached.
     */
    private void ResetMediaMode() {
        mMicModeGroup.clearCheck();
        mMusicModeGroup.clearCheck();
        if (mMediaModeIndex == 0) {
            mMicModeGroup.check(R.id.strip_external_mic_mode_01);
            mMusicModeGroup.check(R.id.strip_colorful_music_mode_01);
        } else if (mMediaModeIndex == 1) {
            mMicModeGroup.check(R.id.strip_external_mic_mode_02);
            mMusicModeGroup.check(R.id.strip_colorful_music_mode_02);
        }else if (mMediaModeIndex == 2) {
            mMicModeGroup.check(R.id.strip_external_mic_mode_03);
            mMusicModeGroup.check(R.id.strip_colorful_music_mode_03);
        } else if (mMediaModeIndex == 3) {
            mMicModeGroup.check(R.id.strip_external_mic_mode_04);
            mMusicModeGroup.check(R.id.strip_colorful_music_mode_04);
        }
    }


    ///////////////////////////////////////////////////
    //////////////////      麦克风处理    /////////////////
    ///////////////////////////////////////////////////
    public boolean openAudioRecord_new() {
        boolean hasPermission = true;
        // Below Android M the runtime checks are skipped and recording starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                // On the first ask, or when a rationale is allowed, the system prompt is shown;
                // otherwise the user is sent to settings by a popup.
                boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
                // isAudioPermissionRequested is set on the first request, so later denials without
                // a rationale go to the settings popup.
                if (!isAudioPermissionRequested || shouldProvideRationale) {
                    isAudioPermissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                } else {
                    RxPermissionsUtil.ShowSetPermissionPopupView(parent, getString(R.string.record_auth_failed), false);
                }
            }
            // Even with the permission granted, PermissionHelper.isAudioEnable must pass; if it
            // fails, the same popup is shown.
            if (hasPermission && !PermissionHelper.isAudioEnable()) {
                hasPermission = false;
                RxPermissionsUtil.ShowSetPermissionPopupView(parent, getString(R.string.record_auth_failed), false);
            }
            if (!hasPermission) {
                return false;
            }
        }
        // Returns false while the service is not yet connected. Detection then starts only on a
        // later resume or tab switch.
        return toStartRecord();
    }

    private boolean toStartRecord() {
        if (microphoneBinder != null) {
            microphoneBinder.startNoiseDetection(this);
            return true;
        }
        return false;
    }


    @Override
    public void onMicData(short[] buffer) {
        // A null buffer counts as empty. Every 8th sample goes to the waveform, so 1024 samples
        // add 128 points.
        int len = buffer == null ? 0 : buffer.length;
        int delta = 8;
        for (int i = 0; i < len; i += delta) {
            mMicWaveform.addData(buffer[i]);
        }
    }

    @Override
    public void onMicVolume(final double db_Value) {
        // The dB reading is cut to an int. Display and sending run on the UI thread through
        // runOnUiThread.
        final int volume0 = (int) db_Value;
        // 传给设备
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Colorful devices show and send dB minus 20, floored at 0: 65.7 becomes 65, then
                // 45, and 15 becomes 0. Other devices show the raw value.
                int value = volume0 - 20;
                if (value <= 0) value = 0;
                String curVolume = parent.IsColorful() ? value + "" : volume0 + "";
                recordValue.setText(curVolume);
                LogUtil.e(LogUtil.Mic, "=== 灯带Mic监听---> 参考分贝= " + curVolume);
                // With the external mic, the reading is only displayed; the device gets no level
                // command.
                if (!IsPhoneMic) {
                    return;
                }
                // Devices that are neither colorful nor mic-support get command 6 with RGB from
                // parent.getColors. A nonzero colors[5] adds smooth 1 with that value as "t". The
                // others get command 44 with afc set to the offset value and freq 0.
                if (!parent.IsColorful() && !parent.IsMicSupport()) {
                    int[] colors = parent.getColors(volume0);
                    parent.setPowerOn(true);
                    if (colors[5] == 0) {
                        device.sendCommand("{\"cmd\":6,\"r\":" + colors[0] + ",\"g\":" + colors[1] + ",\"b\":" + colors[2] + ",\"w\":0,\"m\":0,\"smooth\":0}\r\n", 3);
                    } else {
                        device.sendCommand("{\"cmd\":6,\"r\":" + colors[0] + ",\"g\":" + colors[1] + ",\"b\":" + colors[2] + ",\"w\":0,\"m\":0,\"smooth\":1,\"t\":" + colors[5] + "}\r\n", 3);
                    }
                    LogUtil.e(LogUtil.TEST, "-- 【普通_声音6】:  Value = " + volume0 + " ---> RGB(5)= " + colors[0] + "," + colors[1] + "," + colors[2] + ", 0,0\n       ------------------------------------------------------------------");
                    LogUtil.e(LogUtil.Mic, "=== Mic 声音采集:  Value = " + volume0 + " ---> RGB(5)= " + colors[0] + "," + colors[1] + "," + colors[2] + ", 0,0\n       ------------------------------------------------------------------");
                } else {
                    device.sendCommand("{\"cmd\":44,\"afc\":" + value + ",\"freq\":0}\r\n",3);
                    LogUtil.e(LogUtil.TEST, "-- 【炫彩_声音44】:  " + "幅值= " + value + ", 频率= 0");
                }
            }
        });
    }

    public void onMusicPrepared(LocalTrack track) {
        // A newly prepared track refreshes the title, artist, duration and play state.
        ReloadMusicInfo(track, 0);
    }

    public void setPlayProgress(int progress) {
        // The seek bar max is the track duration, so progress uses the same unit, which
        // formatTimeStr reads as milliseconds.
        mPlaySeekBar.setProgress(progress);
        mMusicFlow.setText(formatTimeStr(progress));
    }

    public void ReloadMusicInfo(LocalTrack track, float leftTime) {
        // The cover spins only while playing; end() stops it otherwise.
        if (parent.IsPlaying())
            mAnimation.start();
        else
            mAnimation.end();
        mMusicName.setText(track.getTitle());
        mArtistName.setText(track.getArtist());
        mPlaySeekBar.setMax((int) track.getDuration());
        mMusicDuration.setText(formatTimeStr(track.getDuration()));
        mPlayOrPause.setSelected(parent.IsPlaying());
    }


    public String formatTimeStr(long time) {
        StringBuffer buffer = new StringBuffer();
        // Hours are dropped. 3725000 ms gives minutes (3725000 % 3600000)/60000 = 2 and seconds
        // (3725000 % 60000)/1000 = 5, so "02:05".
        int minutes = (int) (time % (60 * 60 * 1000) / (1000 * 60));
        int seconds = (int) (time % (60 * 1000) / 1000);
        return buffer.append(unitFormat(minutes))
                .append(":")
                .append(unitFormat(seconds))
                .toString();
    }

    public String unitFormat(int time) {
        String timeStr;
        // Pads 0 to 9 to two digits; negatives and values of 10 or more print as they are.
        if (time >= 0 && time < 10) {
            timeStr = "0" + Integer.toString(time);
        } else {
            timeStr = "" + time;
        }
        return timeStr;
    }


    private ServiceConnection bulbAudioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the binder for starting and stopping detection; a disconnect leaves the old
            // reference in place.
            microphoneBinder = (BulbMicrophoneService.MicrophoneBinder) service;
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Set when the play list opens and cleared by the next hide in HandleFragmentVisible.
     */
    private boolean IsGoToPlayListPage = false;
}

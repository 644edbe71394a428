/*
 * Keeps a shared, sorted list of local tracks and a current queue position, with the position's
 * track path saved in preferences. Loading first requests storage and record-audio permissions. A
 * background thread then reads the songs, sorts them newest-first by per-path times stored in
 * preferences, swaps the list in, and re-aligns the queue index with the saved path before
 * notifying the listener. Scanning asks the media scanner to index storage roots and, after every
 * path reports, either signals completion or loads the list. Previous and next wrap around at both
 * ends. When permission is refused, the code ends the activity, goes back, or shows a dialog that
 * ends it.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LocalMusic;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;

import android.Manifest;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MusicMediaManager {

    /**
     * Volatile so a list swapped in by a loading thread is seen by other threads. The list is
     * replaced whole, never edited in place, so a reference obtained earlier keeps pointing at the
     * older list.
     */
    private static volatile List<LocalTrack> LocalTrackList = new ArrayList<>();
    /**
     * Position into LocalTrackList. It is reset by syncQueueIndex after every load, because
     * sorting can move tracks.
     */
    private static int queueIndex = 0;

    public static List<LocalTrack> getLocalTracks() {
        return LocalTrackList;
    }

    public static LocalTrack getLocalTrackInQueue() {
        return getLocalTrackInQueue(queueIndex);
    }

    /**
     * Returns null when there is no list or the index is past the end. For example, with 3 tracks,
     * index 3 gives null.
     */
    public static LocalTrack getLocalTrackInQueue(int index) {
        if (LocalTrackList == null || index >= LocalTrackList.size()) {
            return null;
        }
        return LocalTrackList.get(index);
    }

    public static int getQueueIndex() {
        return queueIndex;
    }

    /**
     * The index is stored as given. The chosen track's path is then saved so syncQueueIndex can
     * find the same track after a reload reorders the list. If the index is past the end,
     * queueIndex still changes, but nothing is saved and null is returned.
     */
    public static String setQueueIndex(int index) {
        if (LocalTrackList.size() == 0) {
            return null;
        }
        queueIndex = index;

        LocalTrack localTrack = getLocalTrackInQueue();
        if (localTrack == null) return null;
        String path = localTrack.getPath();
        MySpUtil.putString(GlobalApplication.getContext(), "Music", "key_music_path", path);
        return path;
    }

    /**
     * Matches the saved path against the list; the first equal path wins. For example, if the
     * saved track ends up at position 4 after sorting, queueIndex becomes 4. With no saved path or
     * no match, it falls back to position 0 and saves that track's path instead.
     */
    public static String syncQueueIndex() {
        if (LocalTrackList.size() == 0) {
            return null;
        }
        String path = MySpUtil.getString(GlobalApplication.getContext(), "Music", "key_music_path", "");
        if (path != null && !"".equals(path)) {
            int size = LocalTrackList.size();
            for (int i = 0; i < size; i++) {
                LocalTrack localTrack = LocalTrackList.get(i);
                if (localTrack != null && path.equals(localTrack.getPath())) {
                    queueIndex = i;
                    return path;
                }
            }
        }
        queueIndex = 0;
        path = LocalTrackList.get(queueIndex).getPath();
        MySpUtil.putString(GlobalApplication.getContext(), "Music", "key_music_path", path);

        return path;
    }

    /**
     * From the first track this wraps to the last. For example, with queueIndex 0 and 5 tracks: -1
     * + 5 = 4.
     */
    public static int getPreQueueIndex() {
        int index = queueIndex - 1;
        if (index >= 0) {
            return index;
        } else {
            return index + LocalTrackList.size();//完成循环
        }
    }

    /**
     * From the last track this wraps to the first. For example, with queueIndex 4 and 5 tracks, 4
     * is not below 4, so the result is 0.
     */
    public static int getNextQueueIndex() {
        if (queueIndex < LocalTrackList.size() - 1) {
            return queueIndex + 1;
        } else {
            return 0;//完成循环
        }
    }

    /**
     * Called on the loading thread with the newly swapped-in list.
     */
    public interface MusicLoadListener {
        void onLoadMusicComplish(List<LocalTrack> LocalTrackList);
    }

    public interface MusicScanListener {
        void onMusicScanBegin();

        void onMusicScanComplish();
    }

    /**
     * The loaded flag is cleared first, so it reads false until the background thread finishes and
     * sets it back to true.
     */
    public static void LoadLocalMusic(final FragmentActivity activity, final MusicLoadListener loadListener) {
        MySpUtil.putBoolean(activity, "Music", "key_strip_music_loaded_flag", false);

        RxPermissionsUtil.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, new RxPermissionsUtil.OnRequestPermissionListener() {

            @Override
            public void onPermissionsAgree(Permission permission) {
                // The agree callback carries one permission. Only the storage grant starts a load,
                // so the record-audio grant does not start a second one.
                if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    // The list is built on a plain thread and swapped in once complete, and the
                    // listener is called on this thread, not the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            LocalMusic localMusic = new LocalMusic(activity);

                            // Copies into a new list so sorting does not touch the list LocalMusic
                            // returned; lists of 0 or 1 tracks are not sorted.
                            List<LocalTrack> tracks = new ArrayList<>(localMusic.getLocalSongs());
                            if (tracks.size() > 1) {
                                Collections.sort(tracks, new SortByCreateTime());    //使用自定义Collection的sort()方法进行排序
                            }
                            // Assigned only after sorting, so other threads never see a
                            // half-sorted list.
                            LocalTrackList = tracks;
                            // Must follow the assignment, because it searches LocalTrackList to
                            // restore the position.
                            syncQueueIndex();

                            MySpUtil.putBoolean(activity, "Music", "key_strip_music_loaded_flag", true);

                            // 通知完成
                            if (loadListener != null) {
                                loadListener.onLoadMusicComplish(LocalTrackList);
                            }

                        }
                    }).start();

                }

            }

            /**
             * 拒绝授权， 直接退出
             */
            @Override
            public void onShouldShowRequestPermissionRationale() {
                LogUtil.e(LogUtil.Music, "=== 由于本次拒绝 读取文件权限，加载音乐失败，直接退出MusicActivity");

                activity.finish();
            }

            @Override
            public void onPermissionsFailCloseAsk() {
                LogUtil.e(LogUtil.Music, "=== 拒绝权限（不再询问），弹提示框 提示");

                showTip(activity);
            }
        });


    }

    /**
     * Same flow as the activity variant, but it never touches the loaded flag and reads songs
     * through the fragment's host activity.
     */
    public static void LoadLocalMusic(final Fragment fragment, final MusicLoadListener loadListener) {
        RxPermissionsUtil.requestPermissions(fragment, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, new RxPermissionsUtil.OnRequestPermissionListener() {

            @Override
            public void onPermissionsAgree(Permission permission) {
                if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            LocalMusic localMusic = new LocalMusic(fragment.getActivity());

                            List<LocalTrack> tracks = new ArrayList<>(localMusic.getLocalSongs());
                            if (tracks.size() > 1) {
                                Collections.sort(tracks, new SortByCreateTime());    //使用自定义Collection的sort()方法进行排序
                            }
                            LocalTrackList = tracks;
                            syncQueueIndex();

                            // 通知完成
                            if (loadListener != null) {
                                loadListener.onLoadMusicComplish(LocalTrackList);
                            }

                        }
                    }).start();

                }

            }

            /**
             * 拒绝授权， 返回上一页
             */
            @Override
            public void onShouldShowRequestPermissionRationale() {
                LogUtil.e(LogUtil.Music, "=== onShouldShowRequestPermissionRationale()");

                // Only the two known host activity types are sent back; any other host is left as
                // it is.
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof Ui4_DeviceControlActivity) {
                    ((Ui4_DeviceControlActivity) activity).goBack();
                } else if (activity instanceof Ui4_OTPControlActivity) {
                    ((Ui4_OTPControlActivity) activity).goBack();
                }
            }

            @Override
            public void onPermissionsFailCloseAsk() {
                LogUtil.e(LogUtil.Music, "=== onPermissionsFailCloseAsk()");

                showTip(fragment.getActivity());
            }
        });


    }


    // 弹出框，让 用户手动 设置 去后台 开启权限
    private static void showTip(final FragmentActivity activity) {

        //拒绝权限（不再询问），弹提示框 提示

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("DoHome");
        builder.setMessage(R.string.permission_tip);
        // The only way out of the dialog, since it cannot be cancelled. Confirming ends the
        // activity.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
                dialogInterface.dismiss();
            }
        });

        //设置AlterDialog上的任何控件都不能将其关闭
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Set when a scan thread starts and read when it finishes, to log how long the scan took.
     */
    private static long startScanTime = 0;

    /*
     * 调用音乐扫描
     * 如果是扫描完成， 回调了 scanListener
     * */
    public static void StartToScanLocalMusic(final FragmentActivity activity, String[] paths, final MusicScanListener scanListener, final MusicLoadListener loadListener) {
        // 扫描开始
        if (scanListener != null) {
            // Called on the caller's thread before the scan thread starts.
            scanListener.onMusicScanBegin();
        }

        // With no paths given, the external storage root and the app's root path are scanned.
        if (paths == null) {
            paths = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath(), GlobalApplication.getAbsoluteRootPath()};
        }

        final String[] finalPaths = paths;
        new Thread(new Runnable() {
            @Override
            public void run() {
                startScanTime = System.currentTimeMillis();
                LogUtil.e(LogUtil.Music, "=== 音乐扫描 开始= " + startScanTime);
                // The completion callback runs once per entry in finalPaths; only the last run
                // notifies or reloads.
                final AtomicInteger remaining = new AtomicInteger(finalPaths.length);
                MediaScannerConnection.scanFile(activity, finalPaths, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Only the last path to report continues. For example, with 2 paths the
                        // first callback takes the count to 1 and returns; the second takes it to
                        // 0 and proceeds.
                        if (remaining.decrementAndGet() > 0) {
                            return;
                        }
                        LogUtil.e(LogUtil.MusicState, "=== MusicMediaMag: onScanCompleted-- 01");
                        long time = System.currentTimeMillis() - startScanTime;
                        LogUtil.e(LogUtil.Music, "=== 音乐扫描 耗时= " + time + " ( " + (time / 1000) + " 秒）");
                        // 有 scanListener 时只通知扫描完成，否则直接加载音乐
                        if (scanListener != null) {
                            scanListener.onMusicScanComplish();
                        } else {
                            // Loading from here goes through the permission request again before
                            // reading songs.
                            LoadLocalMusic(activity, loadListener);
                        }

                        // Set after either branch, so it marks a finished scan whether or not the
                        // list was reloaded.
                        MySpUtil.putBoolean(activity, "Music", "key_strip_music_scaned_flag", true);

                    }
                });
            }
        }).start();


    }

    //这个用于自定义的Collection的sort()方法进行排序使用的。
    private static class SortByCreateTime implements Comparator<LocalTrack> {

        /**
         * Orders by the time saved under each track's path, newest first. A path with nothing
         * saved reads as 0 and sorts last. For example, o1=100 and o2=200 gives 1, so o2 comes
         * first. Preferences are read on every comparison.
         */
        public int compare(LocalTrack o1, LocalTrack o2) {

            //歌曲创建时间降序
            long o1Time = MySpUtil.getLong(GlobalApplication.getContext(), "Music", o1.getPath(), 0);
            long o2Time = MySpUtil.getLong(GlobalApplication.getContext(), "Music", o2.getPath(), 0);

            if (o1Time < o2Time) {
                return 1;
            } else if (o1Time > o2Time) {
                return -1;
            }

            return 0;
        }
    }


}

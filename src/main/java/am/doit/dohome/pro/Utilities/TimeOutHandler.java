/*
 * Keeps one app-wide loading popup built with XPopup, whose state lives in static fields shared by
 * every call. Each ShowProgress overload funnels into a builder that first closes any current
 * popup without callbacks, stores the new handler, posts mTimeOutRunnable on the new popup view
 * and shows it. If that timer fires, the popup is closed and the handler gets handleDismiss and
 * then handleTimeOut. dismissProgress cancels the timer and can hold the popup open until a
 * minimum display time has passed, while dismissProgressImmediately closes it at once.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.R;

import android.app.Activity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

public class TimeOutHandler {

    private static Activity mActivity;
    private static BasePopupView loadingPopup;
    /**
     * Minimum display time in seconds; dismissProgress multiplies it by 1000 and compares it with
     * the elapsed milliseconds.
     */
    private static long mTimeOutMin; // Min time out
    /**
     * Wall-clock milliseconds taken just after the popup was shown by the overload that takes a
     * minimum; dismissProgress measures elapsed time from here.
     */
    private static long mStartTimeMillis; // Start Timestamp
    private static boolean mIsProgressShow = false;

    public static boolean isShow() {
        return mIsProgressShow;
    }

    public interface ITimeOutHandler {
        void handleTimeOut(); // 超时后调用
        void handleDismiss(); // 关闭加载窗口后调用
    }

    /**
     * Runs when the timeout expires; dismissProgressImmediately(true) fires handleDismiss first,
     * then handleTimeOut is called on the same handler.
     */
    private static Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // 超过超时时间
            dismissProgressImmediately(true);
            if(mTimeOutHandler != null){
                mTimeOutHandler.handleTimeOut();
            }
        }
    };

    /**
     * Replaced on every successful show, so callbacks always go to the handler of the popup
     * currently shown.
     */
    public static ITimeOutHandler mTimeOutHandler = null;

    public static void ShowProgress(Activity context, long timeOutSec){
        ShowProgress(context, timeOutSec, context.getString(R.string.loading), true, null);
    }

    public static void ShowProgress(Activity context, long timeOutSec, String message){
        ShowProgress(context, timeOutSec, message, true, null);
    }

    /**
     * Uses a default timeout of 20 seconds.
     */
    public static void ShowProgress(Activity context, String message, ITimeOutHandler timeOutHandler){
        ShowProgress(context, 20, message, true, timeOutHandler);
    }

    public static void ShowProgress(Activity context, long timeOutSec, long timeOutMin, String message, ITimeOutHandler timeOutHandler){
        ShowProgress(context, timeOutSec, timeOutMin, true, message, timeOutHandler);
    }

    /**
     * The minimum and start time are stored after the show call. For example, with timeOutMin 2
     * and dismissProgress called 500 ms later, the popup stays up another 1500 ms.
     */
    public static void ShowProgress(Activity context, long timeOutSec, long timeOutMin, boolean dismissOnBackPress, String message, ITimeOutHandler timeOutHandler){
        mActivity = context;
        ShowProgress(context, timeOutSec, dismissOnBackPress, message, true, timeOutHandler);
        mTimeOutMin = timeOutMin;
        mStartTimeMillis = System.currentTimeMillis();
    }

    public static void ShowProgress(Activity context, long timeOutSec, String message, ITimeOutHandler timeOutHandler){
        mActivity = context;
        ShowProgress(context, timeOutSec, message, true, timeOutHandler);
        // Zeroing both makes elapsed time equal to the current epoch milliseconds, which always
        // meets a zero minimum, so dismissProgress closes at once.
        mTimeOutMin = mStartTimeMillis = 0L;
    }

    public static void ShowProgress(Activity context, long timeOutSec, String message, boolean style_vertical, ITimeOutHandler timeOutHandler){

        // A null or finishing activity cannot host a window, so only an error is logged and no
        // state changes.
        if(context != null && !context.isFinishing()){
            // Closes an existing popup without calling its handler, so the old handler gets no
            // handleDismiss when it is replaced.
            dismissProgressImmediately(false);
            mTimeOutHandler = timeOutHandler;

            int xpopup_loading_bg = style_vertical ? R.layout.my_xpopup_loading_vertical_black : R.layout.my_xpopup_loading_horizontal;

            loadingPopup = new XPopup.Builder(context)
                    .dismissOnTouchOutside(false)
                    .asLoading(message)
                    .bindLayout(xpopup_loading_bg);

            // The timer is posted on this popup view, so removeCallbacks on the same view cancels
            // it. For example, timeOutSec 20 gives a 20000 ms delay.
            loadingPopup.postDelayed(mTimeOutRunnable, timeOutSec * 1000);
            loadingPopup.show();
            mIsProgressShow = true;
        }else{
            LogUtil.e("TimeOutHandler", "Error: Activity is Null Or in Finishing");
        }
    }

    /**
     * Same flow as the previous overload, except that the caller chooses whether the back key may
     * close the popup.
     */
    public static void ShowProgress(Activity context, long timeOutSec, boolean dismissOnBackPress, String message, boolean style_vertical, ITimeOutHandler timeOutHandler){

        if(context != null && !context.isFinishing()){
            dismissProgressImmediately(false);
            mTimeOutHandler = timeOutHandler;

            int xpopup_loading_bg = style_vertical ? R.layout.my_xpopup_loading_vertical_black : R.layout.my_xpopup_loading_horizontal;

            loadingPopup = new XPopup.Builder(context)
                    .dismissOnTouchOutside(false)
                    .dismissOnBackPressed(dismissOnBackPress)
                    .asLoading(message)
                    .bindLayout(xpopup_loading_bg);

            loadingPopup.postDelayed(mTimeOutRunnable, timeOutSec * 1000);
            loadingPopup.show();
            mIsProgressShow = true;
        }else{
            LogUtil.e("TimeOutHandler", "Error: Activity is Null Or in Finishing");
        }
    }

    /**
     * The whole build is posted to the UI thread so it can be called from a worker thread; the
     * activity check runs on the calling thread.
     */
    public static void ShowProgressInThread(final Activity context, long timeOutSec, String message, boolean style_vertical, ITimeOutHandler timeoutHandler){
        if(context != null && !context.isFinishing()){

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressImmediately(false);
                    mTimeOutHandler = timeoutHandler;

                    int xpopup_loading_bg = style_vertical ? R.layout.my_xpopup_loading_vertical_black : R.layout.my_xpopup_loading_horizontal;

                    loadingPopup = new XPopup.Builder(context)
                            .dismissOnTouchOutside(false)
                            .asLoading(message)
                            .bindLayout(xpopup_loading_bg);

                    loadingPopup.postDelayed(mTimeOutRunnable, timeOutSec * 1000);
                    loadingPopup.show();
                    mIsProgressShow = true;
                }
            });
        }else{
            LogUtil.e("TimeOutHandler", "Error: Activity is Null Or in Finishing");
        }
    }

    public static void dismissProgress(boolean bInvokeTimeoutHandler){

        if(loadingPopup == null){
            return;
        }

        // Elapsed milliseconds since the recorded start time.
        long delay = System.currentTimeMillis() - mStartTimeMillis;

        // Cancelled first so the timeout cannot fire during a deferred close.
        loadingPopup.removeCallbacks(mTimeOutRunnable);

        // Dismiss Immediately
        if(delay >= mTimeOutMin * 1000){
            loadingPopup.dismiss();
            loadingPopup = null;
            mIsProgressShow = false;

            if(bInvokeTimeoutHandler){
                if(mTimeOutHandler != null){
                    mTimeOutHandler.handleDismiss();
                }
            }
        }else{ // Dismiss Later
            // Remaining wait time. For example, with a 3 s minimum and 1200 ms elapsed, the close
            // is posted 1800 ms later.
            delay = mTimeOutMin * 1000 - delay;

            LogUtil.e(LogUtil.TIMEOUT, String.format(" === Dismiss(begin) " + "计划延迟 %1$d, 最短延迟: %2$d", delay, mTimeOutMin * 1000));

            // Kept for the identity check in the deferred runnable.
            final BasePopupView popup = loadingPopup;
            loadingPopup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long delay = System.currentTimeMillis() - mStartTimeMillis;

                    LogUtil.e(LogUtil.TIMEOUT, String.format(" === Dismiss(end)   " + "实际延迟 %1$d，期望值: %2$d", delay, mTimeOutMin * 1000));

                    // A new popup may have been shown or closed during the wait, so only the
                    // popup this close was planned for is checked; the handler call is guarded by this check.
                    if(loadingPopup == popup){
                        loadingPopup.dismiss();
                        loadingPopup = null;
                        mIsProgressShow = false;

                        if(bInvokeTimeoutHandler){
                            if(mTimeOutHandler != null){
                                mTimeOutHandler.handleDismiss();
                            }
                        }
                    }
                }
            }, delay);
        }
    }

    /**
     * Skips the minimum display time. With false, no handler is called, which is how the show
     * methods clear an earlier popup quietly.
     */
    public static void dismissProgressImmediately(boolean bInvokeTimeoutHandler){
        if(loadingPopup != null){
            loadingPopup.removeCallbacks(mTimeOutRunnable);
            loadingPopup.dismiss();
            loadingPopup = null;
            mIsProgressShow = false;

            if(bInvokeTimeoutHandler){
                if(mTimeOutHandler != null){
                    mTimeOutHandler.handleDismiss();
                }
            }
        }
    }
}

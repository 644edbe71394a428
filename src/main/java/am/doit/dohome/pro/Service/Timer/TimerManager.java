/*
 * Runs two independent timers behind the one shared instance from getInstance: StartTimer
 * schedules a single java.util.Timer task at an absolute time and reports start and finish through
 * TimerCallBack, while StartCountDown drives an Android CountDownTimer that reports each second
 * through CountDownCallBack. Each start cancels the earlier timer of its kind, and each timer
 * clears its own field when it ends, so at most one of each runs. A separate list of CountDownTask
 * objects is kept sorted, longest countdown first, by the private SetTask and AddTask.
 */
package am.doit.dohome.pro.Service.Timer;

import android.content.Context;
import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager
{
    public interface TimerCallBack
    {
        void onTimerStart(final boolean turnOn , final int timeInSeconds);
        void onTimerFinish(final boolean turnOn , final int timeInSeconds);
    }

    public interface CountDownCallBack
    {
        void onTick(final long countDownInSeconds);
        void onFinish();
    }

    private ArrayList<CountDownTask> mTaskList = new ArrayList<>();
    private static TimerManager mTimerManager;
    private TimerCallBack mTimerCallBack = null;
    private Timer mTimer;
    private CountDownCallBack mCountDownCallBack = null;
    private CountDownTimer mCountDownTimer;
    private Context mContext;

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both passed the first check from each making an instance.
     */
    public static TimerManager getInstance() {
        if (mTimerManager == null) {
            synchronized (TimerManager.class) {
                if (mTimerManager == null) {
                    mTimerManager = new TimerManager();
                }
            }
        }
        return mTimerManager;
    }

    public void init(final Context context) {
        this.mContext = context;
    }

    /**
     * Throws a RuntimeException when init has not yet been given a Context.
     */
    private void CheckContent() {
        if( mContext == null )
            throw new RuntimeException("mContext is null, Please Call TimerManager.getInstance().init() first! ");
    }

    /**
     * A null list leaves the current tasks untouched; otherwise the list is replaced by the given
     * items and sorted. It holds the same lock as the synchronized AddTask.
     */
    private void SetTask(final List<CountDownTask> taskList) {
        synchronized (this) {
            if( taskList != null ) {
                mTaskList.clear();
                mTaskList.addAll(taskList);
                final int count = mTaskList.size();
                for( int i = 0 ; i < count ; i++ )
                {
                }

                if( mTaskList.size() > 1 )
                    Collections.sort ( mTaskList, new SortByCountDowmTime() );
            }
        }
    }

    private synchronized void AddTask(final CountDownTask task) {
        mTaskList.add( task );
        if( mTaskList.size() > 1 )
            Collections.sort ( mTaskList, new SortByCountDowmTime() );
    }

    /**
     * timeInSeconds is an absolute time in seconds since the epoch, not a delay: with the clock at
     * 10,000 ms, 11 gives 11,000 ms, below the 12,000 ms limit, so false is returned and nothing
     * is scheduled, while 13 is accepted. The callback is stored even when false is returned, and
     * onTimerStart fires before the timer is created.
     */
    public boolean StartTimer(final boolean toTurnOn, final int timeInSeconds, TimerCallBack callBack) {
        this.mTimerCallBack = callBack;
        final long targetTimeInMillis = (long) timeInSeconds * 1000;

        if( targetTimeInMillis < System.currentTimeMillis() + 2000 ) {
            return false;
        }

        if( this.mTimerCallBack != null ) {
            this.mTimerCallBack.onTimerStart( toTurnOn, timeInSeconds );
        }

        // A daemon Timer, so a pending timer does not keep the process alive. The old mTimer is
        // cancelled first, so calling twice leaves only the newer one running.
        this.StopTimer();
        this.mTimer = new Timer( true );
        this.mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                    // Runs on the Timer's own background thread, not on the thread that called
                    // StartTimer.
                    if( TimerManager.this.mTimerCallBack != null ) {
                        TimerManager.this.mTimerCallBack.onTimerFinish( toTurnOn, timeInSeconds );
                    }

                    StopTimer();

                }
            },
              new Date(targetTimeInMillis)
        );

        return true;
    }

    public void StopTimer() {
        if( this.mTimer != null ) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
    }

    /**
     * The total length is countDownTimeInSeconds * 1000 ms, with a tick every 1000 ms; onTick gets
     * the remaining milliseconds divided by 1000 and truncated, so 4,999 ms is reported as 4.
     */
    public void StartCountDown(final long countDownTimeInSeconds, CountDownCallBack callBack) {
        this.mCountDownCallBack = callBack;
        this.StopCountDown();//如果存在計時器會先停止它
        this.mCountDownTimer = new CountDownTimer(countDownTimeInSeconds * 1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished) {
                if( TimerManager.this.mCountDownCallBack != null ) {
                    TimerManager.this.mCountDownCallBack.onTick( millisUntilFinished / 1000 );
                }
            }

            @Override
            public void onFinish() {
                if( TimerManager.this.mCountDownCallBack != null ) {
                    TimerManager.this.mCountDownCallBack.onFinish();
                }
                StopCountDown();
            }
        }
        .start();
    }

    public void StopCountDown() {
        if( this.mCountDownTimer != null ) {
            this.mCountDownTimer.cancel();
            this.mCountDownTimer = null;
        }
    }

    /**
     * Orders tasks by getCountDownInMillis from largest to smallest: compare returns 1 when the
     * first task is shorter, so 3,000 and 5,000 sort as 5,000 then 3,000.
     */
    private static class SortByCountDowmTime implements Comparator<CountDownTask> {
        @Override
        public int compare(CountDownTask task1, CountDownTask task2) {
            long millis1 = task1.getCountDownInMillis();
            long millis2 = task2.getCountDownInMillis();

            return millis1 < millis2
                    ? 1
                        : millis1 > millis2
                            ? -1
                            : 0;
        }
    }
}

/*
 * Brings this app's task to the front when the app's process is not already in the foreground,
 * using ActivityManager's lists of running processes and tasks.
 */
package am.doit.dohome.pro.Utilities;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class OrderHelper {

    public static void setTopApp(Context context) {
        /**boolean : false为后台进程, true为前台进程*/
        if (isRunningForeground(context)) {
            return;
        }

        /**获取ActivityManager*/

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        /**获得当前运行的task(任务)*/
        List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(100);
        // Only the first 100 running tasks are scanned. The first task whose top activity belongs
        // to this package is moved to the front, and if none match, nothing happens.
        for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {

            if (taskInfo.topActivity.getPackageName().equals(context.getPackageName())) {

                /**moveTaskToFront(◦taskId:需要提到前台Task的id;◦flags:与该任务一起操作的附加选项。)
                 *如果该task目前在前台工作,则该方法无任何影响
                 */
                activityManager.moveTaskToFront(taskInfo.id, 0);
                return;
            }
        }
    }

    /**
     * Returns true only when a running process with this app's process name has
     * IMPORTANCE_FOREGROUND; any lower importance, such as visible, counts as false.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcessInfo.processName.equals(context.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }
}

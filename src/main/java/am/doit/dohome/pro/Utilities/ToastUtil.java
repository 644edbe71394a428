package am.doit.dohome.pro.Utilities;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

/**
 * Shows short or long toasts from a string or a resource ID. The plain methods go through
 * ToastCompat on the application context and log when ToastCompat reports a bad window token; the
 * InThread methods post a standard Toast to the given activity's UI thread so they can be called
 * from worker threads. Resource-ID overloads resolve the text and delegate to the string versions.
 */
public class ToastUtil {

	public static final int SHOW_TOAST = 0;
	private static Context mContext;

	public static void showToast(Context context, int ResId) {

		showToast(context, (String) context.getResources().getText(ResId));
	}

	public static void showToast(Context context, String msg) {

		// The application context keeps the toast independent of any single activity; the listener
		// only logs the failed toast.
		ToastCompat.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT)
				.setBadTokenListener(toast -> {
					LogUtil.e("【Toast】", toast.toString());
				}).show();
	}

	public static void showLongToast(Context context, String msg) {

		ToastCompat.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG)
				.setBadTokenListener(toast -> {
					LogUtil.e("【Toast】", toast.toString());
				}).show();
	}

	public static void showLongToast(Context context, int ResId) {

		showLongToast(context, (String) context.getResources().getText(ResId));
	}

	/**
	 *
	 * in Thread methods
	 *
	 *
	 */
	public static void showToastInThread(final Activity activity, int ResId) {
		showToastInThread(activity, (String) activity.getResources().getText(ResId));
	}

	public static void showToastInThread(final Activity activity, String msg) {
		// A null activity is ignored, so no toast appears.
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showLongToastInThread(final Activity activity, int ResId) {
		showLongToastInThread(activity, (String) activity.getResources().getText(ResId));
	}

	public static void showLongToastInThread(final Activity activity, String msg) {
		// Same null handling as the short version, with LENGTH_LONG.
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	
	
}

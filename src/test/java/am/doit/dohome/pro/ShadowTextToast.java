package am.doit.dohome.pro;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast.makeText gives a toast without a view, while the platform gives a text
 * toast its view for an app that targets SDK 29, as this one does. ToastUtil's ToastCompat reads
 * that view, so the tests' host gives it one (registered in robolectric.properties).
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The base shadow still makes the toast; only a view is added to it.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        // A plain TextView holding the text, so code that reads the toast's view finds that text
        // there.
        toast.setView(view);
        return toast;
    }
}

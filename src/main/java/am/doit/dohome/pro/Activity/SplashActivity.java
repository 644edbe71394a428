package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Service.Timer.TimerManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: applies the stored language, readies the phone-side timer manager, then hands over to
 * MainActivity. SettingActivity restarts the app here after a language change.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before any screen inflates its strings, so MainActivity comes up in the chosen language.
        GlobalApplication.changeAppLanguage();
        // The application context is passed so the timer manager keeps nothing tied to this
        // short-lived activity.
        TimerManager.getInstance().init(getApplicationContext());

        startActivity(new Intent(this, MainActivity.class));
        // The splash leaves the back stack, so back from MainActivity exits instead of returning
        // here.
        finish();
    }
}

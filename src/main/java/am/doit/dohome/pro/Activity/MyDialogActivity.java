/*
 * Shows a title-less screen that only its button can close: back is ignored, and the button
 * finishes the activity and then calls Utils.PopWiFiSettingsView with it.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class MyDialogActivity extends Activity implements View.OnClickListener {

    private Button okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_activity_dialog);
        viewInit();
    }

    private void viewInit() {
        okBtn = (Button) findViewById(R.id.i_known_btn);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.i_known_btn) {
            finish();
            // finish() only schedules the close, so this activity can still serve as the context
            // for the call that follows.
            Utils.PopWiFiSettingsView(this);
        }
    }

    @Override
    public void onBackPressed() {
    }
}

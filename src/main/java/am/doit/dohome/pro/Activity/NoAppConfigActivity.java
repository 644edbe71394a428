/*
 * Shows the connect-without-app screen under a light status bar, with its right top-bar button
 * hidden and a black back arrow that closes it.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 未安装APP时配网
 */
public class NoAppConfigActivity extends BaseActivity implements View.OnClickListener {

    private Button nextBtn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_conn_without_app);
        viewInit();
    }

    private void viewInit() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView hudTitle = (TextView) findViewById(R.id.topbar_title);
        hudTitle.setText(getString(R.string.conn_without_app));
        // The back icon is swapped for the black drawable and is the only control given a listener
        // here; tapping it finishes the activity.
        ImageView mBackBtn = (ImageView) findViewById(R.id.topbar_left);
        mBackBtn.setImageResource(R.drawable.topbar_back_black);
        mBackBtn.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_left) {
            finish();
        }
    }

}

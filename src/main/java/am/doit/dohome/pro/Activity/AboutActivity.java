/*
 * Shows the About screen: a top bar with a title and a back arrow, a line with the app version and
 * build number, and a privacy row that opens SpeakerActivity. The back arrow goes through this
 * activity's onClick, while the privacy row has its own anonymous listener.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about_view_new);
        viewInit();
    }

    private void viewInit()
    {
        MyStatusBarUtil.setLightStatusBar(this,true);

        TextView textView = findViewById(R.id.topbar_title);
        textView.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        textView.setText(getString(R.string.about));
        ImageView imageView = findViewById(R.id.topbar_left);
        imageView.setImageResource(R.drawable.topbar_back_black);
        imageView.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the right button's space in the bar, so the title stays
        // placed as if the button were there.
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);

        TextView version = findViewById(R.id.about_app_version);
        // %1$s takes the version name and %2$d needs an integral version code; e.g. "1.0.5" and 12
        // give "Version 1.0.5 | Build 12".
        version.setText(String.format("Version %1$s | Build %2$d" ,Utils.getVersion(this), Utils.getVersionCode(this)));
        findViewById(R.id.to_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AboutActivity.this,SpeakerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("speakerIndex",14);
                // The index is put in a nested Bundle stored under the key "bundle", not as a
                // direct extra, so the receiving screen has to read it from there.
                intent.putExtra("bundle",bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.topbar_left:
                finish();
                break;
        } // switch
    }
}

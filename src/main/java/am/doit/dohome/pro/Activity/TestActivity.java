package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.R;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Blank test page opened from the debug panel (DebugSettingPopup); only the top bar, whose back
 * arrow closes it.
 */
public class TestActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is only the top bar. The right button is hidden, which leaves back as the
        // only control.
        setContentView(R.layout.include_topbar);
        TextView title = findViewById(R.id.topbar_title);
        // The title shows the class name, "TestActivity".
        title.setText(getClass().getSimpleName());
        findViewById(R.id.topbar_left).setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}

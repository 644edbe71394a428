/*
 * Shows a two-column grid of background choices, built by MyBgSetAdapter with the item_bg layout,
 * beneath a top bar with a fixed title and a black back arrow. The back arrow is the only view
 * given this click listener, so any click it handles closes the screen, as the back key does.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MyBgSetAdapter;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SetAppThemeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_theme);

        initTopbar();

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.list_app_bgs);

        //创建布局管理者
        final GridLayoutManager layoutManager3 = new GridLayoutManager(SetAppThemeActivity.this, 2);

        //给RecyclerView设置布局管理者
        mRecyclerView.setLayoutManager(layoutManager3);

        MyBgSetAdapter adapter = new MyBgSetAdapter(SetAppThemeActivity.this, R.layout.item_bg);

        mRecyclerView.setAdapter(adapter);
    }

    private void initTopbar() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText("背景设置");
        ImageView topbar_left = (ImageView) findViewById(R.id.topbar_left);
        topbar_left.setImageResource(R.drawable.topbar_back_black);
        topbar_left.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    /**
     * Only the back arrow is registered with this listener, so every click that arrives here
     * closes the activity.
     */
    @Override
    public void onClick(View view) {
        goBack();
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity, so the finish call in goBack
        // that follows has no further effect.
        super.onBackPressed();
        goBack();
    }

    private void goBack() {
        finish();
    }
}

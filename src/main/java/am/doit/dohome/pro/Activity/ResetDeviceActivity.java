/*
 * Shows reset instructions for a device. The layout is chosen from the intent's mainType: 1 gives
 * the plug layout and any other value the general layout, which viewInit then adjusts by subType.
 * Back and next both close the screen, and the state button opens SpeakerActivity.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

public class ResetDeviceActivity extends BaseActivity implements View.OnClickListener
{
    private Button faqBtn;
    private Button finishBtn;

    private int devMainType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to 0, which selects the general layout.
        devMainType = getIntent().getIntExtra("mainType", 0);
        if (devMainType == 1) //plug
        {
            setContentView(R.layout.layout_plug_reset_view);
        }
        else
        {
            setContentView(R.layout.layout_reset_view);
        }

        // viewInit looks up views by id, so it has to run after setContentView has inflated the
        // chosen layout.
        viewInit();
    }

    private void viewInit()
    {
        // A missing subType defaults to 0, the case that sets both description texts.
        int subType = getIntent().getIntExtra("subType", 0);
        
        MyStatusBarUtil.setLightStatusBar(this, true);

        TextView top_title = (TextView) findViewById(R.id.topbar_title);
        top_title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        top_title.setText(getString(R.string.reset_device));

        ImageView top_left_img = (ImageView) findViewById(R.id.topbar_left);
        top_left_img.setImageResource(R.drawable.topbar_back_black);
        top_left_img.setOnClickListener(this);

        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);

        // Only the general layout is changed here. subType 0 sets both description texts, subType
        // 2 swaps in a different animation, and any other value keeps the layout's defaults.
        if (devMainType != 1)
        {
            if (subType == 0)
            {
                ((TextView) findViewById(R.id.reset_desc1)).setText(getString(R.string.tips_reset_desc1));
                ((TextView) findViewById(R.id.reset_desc2)).setText(getString(R.string.tips_reset_desc2));
            }
            if (subType == 2)
            {
                ((GifImageView) findViewById(R.id.reset_view_gif_image)).setImageResource(R.drawable.strip_anim4);
            }
        }

        finishBtn = (Button) findViewById(R.id.reset_view_next_btn);
        finishBtn.setOnClickListener(this);

        faqBtn = (Button) findViewById(R.id.reset_view_state_btn);
        faqBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.topbar_left)
        {
            finish();
        }
        else if (view.getId() == R.id.reset_view_state_btn)
        {
            // The index travels inside a nested Bundle stored under the "bundle" extra, not as a
            // top-level extra.
            Intent intent = new Intent();
            intent.setClass(ResetDeviceActivity.this, SpeakerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("speakerIndex", 8);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }
        else if (view.getId() == R.id.reset_view_next_btn)
        {
            // Next closes the screen in the same way as the back arrow.
            finish();
        }
    }
}

/*
 * Shows a help screen as two fragments in a ViewPager: page 0 is the main FAQ page and page 1 the
 * detail page. goToNextFragment stores the chosen item and switches to page 1, and getSelectedItem
 * exposes that choice. Both the top-bar back arrow and the system back key return from page 1 to
 * page 0 before leaving the activity.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Fragment.FAQDetailFragment;
import am.doit.dohome.pro.Fragment.FAQMainFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class FaqActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ViewPager viewPager;

    /**
     * Both fragments are created with the activity and passed to the adapter in this order, which
     * makes index 0 the main page and index 1 the detail page.
     */
    private FAQMainFragment tab0 = new FAQMainFragment();
    private FAQDetailFragment tab1 = new FAQDetailFragment();

    /**
     * Holds the last item passed to goToNextFragment, 0 until one is chosen.
     */
    private int selectedItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_faq_view);

        viewInit();
    }

    private void viewInit() {
        MyStatusBarUtil.setLightStatusBar(this, true);

        TextView titleText = findViewById(R.id.topbar_title);
        titleText.setText(getString(R.string.help));
        ImageView leftBtn = findViewById(R.id.topbar_left);
        leftBtn.setImageResource(R.drawable.topbar_back_black);
        leftBtn.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);

        viewPager = findViewById(R.id.faq_view_pager);

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(tab0);
        fragmentList.add(tab1);

        MainPagerViewAdapter faqPageerAdapter = new MainPagerViewAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(faqPageerAdapter);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.topbar_left){
            // On the detail page the back arrow goes back to page 0 instead of closing the screen.
            if(viewPager.getCurrentItem() == 1){
                viewPager.setCurrentItem(0);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same rule as the back arrow, so both ways back behave alike.
        if(viewPager.getCurrentItem() == 1){
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    public void goToNextFragment(int itemSelected){
        // The choice is stored before the page switch, so it is already set when page 1 reads it.
        selectedItem = itemSelected;
        viewPager.setCurrentItem(1);
    }

    public int getSelectedItem(){
        return selectedItem;
    }

    public int getCurrentItem(){
        return viewPager.getCurrentItem();
    }
}

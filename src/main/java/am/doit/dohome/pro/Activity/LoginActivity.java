/*
 * Hosts the login, sign-up and forgot-password fragments as pages 0, 1 and 2 of a pager under a
 * shared top bar whose title names the current page. Pages change through goToNextPage. Both the
 * top-bar back button and the system back key step from page 1 or 2 back to the login page; from
 * the login page they set Globals.ShowLoginDialog and close the screen.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Fragment.ForgotPswdFragment;
import am.doit.dohome.pro.Fragment.LoginFragment;
import am.doit.dohome.pro.Fragment.SignupFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import qiu.niorgai.StatusBarCompat;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {

    private NoScrollViewPager mPager;
    private LoginFragment tab0 = new LoginFragment();
    private SignupFragment tab1 = new SignupFragment();
    private ForgotPswdFragment tab2 = new ForgotPswdFragment();
    private TextView hudTitle;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_user_signin);
        StatusBarCompat.translucentStatusBar(this, true);
        viewInit();
    }

    private void viewInit() {
        initTopbar(false);
        // The order of this list fixes the page numbers that goToNextPage and the back handling
        // rely on.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(tab0);
        fragments.add(tab1);
        fragments.add(tab2);
        mPager = (NoScrollViewPager) findViewById(R.id.signin_pager);
        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), fragments));
    }

    private void initTopbar(boolean backStatus) {
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        hudTitle = (TextView) findViewById(R.id.topbar_title);
        hudTitle.setText(getString(R.string.login));
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.topbar_left).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_left) {
            // Sign-up and forgot-password return to login instead of closing, and the title is
            // reset to match.
            if (mPager.getCurrentItem() == 1 || mPager.getCurrentItem() == 2) {
                mPager.setCurrentItem(0);
                hudTitle.setText(getString(R.string.login));
            } else {
                Globals.ShowLoginDialog = true;
                finish();
            }
        }
    }

    /**
     * Mirrors onClick so the system back key and the top-bar arrow behave the same.
     */
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 1 || mPager.getCurrentItem() == 2) {
            mPager.setCurrentItem(0);
            hudTitle.setText(getString(R.string.login));
        } else {
            Globals.ShowLoginDialog = true;
            super.onBackPressed();//关闭当前界面
        }
    }

    /**
     * Moves the pager and sets the matching title; an index other than 0, 1 or 2 still goes to
     * setCurrentItem but leaves the title as it was.
     */
    public void goToNextPage(int index) {
        mPager.setCurrentItem(index);
        if (index == 0)
            hudTitle.setText(getString(R.string.login));
        else if (index == 1)
            hudTitle.setText(getString(R.string.signup));
        else if (index == 2)
            hudTitle.setText(getString(R.string.forgot_pswd));
    }
}

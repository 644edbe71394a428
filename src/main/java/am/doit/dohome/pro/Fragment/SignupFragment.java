/*
 * Runs the sign-up form. It checks the account email, the password and its confirmation, then
 * sends the URL-encoded credentials in an OkHttp GET request. A loading popup covers the request
 * and closes on the reply or after the timeout. The result is shown in a confirm dialog, and on
 * success the host LoginActivity is asked to move to page 0. Field errors are cleared whenever the
 * fragment becomes invisible, so stale hints do not linger.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.LoginActivity;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.google.android.material.textfield.TextInputLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SignupFragment extends Fragment implements View.OnClickListener {
    private Button signupBtn;
    private View rootView;
    private AutoCompleteTextView et_account;
    private AppCompatEditText et_password ;
    private AppCompatEditText et_password_again ;
    private  TextInputLayout til_account ;
    private TextInputLayout til_password;
    private TextInputLayout til_password_again;

    /**
     * Delay in seconds before the loading popup closes itself, multiplied by 1000 for postDelayed,
     * i.e. 5000 ms.
     */
    private final int timeout = 5 ; // 超时时间，秒
    /**
     * Created on each valid submit and dismissed by the timeout and by the network callbacks.
     */
    private BasePopupView mLoadingPopup = null;
    private String userName;
    private String password;

    public SignupFragment(){
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView, so each layout is null-checked before its error
        // is cleared.
        if (!isVisibleToUser) { //不可见的时候
            if(til_account != null) {
                til_account.setError(null);
            }

            if(til_password != null) {
                til_password.setError(null);
            }

            if(til_password_again != null) {
                til_password_again.setError(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_signup_new,null);
        et_account = (AutoCompleteTextView) rootView.findViewById(R.id.sign_input_account);
        et_password = (AppCompatEditText) rootView.findViewById(R.id.sign_input_password);
        et_password_again = (AppCompatEditText) rootView.findViewById(R.id.sign_input_password_again);
        til_account = (TextInputLayout) rootView.findViewById(R.id.sign_til_account);
        til_password = (TextInputLayout) rootView.findViewById(R.id.sign_til_password) ;
        til_password_again = (TextInputLayout) rootView.findViewById(R.id.sign_til_password_again) ;

        signupBtn = (Button) rootView.findViewById(R.id.register_button);
        signupBtn.setOnClickListener(this);
        return rootView ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register_button:
                // The form is only submitted when every field passes; otherwise checkForm has
                // already marked the failing fields.
                if(checkForm()){
                    userName = et_account.getText().toString().trim() ;
                    password = et_password.getText().toString().trim() ;
                    mLoadingPopup = new XPopup.Builder(getActivity()).dismissOnTouchOutside(false).dismissOnBackPressed(false)
                            .asLoading(getString(R.string.processing))
                            .bindLayout(R.layout.my_xpopup_loading_vertical_black)
                            .show();
                    // The popup closes after 5000 ms even if the request is still running.
                    mLoadingPopup.postDelayed(new Runnable() {
                        public void run() {
                            mLoadingPopup.dismiss();
                        }
                    }, timeout * 1000);
                    // Values are URL-encoded because onLogin pastes them straight into the query
                    // string.
                    onLogin(Utils.toURLEncoded(userName),Utils.toURLEncoded(password));
                }
                break;
            default:
                return;
        }
    }

    /**
     * Checks all three fields independently, so every bad field shows its error at once, and
     * returns true only if none failed. Example: a valid email with "abc12" twice gives a
     * too-short password error (5 < 6) while the confirmation passes, so the result is false.
     */
    public boolean checkForm(){
        String uname = et_account.getText().toString().trim();
        String pass = et_password.getText().toString().trim();
        String pass_again = et_password_again.getText().toString().trim();

        boolean flag = true ;
        if(uname.isEmpty()){
            til_account.setError("用户名不能为空");
            flag = false ;
        }else if(isEmail(uname)){
            til_account.setError(null); // 清除提示
        }else{
            til_account.setError(getString(R.string.incorrect_email_entered));
            flag = false ;
        }

        if(pass.isEmpty()){
            til_password.setError("注册密码不能为空");
            flag = false ;
        }else  if(pass.length() < 6) {
            til_password.setError(getString(R.string.password_length_too_short));
            flag = false ;
        }else{
            til_password.setError(null);
        }

        if(pass_again.isEmpty()){
            til_password_again.setError("注册密码不能为空");
            flag = false ;
        }else if(! pass.equals(pass_again)){
            til_password_again.setError(getString(R.string.two_passwords_did_not_match));
            flag = false ;
        }else{
            til_password_again.setError(null);
        }
        return flag ;
    }

    /**
     * Accepts any non-empty text containing '@'. For example, "a@b" passes here but fails isEmail,
     * which needs a dot and two letters after the domain.
     */
    public static boolean isEmailSimple(String mail) {
        if (TextUtils.isEmpty(mail)) return false;
        return mail.contains("@");
    }

    public static boolean isEmail(String mail) {
        if (TextUtils.isEmpty(mail)) return false;
        String regex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        return mail.matches(regex);
    }

    private void onLogin(String uname,String upw){
        OkHttpClient loginClient = new OkHttpClient();
        // The query carries uid, password, type=android and the language from Utils.getLanguage().
        final Request req = new Request.Builder().get().url("https://service.example/mobile_app/reg.php?uid="+uname+"&password="+
                upw+"&type=android&language="+Utils.getLanguage()).build();

        // enqueue returns at once and the callbacks run on an OkHttp background thread. UI work is
        // therefore posted with runOnUiThread, after checking that the fragment is still attached.
        loginClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingPopup.dismiss();
                        new XPopup.Builder(getActivity())
                                .dismissOnTouchOutside(false)
                                .asConfirm(getString(R.string.reg_failed), "", null).hideCancelBtn()
                                .bindLayout(R.layout.my_xpopup_confirm).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingPopup.dismiss();
                        }
                    });
                }
                // The body is read on the background thread before any UI work, and string()
                // consumes it, so it can be read only once.
                final String res = response.body().string();
                if(getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply containing "ret":"0" counts as failure and shows its desc field.
                        // Any other reply, including one without ret, is treated as success.
                        if (res.contains("\"ret\":\"0\"")) {
                            String desc = JSON.parseObject(res).getString("desc");
                            new XPopup.Builder(getActivity())
                                    .dismissOnTouchOutside(false)
                                    .asConfirm(getString(R.string.reg_failed), desc, null).hideCancelBtn()
                                    .bindLayout(R.layout.my_xpopup_confirm).show();
                        } else {
                            new XPopup.Builder(getActivity())
                                    .dismissOnTouchOutside(false)
                                    .asConfirm(getString(R.string.reg_ok), "", null).hideCancelBtn()
                                    .bindLayout(R.layout.my_xpopup_confirm).show();

                            // The cast requires the host to be LoginActivity. Page 0 is opened
                            // right after the success dialog is shown.
                            LoginActivity la = (LoginActivity) getActivity();
                            la.goToNextPage(0);
                        }
                    }
                });
            }
        });
    }
}

/*
 * Shows the login form inside LoginActivity, prefilling it from a stored user backup, and signs in
 * by sending the account and password to a remote endpoint with OkHttp. A button click either asks
 * the host activity to switch page or validates the two fields and starts the request. The request
 * runs asynchronously; its callbacks set a global flag, return to the UI thread, dismiss the
 * loading popup, and then either show a failure dialog or save the returned open_id and token and
 * finish the activity. Every later step relies on the activity reference captured in onAttach.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.LoginActivity;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    private View rootView;
    private AutoCompleteTextView et_account;
    private AppCompatEditText et_password;
    private TextInputLayout til_account, til_password;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity; the click handler further casts it to
        // LoginActivity.
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so its root layout parameters are not
        // resolved against the container.
        rootView = inflater.inflate(R.layout.layout_login_new, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView, which relies on rootView having
        // been set by onCreateView before this callback runs.
        rootView.findViewById(R.id.to_register_button).setOnClickListener(this);
        rootView.findViewById(R.id.forgot_pswd_button).setOnClickListener(this);
        rootView.findViewById(R.id.login_signin_button).setOnClickListener(this);

        et_account = rootView.findViewById(R.id.login_input_account);
        et_password = rootView.findViewById(R.id.login_input_password);
        til_account = rootView.findViewById(R.id.login_til_account);
        til_password = rootView.findViewById(R.id.login_til_password);

        // When a backup exists, both fields are filled and each cursor is placed at the end of its
        // text; getUid and getPassword must be non-null here, or length() throws.
        UserBean userBackup = Storage.getUserBackup(activity);
        if (userBackup != null) {
            et_account.setText(userBackup.getUid());
            et_account.setSelection(userBackup.getUid().length());
            et_password.setText(userBackup.getPassword());
            et_password.setSelection(userBackup.getPassword().length());
        }

    }

    @Override
    public void onClick(View v) {
        // The register button passes 1 and the forgot-password button passes 2; what each index
        // shows is decided by LoginActivity.goToNextPage.
        switch (v.getId()) {
            case R.id.to_register_button:
                 ((LoginActivity) activity).goToNextPage(1);
                 break;
            case R.id.forgot_pswd_button:
                 ((LoginActivity) activity).goToNextPage(2);
                 break;
            case R.id.login_signin_button:
                 String account = et_account.getText().toString().trim();
                 String password = et_password.getText().toString().trim();
                 // Both inputs are trimmed before the emptiness checks, so a field holding only
                 // spaces counts as empty. The first empty field shows its error and stops the
                 // login, while a filled field clears any error left from an earlier attempt.
                 if (account.isEmpty()) { til_account.setError(getString(R.string.tips_uid_not_empty));return; } else til_account.setError(null);
                 if (password.isEmpty()) { til_password.setError(getString(R.string.tips_pwd_not_empty));return; } else til_password.setError(null);
                 // 开始登录
                 toStartLogin(account, password);
                 break;
        }
    }

    // 开始登录
    private void toStartLogin(String account, String password) {
        try {
            // The loading popup cannot be closed by touching outside it, so it stays up until one
            // of the callbacks dismisses it.
            final BasePopupView loadingPopup = new XPopup.Builder(activity).dismissOnTouchOutside(false)
                    .asLoading(getString(R.string.setting)).bindLayout(R.layout.my_xpopup_loading_vertical_black).show();
            OkHttpClient client = new OkHttpClient();
            // The account and password are URL-encoded before they are placed as query parameters
            // of a GET request.
            Request request = new Request.Builder().get().url(
                    "https://smarthome.example/mobile_app/get_open_id.php?uid=" + Utils.toURLEncoded(account) + "&password=" + Utils.toURLEncoded(password)).build();
            Call call = client.newCall(request);
            // enqueue returns at once and the callbacks run on an OkHttp worker thread, which is
            // why every UI change below goes through runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // The flag is set on both the failure and the response path, before any UI
                    // work.
                    Globals.ShowLoginDialog = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPopup.dismiss();
                            new XPopup.Builder(activity)
                                    .dismissOnTouchOutside(false)
                                    .asConfirm(activity.getString(R.string.login_failed), "",null).hideCancelBtn().bindLayout(R.layout.my_xpopup_confirm).show();
                        }
                    });
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Globals.ShowLoginDialog = true;
                    // The body is read on the worker thread because string() does blocking I/O,
                    // and it can be read only once.
                    final String res = response.body().string();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPopup.dismiss();
                            // The reply is sorted by a substring search on the raw text before any
                            // JSON parsing: ret "0" shows the wrong account or password message,
                            // and ret "9" shows the token message.
                            if (res.contains("\"ret\":\"0\"")) {
                                new XPopup.Builder(activity)
                                    .dismissOnTouchOutside(false)
                                    .asConfirm(activity.getString(R.string.login_failed), activity.getString(R.string.wrong_uid_pswd),null)
                                    .hideCancelBtn()
                                    .bindLayout(R.layout.my_xpopup_confirm).show();
                                return;
                            }
                            if (res.contains("\"ret\":\"9\"")) {
                                new XPopup.Builder(activity)
                                    .dismissOnTouchOutside(false)
                                    .asConfirm(activity.getString(R.string.login_failed), activity.getString(R.string.wrong_token),null)
                                    .hideCancelBtn()
                                    .bindLayout(R.layout.my_xpopup_confirm).show();
                                return;
                            }

                            String open_id = null, token = null;
                            // Any other reply must be a JSON object with the string fields open_id
                            // and token; a missing key or non-JSON text throws, and a generic
                            // failure dialog is shown.
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                open_id = jsonObject.getString("open_id");
                                token = jsonObject.getString("token");
                            } catch (Exception e) {
                                e.printStackTrace();
                                new XPopup.Builder(activity)
                                    .dismissOnTouchOutside(false)
                                    .asConfirm(activity.getString(R.string.login_failed), "",null).hideCancelBtn().bindLayout(R.layout.my_xpopup_confirm).show();
                                return;
                            }

                            Toast.makeText(activity, activity.getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
                            // The stored user takes the field texts read again at this point,
                            // untrimmed, rather than the trimmed values that were sent in the
                            // request.
                            UserBean userBean = new UserBean(et_account.getText().toString(), et_password.getText().toString(), open_id, token);
                            // The user is saved both as the current user and as the backup that
                            // onActivityCreated reads to prefill the form next time.
                            Storage.putUser(activity, userBean);
                            Storage.putUserBackup(activity, userBean);
                            activity.finish();
                        }
                    });
                }
            });
        } catch (Exception e) {e.printStackTrace();
        }
    }
}

/*
 * Account-recovery screen with two actions on one account field. One action shows the password
 * kept in the locally stored user backup. The other sends the entered address to a server by HTTP
 * GET and shows a confirmation dialog once any response arrives. Both actions need the field to be
 * non-blank.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.Utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

public class ForgotPswdFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	private AutoCompleteTextView et_account;
	private TextInputLayout til_account;
	private TextView savedPswd;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_forgot_pswd_new, null);
		return rootView;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rootView.findViewById(R.id.get_saved_pswd).setOnClickListener(this);
		rootView.findViewById(R.id.reset_pswd_btn).setOnClickListener(this);
		et_account = rootView.findViewById(R.id.forgot_input_account);
		til_account = rootView.findViewById(R.id.forgot_til_account);
		savedPswd = rootView.findViewById(R.id.forgot_pswd_content);
		// If a backup exists, it fills the account field and stays in usr for the show-password
		// button; without one the field stays empty.
		usr = Storage.getUserBackup(getContext());
		if (usr != null)et_account.setText(usr.getUid());
	}
	
	UserBean usr = null;
	
	@Override public void onClick(View v) {
		// Blank or whitespace-only input sets an error on the TextInputLayout and stops both
		// buttons before any work is done.
		if (TextUtils.isEmpty(et_account.getText().toString().trim())) {
			til_account.setError(getString(R.string.not_input_uid));
			return;
		}
		if (v.getId() == R.id.get_saved_pswd) {
			// With no backup loaded, a fixed message replaces the password text.
			savedPswd.setText((usr != null)? usr.getPassword() : "Password not found");
		} else if (v.getId() == R.id.reset_pswd_btn) {
			// The loading popup cannot be dismissed by touching outside it, so it stays until one
			// of the callbacks below closes it.
			final BasePopupView loadingPopup = new XPopup.Builder(getActivity())
					.dismissOnTouchOutside(false)
					.asLoading(getString(R.string.loading))
					.bindLayout(R.layout.my_xpopup_loading_vertical_black)
					.show();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
					.url("https://vendor.example/mobile_app/Fotgot.php"+"?email="+Utils.toURLEncoded(et_account.getText().toString().trim()))
					.get().build();
			// enqueue runs these callbacks on an OkHttp background thread, so UI work is posted
			// with runOnUiThread. A null activity means the fragment is detached, and nothing is
			// shown.
			client.newCall(request).enqueue(new Callback() {
				@Override public void onFailure(Call call, IOException e) {
					if (getActivity() == null)return;
					getActivity().runOnUiThread(new Runnable() {
						@Override public void run() {
							loadingPopup.dismiss();
							Toast.makeText(getActivity(), getString(R.string.load_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Any HTTP response counts as success here, whatever its status code or body, and
				// leads to the password-reset confirmation.
				@Override public void onResponse(Call call, Response response) throws IOException {
					if (getActivity() == null)return;
					getActivity().runOnUiThread(new Runnable() {
						@Override public void run() {
							loadingPopup.dismiss();
							new XPopup.Builder(getActivity()).dismissOnTouchOutside(false)
									.asConfirm(getString(R.string.action_ok),
											getString(R.string.password_reset), null)
									.bindLayout(R.layout.my_xpopup_confirm).show();
						}
					});
				}
			});
		}
	}
}

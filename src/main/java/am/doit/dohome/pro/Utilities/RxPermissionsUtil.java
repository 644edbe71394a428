/*
 * Wraps RxPermissions so that a request from an activity or a fragment reports each permission's
 * outcome to one listener. It also offers a confirm popup that sends the user to the permission
 * settings page. The two requestPermissions overloads differ only in the host they pass to
 * RxPermissions. Both sort each emitted Permission as granted, denied but askable again, or denied
 * with no further asking.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.R;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class RxPermissionsUtil {

    /**
     * requestEach emits one Permission per requested name, so one request can call the listener
     * several times, with mixed outcomes. The Disposable returned by subscribe is not kept, which
     * the CheckResult suppression covers. With a null listener, the request still runs but every
     * result is ignored.
     */
    @SuppressLint("CheckResult")
    public static void requestPermissions(FragmentActivity activity, String[] permissions, OnRequestPermissionListener listener) {
        new RxPermissions(activity)
                .requestEach(permissions)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (listener == null) {
                            return;
                        }
                        if (permission.granted) {
                            listener.onPermissionsAgree(permission);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            //被拒绝，但仍可再次申请
                            listener.onShouldShowRequestPermissionRationale();
                        } else {
                            //被拒绝且不再询问，需提示用户到权限设置中手动开启
                            listener.onPermissionsFailCloseAsk();
                        }
                    }
                });
    }

    /**
     * Same flow as the activity overload, except that RxPermissions is bound to the fragment.
     */
    @SuppressLint("CheckResult")
    public static void requestPermissions(Fragment fragment, String[] permissions, OnRequestPermissionListener listener) {
        new RxPermissions(fragment)
                .requestEach(permissions)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (listener == null) {
                            return;
                        }
                        if (permission.granted) {
                            listener.onPermissionsAgree(permission);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            //被拒绝，但仍可再次申请
                            listener.onShouldShowRequestPermissionRationale();
                        } else {
                            //被拒绝且不再询问，需提示用户到权限设置中手动开启
                            listener.onPermissionsFailCloseAsk();
                        }
                    }
                });
    }

    /**
     * Only onPermissionsAgree receives the Permission, so the two denial callbacks cannot tell
     * which permission was refused.
     */
    public interface OnRequestPermissionListener {
        void onPermissionsAgree(Permission permission);

        void onPermissionsFailCloseAsk();

        void onShouldShowRequestPermissionRationale();
    }

    /**
     * 当权限被拒绝,alertView 提示到权限设置，如取消则关闭当前界面
     *
     * @param context    当前界面
     * @param info       提示文字
     * @param cancelFlag 是否在取消关闭当前界面
     */
    public static void ShowSetPermissionPopupView(final Activity context, String info, final boolean cancelFlag) {
        // Touching outside does not dismiss the popup, so the user must choose settings or cancel.
        // Cancel always shows the missing-permission toast before the optional finish, and confirm
        // leaves the activity open.
        new XPopup.Builder(context)
                .dismissOnTouchOutside(false)
                .asConfirm(context.getString(R.string.permission_tip), info,
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Opens the settings page through PermissionPageUtil; nothing here
                                // reports back when the user returns.
                                PermissionPageUtil.getInstance(context).JumpPermissionPage();
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                ToastUtil.showToast(context, R.string.miss_permission);
                                if (cancelFlag)
                                    context.finish();
                            }
                        }).setConfirmText(context.getString(R.string.settings))
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();

    }
}

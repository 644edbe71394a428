/*
 * Centered popup whose only behavior is to inflate the my_popup_center_list layout; it adds no
 * data, listeners or logic of its own.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.R;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;

public class MyTestPopup extends CenterPopupView {

    public MyTestPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.my_popup_center_list;
    }
}

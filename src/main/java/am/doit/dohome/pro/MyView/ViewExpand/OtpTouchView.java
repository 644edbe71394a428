/*
 * Inflates its tile layout through BaseView, so press and release reach the listener together with
 * the tile's ViewHolder; setDatas fills the title, description and icon views through that holder.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Mode tile of the remote-controlled lights: icon, title and a short description.
 */
public class OtpTouchView extends BaseView {

    public OtpTouchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.layout.otp_touch_view);
    }

    /**
     * Can be called any time after construction, because the views exist from then on.
     */
    public void setDatas(String title, String des, Drawable icon) {
        Viewholder.setTextView(R.id.otp_touch_view_title, title);
        Viewholder.setTextView(R.id.otp_touch_view_des, des);
        Viewholder.setImageView(R.id.otp_touch_view_icon, icon);
    }
}

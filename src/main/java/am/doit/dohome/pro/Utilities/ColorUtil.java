package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Global.GlobalApplication;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ColorUtil {

    /**
     * dp 转 px，按系统屏幕密度换算，小数部分舍去（如 3 倍密度下 5dp 为 15px）
     */
    public static int dp2px(int dp) {
        // Uses the system display metrics, not the app's resources, so any app-level density
        // setting does not apply.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * 给图片着色；返回的是可变副本，原图不受影响
     */
    public static Drawable DrawableTint(Drawable drawable, int color) {
        // mutate before wrapping: tinting a shared state would recolour every drawable loaded from
        // the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static Drawable DrawableTint(int resId, int color) {
        return DrawableTint(ContextCompat.getDrawable(GlobalApplication.getContext(), resId), color);
    }

    /**
     * 把ImageView当前的图片染成指定颜色
     */
    public static void setImageViewColor(ImageView imageView, int color) {
        // SRC_IN keeps the image's alpha and gives every visible pixel the one colour.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}

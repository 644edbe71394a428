/*
 * Base for centered popups that share one frame. Subclasses supply a top bar setup, a content body
 * and a content setup step, and onCreate runs them in a fixed order. The body from setContent is
 * either a layout resource id, which is inflated into ContentView, or a ready-made View that is
 * added to it; anything else throws.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;

abstract public class MyCenterPopupView extends CenterPopupView {
    /**
     * Can be replaced with setPopupLayout, which only takes effect if called before the base class
     * asks getImplLayoutId for the layout.
     */
    protected int mPopupLayout = R.layout.my_xpopup_center_base;
    public FrameLayout ContentView;
    private Context mContext;

    @Override
    protected int getImplLayoutId() {
        return mPopupLayout;
    }

    public MyCenterPopupView(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public void setPopupLayout(int layout) {
        this.mPopupLayout = layout;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Runs before ContentView is set and the body is added, so initTopbar can only use frame
        // views; initContent runs last, once the body is in place.
        initTopbar();
        ContentView = findViewById(R.id.my_center_base_content_view);
        if (setContent() instanceof Integer) {
            LayoutInflater.from(mContext).inflate((Integer) setContent(), ContentView);
        } else if (setContent() instanceof View) {
            ContentView.addView((View) setContent());
        } else {
            // Reached when setContent returns null or any other type, such as a String.
            throw new ClassCastException("type of setContent() must be int or View!");
        }
        initContent();
    }

    abstract protected Object setContent();

    abstract protected void initTopbar();

    abstract protected void initContent();


}

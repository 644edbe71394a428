package am.doit.dohome.pro.MyView.Popup;

import android.view.View;

/**
 * The app's own popup base (not the XPopup class of the same name): a popup that is shown next to
 * an anchor view and closed again.
 */
public abstract class BasePopupView
{
    public abstract boolean showPopup(View clickedAnchorView);

    public abstract void dismissPopup();
}

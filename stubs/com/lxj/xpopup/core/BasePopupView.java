// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A popup is a layer over the whole activity content: a dim background that takes the touches
 * outside the popup, and the popup's own views. show() adds the layer to the activity's content
 * FrameLayout (android.R.id.content) and dismiss() removes it, both at once and without animation.
 * The views are built on the first show(), then onCreate() runs; later shows reuse them.
 */
public class BasePopupView extends FrameLayout {
    private static final int SHADOW_COLOR = 0x80000000;

    public PopupInfo popupInfo = new PopupInfo();
    private boolean isCreated = false;
    private boolean isShowing = false;

    public BasePopupView(Context context) {
        super(context);
    }

    /** The layout of the whole popup, for popups that extend BasePopupView itself. */
    protected int getPopupLayoutId() {
        return 0;
    }

    /** The layout that the Center, Bottom, Attach, Position and FullScreen popups hold. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** 0: no limit. None of the app's popups sets one, so nothing here applies it. */
    protected int getMaxWidth() {
        return 0;
    }

    /** 0: no limit, as getMaxWidth(). */
    protected int getMaxHeight() {
        return 0;
    }

    /** Runs once, after the popup's views are built; findViewById finds them from here on. */
    protected void onCreate() {
    }

    /** Builds the popup's views: getPopupLayoutId() here, a container in the subclasses. */
    protected void initPopupContent() {
        View content = LayoutInflater.from(getContext()).inflate(getPopupLayoutId(), this, false);
        // A touch on the popup's own views is not a touch outside.
        content.setClickable(true);
        addView(content);
    }

    /** Adds a container for getImplLayoutId(), placed by params, and inflates the layout into it. */
    protected FrameLayout addImplContainer(FrameLayout.LayoutParams params) {
        FrameLayout container = new FrameLayout(getContext());
        container.setClickable(true);
        addView(container, params);
        if (getImplLayoutId() != 0) {
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), container, true);
        }
        return container;
    }

    /** The popup's own views, without the dim background. */
    public View getPopupContentView() {
        return getChildAt(0);
    }

    public BasePopupView show() {
        if (isShowing) {
            return this;
        }
        ViewGroup content = findActivity(getContext()).findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (!isCreated) {
            isCreated = true;
            initPopupContent();
            setBackgroundColor(popupInfo.hasShadowBg ? SHADOW_COLOR : Color.TRANSPARENT);
            // The background also keeps the touches from the views under the popup.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupInfo.dismissOnTouchOutside) {
                        dismiss();
                    }
                }
            });
            // Focus brings the back key here (see dispatchKeyEvent).
            setFocusableInTouchMode(true);
            onCreate();
            if (popupInfo.xPopupCallback != null) {
                popupInfo.xPopupCallback.onCreated();
            }
        }
        if (popupInfo.xPopupCallback != null) {
            popupInfo.xPopupCallback.beforeShow();
        }
        // onShow is never called here, where XPopup calls it on the popup callback once the popup
        // is shown.
        isShowing = true;
        requestFocus();
        return this;
    }

    public void dismiss() {
        if (!isShowing) {
            return;
        }
        // No callback runs on dismiss here, where XPopup calls beforeDismiss and onDismiss.
        isShowing = false;
        ((ViewGroup) getParent()).removeView(this);
    }

    public boolean isShow() {
        return isShowing;
    }

    /** The back key closes the popup (see SimpleCallback.onBackPressed) and goes no further. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP && popupInfo.dismissOnBackPressed
                && (popupInfo.xPopupCallback == null || !popupInfo.xPopupCallback.onBackPressed())) {
            dismiss();
        }
        return true;
    }

    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}

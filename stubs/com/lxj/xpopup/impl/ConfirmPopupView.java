// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.R;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

/**
 * A title, a text and the cancel and confirm buttons (XPopup.Builder.asConfirm). Each button runs
 * its listener, if any, and closes the popup. An empty title or text is hidden. With bindLayout the
 * app's layout is used and must hold tv_title, tv_content, tv_cancel and tv_confirm; without it a
 * plain look is built in code.
 */
public class ConfirmPopupView extends CenterPopupView {
    private final String title;
    private final String content;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private String cancelText;
    private String confirmText;
    private boolean isHideCancel = false;
    private int bindLayoutId = 0;

    public ConfirmPopupView(Context context, String title, String content,
                            OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        super(context);
        this.title = title;
        this.content = content;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    /** Takes effect when set before the first show(), like the texts below. */
    public ConfirmPopupView bindLayout(int layoutId) {
        bindLayoutId = layoutId;
        return this;
    }

    public ConfirmPopupView setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public ConfirmPopupView setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public ConfirmPopupView hideCancelBtn() {
        isHideCancel = true;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        // Gives 0 without bindLayout, where the library falls back to its own built-in confirm
        // layout.
        return bindLayoutId;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView tvTitle, tvContent, tvCancel, tvConfirm;
        if (bindLayoutId != 0) {
            tvTitle = findViewById(R.id.tv_title);
            tvContent = findViewById(R.id.tv_content);
            tvCancel = findViewById(R.id.tv_cancel);
            tvConfirm = findViewById(R.id.tv_confirm);
        } else {
            float dp = getResources().getDisplayMetrics().density;
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            layout.setPadding((int) (20 * dp), (int) (20 * dp), (int) (20 * dp), (int) (8 * dp));
            layout.setMinimumWidth(getResources().getDisplayMetrics().widthPixels * 4 / 5);
            tvTitle = newText(18, Color.BLACK);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvContent = newText(15, Color.DKGRAY);
            tvContent.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
            tvCancel = newText(15, Color.GRAY);
            tvCancel.setText(android.R.string.cancel);
            tvConfirm = newText(15, 0xFF1565C0);
            tvConfirm.setText(android.R.string.ok);
            LinearLayout buttons = new LinearLayout(getContext());
            buttons.setGravity(Gravity.END);
            for (TextView button : new TextView[]{tvCancel, tvConfirm}) {
                button.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
                buttons.addView(button);
            }
            layout.addView(tvTitle);
            layout.addView(tvContent);
            layout.addView(buttons);
            ((ViewGroup) getPopupContentView()).addView(layout);
        }
        tvTitle.setText(title);
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        tvContent.setText(content);
        tvContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        if (cancelText != null) {
            tvCancel.setText(cancelText);
        }
        if (confirmText != null) {
            tvConfirm.setText(confirmText);
        }
        if (isHideCancel) {
            tvCancel.setVisibility(View.GONE);
        }
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                dismiss();
            }
        });
        tvConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                dismiss();
            }
        });
    }

    private TextView newText(float sp, int color) {
        TextView text = new TextView(getContext());
        text.setTextSize(sp);
        text.setTextColor(color);
        return text;
    }
}

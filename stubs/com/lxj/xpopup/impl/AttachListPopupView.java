// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.AttachPopupView;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * A list of rows beside the atView (XPopup.Builder.asAttachList), each with its icon when iconIds
 * is given. A click on a row passes its index and text to the listener and closes the popup.
 */
public class AttachListPopupView extends AttachPopupView {
    private final String[] data;
    private final int[] iconIds;
    private final OnSelectListener selectListener;

    public AttachListPopupView(Context context, String[] data, int[] iconIds, OnSelectListener selectListener) {
        super(context);
        this.data = data;
        this.iconIds = iconIds;
        this.selectListener = selectListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ((ViewGroup) getPopupContentView()).addView(buildList(this, data, iconIds, selectListener));
    }

    /** The rows of a list popup, also used by BottomListPopupView. */
    static LinearLayout buildList(final BasePopupView popup, final String[] data, int[] iconIds,
                                  final OnSelectListener selectListener) {
        Context context = popup.getContext();
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding * 2, padding);
            if (iconIds != null) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(iconIds[i]);
                icon.setPadding(0, 0, padding, 0);
                row.addView(icon);
            }
            TextView text = new TextView(context);
            text.setTextSize(15);
            text.setTextColor(Color.BLACK);
            text.setText(data[i]);
            row.addView(text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onSelect(position, data[position]);
                    }
                    popup.dismiss();
                }
            });
            list.addView(row);
        }
        return list;
    }
}

package am.doit.dohome.pro.Interface;

import android.view.View;

/**
 * Clicks and slider moves on views inside a list row.
 */
public interface InnerItemOnclickListener {
    void itemClick(View v);

    void scroll(View v);
}

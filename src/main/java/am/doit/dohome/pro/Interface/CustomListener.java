package am.doit.dohome.pro.Interface;

import android.view.View;

/**
 * Lets a picker user set up the views of its own picker layout.
 */
public interface CustomListener {
    /**
     * Called once, inside the TimePickerView constructor and before the wheels are added. It must
     * wire any submit or cancel buttons of its layout itself.
     */
    void customLayout(View v);
}

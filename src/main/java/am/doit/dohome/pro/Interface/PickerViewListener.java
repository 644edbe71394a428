package am.doit.dohome.pro.Interface;

import am.doit.dohome.pro.Bean.TimerBean;

/**
 * Delayer set/remove requests from the delayer pickers.
 */
public interface PickerViewListener {
    void SetDelayer(int time, boolean isOpenAtLast);

    void RemoveDelayer(TimerBean timer);
}

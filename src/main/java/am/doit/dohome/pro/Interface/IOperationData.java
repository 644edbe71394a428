package am.doit.dohome.pro.Interface;

/**
 * Drag and swipe operations on list data, called from IHCallback.
 */
public interface IOperationData {
    /**
     * fromPosition is the dragged row and toPosition is the row it is over. This is called again
     * for each step of one drag.
     */
    void onItemMove(int fromPosition, int toPosition);

    void onItemDissmiss(int position);
}

package am.doit.dohome.pro.Interface;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for a vertical list: rows are dragged up and down after a long press,
 * and each move is handed to the data owner.
 */
public class IHCallback extends ItemTouchHelper.Callback {

    private IOperationData mOperationData;

    public IHCallback(IOperationData operationData) {
        mOperationData = operationData;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Only up and down drags; the swipe flags are 0, so ItemTouchHelper starts no swipe.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Called on every step of one drag. Adapter positions can be RecyclerView.NO_POSITION (-1)
        // while the adapter is updating, and they are passed on as they are.
        mOperationData.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the row has moved to the target's position.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        mOperationData.onItemDissmiss(viewHolder.getAdapterPosition());
    }
}

/*
 * Shows a caller-supplied RecyclerView as a one-column list inside a bubble dialog that points at
 * a tapped view. create only stores the list, adapter and decoration. showPopup attaches a layout
 * manager, the adapter and the decoration, then shows the bubble. dismissPopup hides the bubble
 * last shown.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xujiaji.happybubble.Auto;
import com.xujiaji.happybubble.BubbleDialog;

public class PopupListView extends BasePopupView
{
    private Context mContext;

    private BubbleDialog mCurrentDialog;

    private RecyclerView mRecyclerView;
    private MyBaseAdapter mAdapter;
    private MyBaseDecoration mDecoration;

    /**
     * With span count 1 and every item spanning the full count, the grid lays out as a single
     * column.
     */
    private int mSpanCount = 1;

    private PopupListView(Context context, RecyclerView recyclerView, MyBaseAdapter adapter, MyBaseDecoration decoration)
    {
        mContext = context;
        mAdapter = adapter;
        mRecyclerView = recyclerView;
        mDecoration = decoration;
    }

    public static PopupListView create(Context context, RecyclerView recyclerView, MyBaseAdapter adapter, MyBaseDecoration decoration)
    {
        return new PopupListView(context, recyclerView, adapter, decoration);
    }

    public boolean showPopup(View clickedAnchorView/*传入锚点View*/)
    {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, mSpanCount);
        // 每一项占满整行
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Every item takes the whole span count, so even a larger mSpanCount would still
                // give one item per row.
                return gridLayoutManager.getSpanCount();
            }
        });

        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(mDecoration);

        mCurrentDialog = new BubbleDialog(mContext)
                .setClickedView(clickedAnchorView)
                .addContentView(mRecyclerView)
                .autoPosition(Auto.AROUND);
        // Kept in mCurrentDialog so dismissPopup can close it; a later showPopup replaces the
        // reference. The method returns true in every case.
        mCurrentDialog.show();

        return true;
    }

    public void dismissPopup()
    {
        // Does nothing before the first showPopup or when the bubble is already hidden.
        if (mCurrentDialog != null && mCurrentDialog.isShowing())
        {
            mCurrentDialog.dismiss();
        }
    }
}

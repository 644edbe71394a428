package am.doit.dohome.pro.MyView.Popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.R;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

// List popups (language, power-on state, the group device menu) report the tapped item's id.
@RunWith(RobolectricTestRunner.class)
public class MyListCenterPopupViewTest {

    @Test
    public void tapReportsTheItemIdAndCloses() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = controller.setup().get();

        ArrayList<BaseItemBean> items = new ArrayList<>();
        items.add(BaseItemBean.builder(activity).setId(1).setKey("rename").build());
        items.add(BaseItemBean.builder(activity).setId(2).setKey("remove").build());
        MyListCenterPopupView popup = new MyListCenterPopupView(activity, "", items, false);
        new XPopup.Builder(activity).asCustom(popup).show();
        final int[] clicked = {-1};
        popup.setListener(new MyListCenterPopupView.SimpleListener() {
            @Override
            public void onItemClick(int id) {
                clicked[0] = id;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = popup.findViewById(R.id.rv_popup_center);
        View secondRow = list.findViewHolderForAdapterPosition(1).itemView;
        secondRow.findViewById(R.id.base_item_root).performClick();

        assertEquals(2, clicked[0]);
        assertFalse(popup.isShow());
    }
}

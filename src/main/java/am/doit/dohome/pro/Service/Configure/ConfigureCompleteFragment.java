package am.doit.dohome.pro.Service.Configure;

import am.doit.dohome.pro.R;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Pairing done: the new device's icon, name and id from ConfigureActivity; OK goes back to
 * MainActivity through ConfigureActivity's back handling.
 */
public class ConfigureCompleteFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Works only when hosted in ConfigureActivity; under any other activity this cast throws.
        final ConfigureActivity parent = (ConfigureActivity) getActivity();
        int black = getResources().getColor(R.color.myTextColorBlack);
        LinearLayout root = new LinearLayout(parent);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is in raw pixels, not dp, so it takes up less room on denser screens.
        root.setPadding(48, 48, 48, 48);
        ImageView iv_icon = new ImageView(parent);
        iv_icon.setImageResource(parent.getDevIcon());
        root.addView(iv_icon);
        TextView tv_state = new TextView(parent);
        tv_state.setTextSize(22);
        tv_state.setTextColor(black);
        tv_state.setText(R.string.pairing_complete);
        root.addView(tv_state);
        TextView tv_device = new TextView(parent);
        tv_device.setTextColor(black);
        // Name and id on two lines. They are read once, when the view is built, and do not follow
        // later changes.
        tv_device.setText(parent.getDevName() + "\n" + parent.getDevId());
        root.addView(tv_device);
        Button btn_ok = new Button(parent);
        btn_ok.setText(R.string.ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ConfigureActivity's back handling decides where OK leads, the same as the system
                // back key.
                parent.onBackPressed();
            }
        });
        root.addView(btn_ok);
        return root;
    }
}

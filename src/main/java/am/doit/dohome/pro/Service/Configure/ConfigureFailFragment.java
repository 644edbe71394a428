package am.doit.dohome.pro.Service.Configure;

import am.doit.dohome.pro.R;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Pairing failed: title, details and the pairing log. The state is set before the fragment is
 * shown; OK leaves through ConfigureActivity's back handling (back to MainActivity).
 */
public class ConfigureFailFragment extends Fragment {
    /**
     * Start empty so the texts show blank when no state was set before the view was built.
     */
    private String title = "", detail = "", logs = "";
    private TextView tv_title, tv_detail, tv_logs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        int black = getResources().getColor(R.color.myTextColorBlack);
        tv_title = new TextView(getContext());
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setTextSize(22);
        tv_title.setTextColor(black);
        root.addView(tv_title);
        tv_detail = new TextView(getContext());
        tv_detail.setTextColor(black);
        root.addView(tv_detail);
        Button btn_ok = new Button(getContext());
        btn_ok.setText(R.string.ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // OK sits above the log, so it stays reachable however long the log grows.
        root.addView(btn_ok);
        ScrollView scrollView = new ScrollView(getContext());
        tv_logs = new TextView(getContext());
        tv_logs.setTextColor(black);
        scrollView.addView(tv_logs);
        root.addView(scrollView);
        // Shows the state that setConfigureState stored before the view existed.
        setConfigureState(title, detail, logs);
        return root;
    }

    public void setConfigureState(String title, String detail, String logs) {
        this.title = title;
        this.detail = detail;
        this.logs = logs;
        // Before onCreateView there are no views: the values are only stored, and onCreateView
        // applies them.
        if (tv_title == null) return;
        tv_title.setText(title);
        tv_detail.setText(detail);
        tv_logs.setText(logs);
    }
}

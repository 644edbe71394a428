package am.doit.dohome.pro.Service.Configure;

import am.doit.dohome.pro.R;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Pairing in progress: the percentage and the log of steps. ConfigureActivity may call in before
 * the view exists, so both are kept here and shown when it is built.
 */
public class ConfiguringFragment extends Fragment {
    /**
     * Kept outside the views, so getLogs returns every step, including those added before the view
     * was built.
     */
    private final StringBuilder logs = new StringBuilder();
    private float percent = 0;
    private TextView tv_percent, tv_logs;
    private ProgressBar pb_percent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        tv_percent = new TextView(getContext());
        tv_percent.setGravity(Gravity.CENTER);
        tv_percent.setTextSize(32);
        tv_percent.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        root.addView(tv_percent);
        pb_percent = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        pb_percent.setMax(100);
        root.addView(pb_percent);
        ScrollView scrollView = new ScrollView(getContext());
        tv_logs = new TextView(getContext());
        tv_logs.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        scrollView.addView(tv_logs);
        root.addView(scrollView);
        // Replays the percent and log set before the view existed.
        setPercent(percent);
        tv_logs.setText(logs);
        return root;
    }

    public void addConfigureState(String state) {
        logs.append(state).append("\n");
        // Rewrites the whole log text on each step.
        if (tv_logs != null) tv_logs.setText(logs);
    }

    public void setPercent(float percent) {
        this.percent = percent;
        if (tv_percent == null) return;
        // The cast truncates: 99.9 shows as 99%. Above 100 the text still shows the value while
        // the bar stops at its max of 100.
        tv_percent.setText((int) percent + "%");
        pb_percent.setProgress((int) percent);
    }

    public String getLogs() {
        return logs.toString();
    }
}

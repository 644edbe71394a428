/*
 * Plots up to five brightness-over-the-day lines on a 24-hour axis, with grid lines every six
 * hours. bianDatas only stores a channel's list. onDraw copies each non-empty list, sorts it by
 * time, maps hours and brightness into the padded plot area and strokes it in the channel's
 * colour.
 */
package am.doit.dohome.pro.MyView;

import am.doit.dohome.pro.Bean.TimeBean;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A day's brightness curve for each of the fish tank's five channels (1 red, 2 green, 3 blue,
 * 4 white, 5 "b"): time 00:00..24:00 across, brightness 0..100 up. Each channel keeps the points
 * last given to bianDatas and is drawn in time order.
 */
public class LineChartView extends View {
    /**
     * Indexed by channel flag. Entry 0 is never drawn because onDraw starts at 1; it only sizes
     * channels so that flags 1..5 index it directly.
     */
    private static final int[] LINE_COLORS = {0, 0xFFFF0000, 0xFF00C000, 0xFF0000FF, 0xFFAAAAAA, 0xFF9C27B0};

    @SuppressWarnings("unchecked")
    private ArrayList<TimeBean>[] channels = new ArrayList[LINE_COLORS.length];
    private Paint linePaint;
    private Paint axisPaint;
    private Path path = new Path();

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(0xFFCCCCCC);
        axisPaint.setTextSize(10 * density);
    }

    /**
     * Stores the caller's list itself, so later edits to it appear on the next draw. A colorFlag
     * outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public void bianDatas(int colorFlag, ArrayList<TimeBean> datas) {
        channels[colorFlag] = datas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Margins scale with the label size: at density 2 the text is 20 px and pad is 30 px,
        // which leaves room for the hour labels under the axis.
        float pad = axisPaint.getTextSize() * 1.5f;
        float left = pad, top = pad / 2, right = getWidth() - pad / 2, bottom = getHeight() - pad;

        // 坐标轴和每 6 小时一条竖线
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        for (int hour = 0; hour <= 24; hour += 6) {
            // Hour h lands at h/24 of the plot width, e.g. hour 6 on a 240 px wide area sits 60 px
            // right of left.
            float x = left + (right - left) * hour / 24;
            canvas.drawLine(x, top, x, bottom, axisPaint);
            canvas.drawText(String.valueOf(hour), x - axisPaint.getTextSize() / 2, getHeight() - axisPaint.getTextSize() / 4, axisPaint);
        }

        for (int flag = 1; flag < channels.length; flag++) {
            if (channels[flag] == null || channels[flag].isEmpty()) {
                continue;
            }
            // Sorting a copy leaves the order of the caller's list untouched.
            ArrayList<TimeBean> points = new ArrayList<>(channels[flag]);
            Collections.sort(points, new Comparator<TimeBean>() {
                @Override
                public int compare(TimeBean o1, TimeBean o2) {
                    return Float.compare(hours(o1), hours(o2));
                }
            });
            // One Path object is reset and reused for every channel.
            path.reset();
            for (int i = 0; i < points.size(); i++) {
                float x = left + (right - left) * hours(points.get(i)) / 24;
                // Brightness 100 reaches top and 0 sits on the axis; 50 lands halfway between
                // them.
                float y = bottom - (bottom - top) * points.get(i).y.floatValue() / 100;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(LINE_COLORS[flag]);
            canvas.drawPath(path, linePaint);
        }
    }

    // e.g. "07:30" is 7.5
    private float hours(TimeBean bean) {
        return bean.x + bean.getM() / 60f;
    }
}

/*
 * Binds host entries in one of two layouts, chosen by the layout id. The scan layout shows MAC and
 * IP, and a tap reports an edit. The saved-host layout shows colored title labels, a round
 * progress bar, and swipe-menu edit and delete actions. Tapping a saved host fires doWakeOnAction
 * and starts the bar. The adapter listens to every bar's start and stop, so taps are ignored while
 * any bar's progress is running.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.WakeOnHostBean;
import am.doit.dohome.pro.MyView.SwipeLayout.SwipeMenuLayout;
import am.doit.dohome.pro.MyView.ViewExpand.RoundProgressBar;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpannableStringUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class HostAdapter extends MyBaseAdapter<WakeOnHostBean> implements RoundProgressBar.MyListener
{
	private static final int TINT_COLOR = 0xFF33BBFF;
	/**
	 * Shared across all rows. onProgressStart sets it and onProgressStop clears it, so only one
	 * action can run at a time across the list.
	 */
	private boolean isProgressStart = false;
	private MyListener  myListener;

	public HostAdapter(Context context, int layoutId, List<WakeOnHostBean> mDatas, MyListener listener)
	{
		super(layoutId, context, mDatas, true);
		myListener = listener;
	}

	@Override
	public void bindViewHolder(final BaseViewHolder holder, final WakeOnHostBean hostBean, final int position)
	{
		// The layout id fixed at construction decides what is bound; any other layout binds
		// nothing.
		if(LayoutID == R.layout.item_host_scan)
		{
			holder.setTextView(R.id.scan_host_mac, hostBean.Mac);
			holder.setTextView(R.id.scan_host_ip, hostBean.Ip);
			holder.setClickListener(R.id.scan_host_item, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(myListener != null)
						myListener.onHostEdit(hostBean, position);
				}
			});
		}
		else if(LayoutID == R.layout.item_my_host)
		{
			int imageColor = Color.parseColor("#FF000000");
			SetSpanTextView((TextView) holder.getView(R.id.host_name),  imageColor, mContext.getString(R.string.host_title), hostBean.Name);
			SetSpanTextView((TextView) holder.getView(R.id.host_mac),imageColor, mContext.getString(R.string.mac_title), " "+hostBean.Mac);
			SetSpanTextView((TextView) holder.getView(R.id.host_ip),imageColor, mContext.getString(R.string.ip_title), "  "+hostBean.Ip);
			SetSpanTextView((TextView) holder.getView(R.id.host_port),imageColor, mContext.getString(R.string.port_title), " "+String.valueOf(hostBean.Port));
			final RoundProgressBar roundProgressBar = (RoundProgressBar) holder.getView(R.id.host_wake_on);
			// Gives the bar this row's bean and makes this adapter its listener, so the bar's
			// start and stop callbacks drive the isProgressStart guard.
			roundProgressBar.setItemEntity(hostBean);
			roundProgressBar.setListener(this);

			holder.setClickListener(R.id.host_item, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action is sent before the bar starts. The guard only closes once the bar
					// calls onProgressStart.
					if(!isProgressStart)
					{
						HostAdapter.this.myListener.doWakeOnAction(hostBean);
						roundProgressBar.StartProgress();
					}
				}
			});
			holder.setClickListener(R.id.host_edit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.getView(R.id.host_item_frame);
					swipeMenuLayout.quickClose();
					HostAdapter.this.myListener.onHostEdit(hostBean, position);
				}
			});
			holder.setClickListener(R.id.host_delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.getView(R.id.host_item_frame);
					swipeMenuLayout.quickClose();
					HostAdapter.this.myListener.onHostDelete(hostBean, position);
				}
			});
		}
	}

	public String getStringWithPrefixTitle(String title, String content)
	{
		return MySpannableStringUtils.getBuilder(mContext, title).setForegroundColor(Color.RED).append(" ").append(content).create().toString();
	}

	//如：MAC: 00:11:22:33:44:55
	public void SetSpanTextView(TextView textView, int color, String title, String content)
	{
		// The text becomes title, a space, then content, and only the title is colored. The
		// prefixed space makes str.length()-1 equal to the title's length: for the title "MAC:",
		// str is " MAC:" (5 characters), so the span covers [0,4). A color of 0 falls back to
		// 0xFF33BBFF.
		String str = title;
		SpannableStringBuilder span = new SpannableStringBuilder(str);
		str = " "+str;
		span.append(" ").append(content);
		span.setSpan(new ForegroundColorSpan(color==0?0xFF33BBFF:color), 0, str.length()-1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(span);
	}

	@Override
	public void onProgressStart(Object obj)
	{
		isProgressStart = true;
	}

	/**
	 * Progress ticks are ignored; only start and stop change adapter state.
	 */
	@Override
	public void onProgress(Object obj, int progress)
	{

	}

	@Override
	public void onProgressStop(Object obj)
	{
		isProgressStart = false;
	}

	public interface MyListener
	{
		public void onHostEdit(WakeOnHostBean hostBean, int position);
		public void onHostDelete(WakeOnHostBean hostBean, int position);
		public void doWakeOnAction(WakeOnHostBean hostBean);
	}
}

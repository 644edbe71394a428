/*
 * Lets the user pick a preset lighting effect and a speed for the device held by
 * Ui4_DeviceControlActivity. Moving the slider only records currSpeedVal and sends nothing. When
 * an effect row is tapped, the chosen effect is saved for real-time sync. A JSON command carrying
 * the effect index and a frequency derived from the speed is then sent to the device.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Adapter.PresetEffectAdapter;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FlowFragment extends Fragment implements AdapterView.OnItemClickListener,
		SeekBar.OnSeekBarChangeListener
{
	private View rootView;
	private ListView list;
	private PresetEffectAdapter mAdapter;
	private int prevChoosed = -1;
	
	private TextView speedValueLabel;
	private SeekBar speedSlider;
	private LinearLayout frame;
	protected int currSpeedVal = 100;
	protected BaseDevice device;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Resetting lastIndex when the tab is hidden or shown lets the same effect sync again
		// after the user comes back.
		lastIndex = -1;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		lastIndex = -1;
	}
	private int lastIndex = -1;
	/**
	 * Ignores a repeat of the last synced index. Otherwise it stores the effect's string resource
	 * under "<deviceId>__StateTemp" in the "StateOn" preferences and then fires the real-time
	 * event for that device.
	 */
	private void RealTimeSync(int index){
		if (lastIndex == index) return;
		lastIndex = index;
		String DeviceId = device.getDevice_id();
		int ResId = Constants.PRESET_EFFECT_ID[index];
		String StateTemp = getActivity().getString(ResId);
		MySpUtil.putString(getActivity(), "StateOn", DeviceId+"__StateTemp", StateTemp);
		BulbEvent.sendRealTimeEvent(DeviceId, true);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tab_flow_fragment, null);
		return rootView;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDevice();
		frame = (LinearLayout)rootView.findViewById(R.id.speed_frame);
		list = rootView.findViewById(R.id.flow_list);
		mAdapter = new PresetEffectAdapter(getContext());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		speedValueLabel = (TextView) frame.findViewById(R.id.flow_speed_value);
		speedSlider = (SeekBar)frame.findViewById(R.id.flow_speed_slider);
		// The listener is attached before the initial progress is set, so that value can reach the
		// label and currSpeedVal through onProgressChanged.
		speedSlider.setOnSeekBarChangeListener(this);
		speedSlider.setProgress(100);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Hides the check mark on the previously chosen row, which is read back from the adapter's
		// getItem as a View. prevChoosed moves only when the tapped row has the check image.
		if (prevChoosed > -1){
			View lastChoose = (View) mAdapter.getItem(prevChoosed);
			if (lastChoose!=null){
				ImageView lImg = (ImageView) lastChoose.findViewById(R.id.effect_choosed);
				if (lImg!=null) lImg.setVisibility(View.INVISIBLE);
			}
		}
		ImageView iv = (ImageView)view.findViewById(R.id.effect_choosed);
		if (iv!=null){
			iv.setVisibility(View.VISIBLE);
			prevChoosed = position;
		}
		onItemClicked(position);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}
	
	@Override public void onStopTrackingTouch(SeekBar seekBar) {
	
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		speedValueLabel.setText(progress + "%");
		currSpeedVal = progress;
	}
	
	public void onItemClicked(int position){
		RealTimeSync(position);
		// A higher speed gives a smaller freq: progress 100 gives 230 - 200 = 30, progress 50
		// gives 130 and progress 0 gives 230. The index field is one-based, so list position 0 is
		// sent as 1.
		int speed_val = 230 - currSpeedVal * 2;
		device.sendCommand("{\"cmd\":7,\"index\":"+(position+1)+",\"freq\":"+speed_val+"}\r\n", 1);
	}

	public void getDevice(){
		device = ((Ui4_DeviceControlActivity)getActivity()).getDevice();
	}

}

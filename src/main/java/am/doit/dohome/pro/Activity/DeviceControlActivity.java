/*
 * Opens the control screen for one device whose id arrives in the intent's "bundle" extra and
 * looks the device up in DeviceManager. If that lookup fails, the screen closes itself two seconds
 * later. On success it builds mTabList from a fixed catalogue of feature tabs, reordered by any
 * order saved for the device, and shows the first TAB_SIZE entries in the bottom JPTabBar. It
 * fills mPageList with one fragment per entry, then a mesh page in UI style 3, then the
 * tab-ordering page. Navigation keeps curTabIndex and lastTabIndex as pager positions and finds
 * the last pages through Globals.gMaxPageSize, which is written while the pages are built.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Bean.TabBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.CameraFragment;
import am.doit.dohome.pro.Fragment.ColorFragment;
import am.doit.dohome.pro.Fragment.ColorFragment3;
import am.doit.dohome.pro.Fragment.FlowFragment;
import am.doit.dohome.pro.Fragment.MeshFragment;
import am.doit.dohome.pro.Fragment.MicFragment;
import am.doit.dohome.pro.Fragment.MoreFragment;
import am.doit.dohome.pro.Fragment.MusicFragment;
import am.doit.dohome.pro.Fragment.MyLightFragment;
import am.doit.dohome.pro.Fragment.ShakeFragment;
import am.doit.dohome.pro.Fragment.TabDragFragment;
import am.doit.dohome.pro.Fragment.WarmColorFragment;
import am.doit.dohome.pro.Fragment.WarmColorFragment3;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jpeng.jptabbar.JPTabBar;
import com.jpeng.jptabbar.OnTabSelectListener;
import com.lxj.xpopup.core.BasePopupView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qiu.niorgai.StatusBarCompat;

public class DeviceControlActivity extends BaseFragmentActivity implements OnClickListener, OnTabSelectListener {
	/**
	 * Number of tabs drawn in the bar. Indices 0 to TAB_SIZE-2 switch pages directly, and index
	 * TAB_SIZE-1 opens the more dialog. Pager positions from TAB_SIZE up are reached through that
	 * dialog or the top-bar buttons.
	 */
	public static final int TAB_SIZE = 5;
	public static final String TAG_SHAKE 	= "ShakeFragment";		//摇一摇
	public static final String TAG_MESH 	= "MeshFragment";		//灯控
	public static final String TAG_MYLIGHT 	= "MyLightFragment";	//我的颜色
	public static final String TAG_FLOW 	= "FlowFragment";		//流水灯
	public static final String TAG_MIC 		= "MicFragment";		//声音模式
	public static final String TAG_MUSIC 	= "MusicFragment";		//音乐模式
	public static final String TAG_WARM 	= "WarmColorFragment";	//暖色调
	public static final String TAG_COLOR 	= "ColorFragment";		//彩色
	public static final String TAG_CAMERA 	= "CameraFragment";		//更多-摄像头
	public static final String TAG_MORE 	= "MoreFragment";		//更多


	private TextView mTitle;		// 标题
	private JPTabBar mTabbar; 		// 自定义的导航条
	private ViewPager mPager;  		// 翻页视图
	/**
	 * Set in viewInit when the upper-cased device id contains "_HOMEKIT", e.g. "ab12_homekit"
	 * gives true. It selects the HomeKit tab catalogue in LoadTabs.
	 */
	private boolean isHomeKitDev; 	// 是否homekit设备
	private BaseDevice device;
	private 	String 	deviceId;
	private 	MainPagerViewAdapter mAdapter;
	private 	BasePopupView mOtpSettingPopup;

	/**
	 * One instance kept for the activity's life and appended as the last page on every rebuild.
	 * goBack asks it to save the order before reloading the tabs.
	 */
	private TabDragFragment OrderTab = new TabDragFragment(); 			// tab排序
	private List<Fragment> mPageList = new ArrayList<Fragment>();    	// ViewPager要用到的fragment list
	private List<TabBean> mTabList = new ArrayList<TabBean>();			// 根据此数据，产生新的tab菜单
	/**
	 * Both indices are ViewPager positions. They can exceed the bar's tab count while a
	 * dialog-chosen, mesh or ordering page is showing.
	 */
	private int curTabIndex = 0;	// 当前Tab下标
	private int lastTabIndex = 0;	// 前一个Tab
	/**
	 * Nothing in this class sets it to true, so the mesh entry is left out of both tab catalogues.
	 */
	private boolean isShowTabMesh = false;	// 是否显示MESH灯控
	/**
	 * Returns the field itself, not a copy, so callers see the contents LoadTabs rebuilds.
	 */
	public List<TabBean> getTabList(){
		return mTabList;
	}

	@Override
	public BaseDevice getDevice() {
		return device;
	}

	/**
	 * Reports off while no device has been loaded; otherwise it reports the device's own on state.
	 */
	@Override
	public boolean isPowerOn(){
		if (device == null){
			return false;
		} else {
			return device.isTurnedOn();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_device_control);
		StatusBarCompat.translucentStatusBar(this, true);
		viewInit();
	}

	/**
	 * A missing id or device, or a device without info, leaves mPager and mTabbar unset. goBack
	 * then returns early until the delayed finish closes the screen.
	 */
	private void viewInit() {
		deviceId = getIntent().getBundleExtra("bundle").getString("devId");
		if (deviceId != null) { // 设备ID不存在，则加载失败
			device = DeviceManager.shareInstance().getDeviceById(deviceId);
		}
		if (device == null || device.getDeviceInfo() == null) { // 加载数据失败
			Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					DeviceControlActivity.this.finish();
				}
			};
			handler.postDelayed(runnable, 2000);
		} else {
			isHomeKitDev = deviceId.toUpperCase().contains("_HOMEKIT");
			LogUtil.e(LogUtil.DEVICE_ID, "当前设备Id = " + deviceId
					+ (device.getLocal() ?  ", 局域网设备" : ",  远程设备"));
			initTopbar(false);
			mPager = (ViewPager) findViewById(R.id.dev_ctrl_view_pager);
			mTabbar = (JPTabBar) findViewById(R.id.dev_ctrl_view_tabbar);
			// The adapter holds mPageList itself, so LoadTabs refreshes the pager by refilling
			// that list and calling notifyDataSetChanged rather than making a new adapter.
			mAdapter = new MainPagerViewAdapter(getSupportFragmentManager(), mPageList);
			mPager.setAdapter(mAdapter);
			LoadTabs();
		}
	}

	/**
	 * Makes the top bar transparent, shows the device name, and wires the root, back, mesh and
	 * clock views to onClick. Clicks on the root feed the triple-click detector.
	 */
	private void initTopbar(boolean bTitleMiddle) {
		findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
		findViewById(R.id.topbar_root).setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.topbar_title);
		mTitle.setText(device.getDeviceInfo().getDeviceName());

		findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
		findViewById(R.id.topbar_left).setOnClickListener(this);

		findViewById(R.id.topbar_right2).setOnClickListener(this);
		showTopbarMesh(true);

		// clockBtn is only assigned here, on the successful load path.
		clockBtn = (ImageView) findViewById(R.id.topbar_right);
		clockBtn.setImageResource(R.drawable.topbar_clock_white);
		clockBtn.setOnClickListener(this);
	}

	/**
	 * Toggles the clock and mesh buttons together. INVISIBLE keeps their layout space, unlike
	 * GONE.
	 */
	public void showTopbarMesh(boolean bShow){
		findViewById(R.id.topbar_right).setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.topbar_right2).setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Order matters: the catalogue is rebuilt first, then the bar titles and pages are read from
	 * mTabList. Any exception is printed and skips the remaining steps. For example, fewer than
	 * TAB_SIZE entries makes get(i) throw.
	 */
	private void LoadTabs() {
		try {
			if (isHomeKitDev) {
				initTabBarByOrderForHomekit(TAB_SIZE - 1);
			}else{
				initTabBarByOrder(TAB_SIZE - 1);
			}

			//执行加载
			String[] titles = new String[TAB_SIZE];
			int[] norIcon = new int[TAB_SIZE];
			int[] selIcon = new int[TAB_SIZE];
			for (int i = 0; i < TAB_SIZE; i++) {
				titles[i] = mTabList.get(i).Name;
				norIcon[i] = mTabList.get(i).Icon;
				selIcon[i] = mTabList.get(i).Icon_sel;
			}
			//更新Tab
			mTabbar.setTitles(titles)
					.setNormalIcons(norIcon)
					.setSelectedIcons(selIcon)
					.generate();
			mTabbar.setGradientEnable(true);
			mTabbar.setPageAnimateEnable(true);
			mTabbar.setTabListener(this);

			// Rebuilding the pages resets Globals.gMaxPageSize, on which goBack, goToNextPage and
			// the more dialog base their last-page positions.
			getPageListByTabBar();	//更新mPageList
			mAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only UI styles 2 and 3 build pages. For any other value, mPageList and Globals.gMaxPageSize
	 * keep their previous contents.
	 */
	private void getPageListByTabBar() {
		switch (Globals.Style_UI){
			case 2: load_DevCtrl_UI2(); break;
			case 3: load_DevCtrl_UI3(); break;
		}
	}


	/**
	 * Each entry's Tag yields one new fragment in mTabList order, so page i matches entry i. An
	 * entry with an unknown tag adds nothing and shifts later pages. Example: the nine default
	 * non-HomeKit entries plus mesh and ordering give 11 pages, with mesh at 9 and ordering at 10.
	 */
	private void load_DevCtrl_UI3() {
		//初始化视图列表:根据TabList列表的顺序，加载对应的Fragment
		mPageList.clear();
		//首先添加Tab相关的Fragment:颜色, 暖色调,流水灯, 更多模式
		for (int i = 0; i < mTabList.size(); i++) {
			TabBean mTabItem = mTabList.get(i);
			if (mTabItem.Tag.equals(TAG_COLOR)) 	mPageList.add(new ColorFragment3()); 		//彩光:三界面
			if (mTabItem.Tag.equals(TAG_WARM)) 		mPageList.add(new WarmColorFragment3());		//暖光
			if (mTabItem.Tag.equals(TAG_FLOW)) 		mPageList.add(new FlowFragment());		//流水灯
			if (mTabItem.Tag.equals(TAG_MORE)) 		mPageList.add(new MoreFragment());			//更多
			if (mTabItem.Tag.equals(TAG_MYLIGHT)) 	mPageList.add(new MyLightFragment()); 	//我的颜色
			if (mTabItem.Tag.equals(TAG_MIC)) 		mPageList.add(new MicFragment()); 		//声音模式
			if (mTabItem.Tag.equals(TAG_CAMERA)) 	mPageList.add(new CameraFragment()); 	//更多-摄像头
			if (mTabItem.Tag.equals(TAG_MUSIC)) 	mPageList.add(new MusicFragment()); 		//音乐模式
			if (mTabItem.Tag.equals(TAG_SHAKE)) 	mPageList.add(new ShakeFragment()); 		//摇一摇
			if (mTabItem.Tag.equals(TAG_MESH)) 		mPageList.add(new MeshFragment()); 		//灯控
		}
		// This fixed mesh page is the one the top-bar mesh button opens at gMaxPageSize - 2.
		mPageList.add(new MeshFragment()); //再添加灯控
		mPageList.add(OrderTab); //最后添加Tab排序
		Globals.gMaxPageSize = mPageList.size();
	}


	/**
	 * Same tag-to-fragment mapping as style 3 but using ColorFragment and WarmColorFragment, and
	 * with no extra mesh page. Here gMaxPageSize - 2 is the last entry's page.
	 */
	private void load_DevCtrl_UI2() {
		//初始化视图列表:根据TabList列表的顺序，加载对应的Fragment
		mPageList.clear();
		//首先添加Tab相关的Fragment:颜色, 暖色调,流水灯, 更多模式
		for (int i = 0; i < mTabList.size(); i++) {
			TabBean mTabItem = mTabList.get(i);
			if (mTabItem.Tag.equals(TAG_COLOR)) 	mPageList.add(new ColorFragment()); 		//彩光
			if (mTabItem.Tag.equals(TAG_WARM)) 		mPageList.add(new WarmColorFragment());		//暖光
			if (mTabItem.Tag.equals(TAG_FLOW)) 		mPageList.add(new FlowFragment());		//流水灯
			if (mTabItem.Tag.equals(TAG_MORE)) 		mPageList.add(new MoreFragment());			//更多
			if (mTabItem.Tag.equals(TAG_MYLIGHT)) 	mPageList.add(new MyLightFragment()); 	//我的颜色
			if (mTabItem.Tag.equals(TAG_MIC)) 		mPageList.add(new MicFragment()); 		//声音模式
			if (mTabItem.Tag.equals(TAG_CAMERA)) 	mPageList.add(new CameraFragment()); 	//更多-摄像头
			if (mTabItem.Tag.equals(TAG_MUSIC)) 	mPageList.add(new MusicFragment()); 		//音乐模式
			if (mTabItem.Tag.equals(TAG_SHAKE)) 	mPageList.add(new ShakeFragment()); 		//摇一摇
			if (mTabItem.Tag.equals(TAG_MESH)) 		mPageList.add(new MeshFragment()); 		//灯控
		}
		mPageList.add(OrderTab); //最后添加Tab排序
		Globals.gMaxPageSize = mPageList.size();
	}

	//初始化TabBar选项+调整排序---Homekit
	private void initTabBarByOrderForHomekit(int mSize) {
		//新建1个原始数据源
		List<TabBean> tabList = new ArrayList<TabBean>();
		// Each entry's list position must equal the index the saved-order branch below fetches,
		// e.g. TAG_WARM at 0 and TAG_COLOR at 1. Moving or inserting an entry needs both kept in
		// step.
		tabList.add(new TabBean(0, getString(R.string.warm_color), R.drawable.tab_warm, R.drawable.tab_warm_pressed, TAG_WARM));
		tabList.add(new TabBean(1, getString(R.string.color_view), R.drawable.tab_color, R.drawable.tab_color_pressed, TAG_COLOR));
		tabList.add(new TabBean(2, getString(R.string.music), R.drawable.tab_music, R.drawable.tab_music_pressed, TAG_MUSIC));
		tabList.add(new TabBean(3, getString(R.string.mic), R.drawable.tab_mic, R.drawable.tab_mic_pressed, TAG_MIC));
		tabList.add(new TabBean(4, getString(R.string.more), R.drawable.tab_more_pressed, R.drawable.tab_more_pressed, TAG_MORE));
		tabList.add(new TabBean(5, getString(R.string.camera), R.drawable.tab_camera, R.drawable.tab_camera_pressed, TAG_CAMERA));
		tabList.add(new TabBean(6, getString(R.string.shake), R.drawable.tab_shake, R.drawable.tab_shake_pressed, TAG_SHAKE));
		if (isShowTabMesh){
			tabList.add(new TabBean(7, getString(R.string.mesh), R.drawable.tab_mesh, R.drawable.tab_mesh_pressed, TAG_MESH));
		}
		// Records the catalogue size: 7 here while the mesh entry is absent.
		Globals.gMaxTabIndex_Homekit = tabList.size();
		mTabList.clear(); //重置

		//已保存的排序
		Map<String, String> tabsOrder = MySpUtil.getTabsOrder(this, device.getDevice_id());
		// The saved order maps keys "index_0" to "index_(n-1)" to tags, and each key is looked up
		// in turn. A missing key or unknown tag adds nothing, and a tag saved twice adds the same
		// TabBean twice.
		if (tabsOrder == null) { // 使用默认排序
			mTabList.addAll(tabList);
		} else { // 使用排序
			for (int i = 0; i < tabsOrder.size(); i++) {
				if (TAG_COLOR.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(1));
				} else if (TAG_WARM.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(0));
				} else if (TAG_MUSIC.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(2));
				} else if (TAG_MIC.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(3));
				} else if (TAG_MORE.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(4));
				} else if (TAG_CAMERA.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(5));
				} else if (TAG_SHAKE.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(6));
				} else if (TAG_MESH.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(7));
				}
			}
		}
	}

	//初始化TabBar选项+调整排序
	private void initTabBarByOrder(int mSize) {
		//新建1个原始数据源
		List<TabBean> tabList = new ArrayList<TabBean>();
		// Non-HomeKit catalogue of nine entries, or ten with mesh. It uses the same coupling
		// between list position and the saved-order branch's indices as the HomeKit version.
		tabList.add(new TabBean(0, getString(R.string.warm_color), R.drawable.tab_warm, R.drawable.tab_warm_pressed, TAG_WARM));
		tabList.add(new TabBean(1, getString(R.string.color_view), R.drawable.tab_color, R.drawable.tab_color_pressed, TAG_COLOR));
		tabList.add(new TabBean(2, getString(R.string.music), R.drawable.tab_music, R.drawable.tab_music_pressed, TAG_MUSIC));
		tabList.add(new TabBean(3, getString(R.string.mic), R.drawable.tab_mic, R.drawable.tab_mic_pressed, TAG_MIC));
		tabList.add(new TabBean(4, getString(R.string.more), R.drawable.tab_more_pressed, R.drawable.tab_more_pressed, TAG_MORE));//本条目无意义
		tabList.add(new TabBean(5, getString(R.string.flow), R.drawable.tab_flow, R.drawable.tab_flow_pressed, TAG_FLOW));
		tabList.add(new TabBean(6, getString(R.string.my_color), R.drawable.tab_my_color, R.drawable.tab_my_color_pressed, TAG_MYLIGHT));
		tabList.add(new TabBean(7, getString(R.string.camera), R.drawable.tab_camera, R.drawable.tab_camera_pressed, TAG_CAMERA));
		tabList.add(new TabBean(8, getString(R.string.shake), R.drawable.tab_shake, R.drawable.tab_shake_pressed, TAG_SHAKE));
		if (isShowTabMesh){
			tabList.add(new TabBean(9, getString(R.string.mesh), R.drawable.tab_mesh, R.drawable.tab_mesh_pressed, TAG_MESH));
		}
		// Records 9 while the mesh entry is absent.
		Globals.gMaxTabIndex_DoHome = tabList.size();
		mTabList.clear(); //重置

		//已保存的排序
		Map<String, String> tabsOrder = MySpUtil.getTabsOrder(this, device.getDevice_id());
		// With no saved order, the bar shows warm, color, music, mic and more. The dialog then
		// lists flow, my color, camera and shake as pages 5 to 8.
		if (tabsOrder == null) { // 使用默认排序
			mTabList.addAll(tabList);
		} else { // 使用排序
			for (int i = 0; i < tabsOrder.size(); i++) {
				if (TAG_COLOR.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(1));
				} else if (TAG_WARM.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(0));
				} else if (TAG_MUSIC.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(2));
				} else if (TAG_MIC.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(3));
				} else if (TAG_MORE.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(4));
				} else if (TAG_FLOW.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(5));
				} else if (TAG_MYLIGHT.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(6));
				} else if (TAG_CAMERA.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(7));
				} else if (TAG_SHAKE.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(8));
				} else if (TAG_MESH.equals(tabsOrder.get("index_" + i))) {
					mTabList.add(tabList.get(9));
				}
			}
		}
	}

	/**	 底部tab切换  **/
	@Override
	public void onTabSelect(int index) {
		// Only bar indices below TAB_SIZE-1 move the pager here. The page being left is kept in
		// lastTabIndex for goBack.
		if (index < TAB_SIZE - 1) {
			// 显示设备操作
			showTopbarMesh(true);
			lastTabIndex = curTabIndex;
			curTabIndex = index;
			mPager.setCurrentItem(curTabIndex, false);
		}
	}

	/**
	 * Returning true for the last bar tab marks that selection as intercepted. The more dialog
	 * opens instead, and onTabSelect's guard skips that index.
	 */
	@Override
	public boolean onInterruptSelect(int index) {
		if (index == TAB_SIZE -1) {
			System.out.println("~~~>  select more fragment");
			showMoreDialog();
			return true;
		}
		return false;
	}

	/**
	 * Back never reaches the default handling. goBack either steps back from an extra page or
	 * finishes the activity, and then any setting popup is closed.
	 */
	@Override
	public void onBackPressed() {
		goBack();
		dismissPopup();
	}

	//设备隐藏扩展菜单:快速点3次
	long[] mHits = new long[3];
	/**
	 * Toggled by the triple click. While true, LogUtil.TraceDevID holds this device's simple id;
	 * otherwise it holds an empty string.
	 */
	private boolean addTraceId = false;
	private ImageView clockBtn;

	//快速点击3次:切换跟踪当前设备
	private void doMultiClickTask() {
		// Shifts the last three click times left and stores now at the end. If the oldest is
		// within 500 ms, that counts as three clicks, e.g. clicks at 1000, 1200 and 1400 give 1000
		// >= 900. The array is then replaced, so the next toggle needs three fresh clicks.
		System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
		mHits[mHits.length - 1] = SystemClock.uptimeMillis();
		if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
			addTraceId = !addTraceId;
			LogUtil.TraceDevID = addTraceId ? device.getSimpleDevice_id() : "";
			ToastUtil.showToast(DeviceControlActivity.this,
					addTraceId ? "设置跟踪设备:" + LogUtil.TraceDevID : "清除跟踪设备");
			mHits = null;
			mHits = new long[3];
		}
	}

	/**
	 * Dispatches by view id for the top-bar views wired in initTopbar, plus topbar_otp_back.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.topbar_left:
				goBack();
				break;
			case R.id.topbar_otp_back:
				dismissPopup();
				break;
			case R.id.topbar_right:
				// The timer screen gets the device id in the same "bundle" extra shape that
				// viewInit reads, with firstTab set to 1.
				Intent intent = new Intent(this, TimerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("devId",device.getDevice_id());
				bundle.putInt("firstTab",1);
				intent.putExtra("bundle",bundle);
				startActivity(intent);
				break;
			case R.id.topbar_right2:
				// Opens the page just before the ordering page, which is the mesh page in UI style
				// 3.
				goToNextPage(Globals.gMaxPageSize - 2, true);
				break;
			case R.id.topbar_root:
				doMultiClickTask();
				break;
		}
	}

	/**
	 * Clearing the field after dismissing makes a later call a no-op until a new popup is
	 * assigned.
	 */
	private void dismissPopup() {
		if (mOtpSettingPopup != null) {
			mOtpSettingPopup.dismiss();
			mOtpSettingPopup = null;
		}
	}

	/**
	 * On a page beyond the bar's direct tabs, returns to lastTabIndex. When leaving the ordering
	 * page, it first rebuilds tabs and pages if saveTabOrder reports true. If the restored page is
	 * also beyond the bar, lastTabIndex falls back to 0, so the next back press lands on the first
	 * page. On a bar page the activity finishes.
	 */
	public void goBack() {
		if(mPager==null){
			return;
		}
		int last = Globals.gMaxPageSize - 1;
		if (curTabIndex > TAB_SIZE - 1) {
			// 如果处在排序界面，并且排序已保存，需要刷新一下Tab
			if ((curTabIndex == last) && OrderTab.saveTabOrder()) {
				LoadTabs();
				ToastUtil.showToast(this, R.string.tabs_have_been_reset);
			}
			mPager.setCurrentItem(lastTabIndex, false);
			curTabIndex = lastTabIndex;
			if (curTabIndex > TAB_SIZE - 1) {
				lastTabIndex = 0;
			}
		} else {
			finish();
		}
		// The bar is shown only for pages 0 to TAB_SIZE-2, the ones it can select directly.
		findViewById(R.id.dev_ctrl_view_tabbar).setVisibility((curTabIndex < TAB_SIZE - 1)
				? View.VISIBLE : View.GONE);

		showTopbarMesh(true);
	}

	/**
	 *	直接跳转到某页
	 * @param pagerIndex 页码
	 * @param bAdd 是否切换当前页并记录前一页
	 */
	public void goToNextPage(int pagerIndex, boolean bAdd){
		// With bAdd, moving to a different page stores the current one in lastTabIndex; the same
		// index just reshows. Without bAdd, the pager reshows curTabIndex, and pagerIndex only
		// decides bar and top-bar visibility. The clock and mesh buttons are hidden on the page at
		// gMaxPageSize - 2.
		if (bAdd){

			if (pagerIndex!=curTabIndex) {// 当前tab不一样,才能执行跳转
				// The ordering page also shows a hint toast on arrival.
				if (pagerIndex==Globals.gMaxPageSize-1){
					ToastUtil.showToast(this,R.string.drag_tab_pos);
					mTabbar.setSelectTab(pagerIndex);
				}
				if (pagerIndex == Globals.gMaxPageSize-2) {
					mTabbar.setSelectTab(pagerIndex);
				}
				lastTabIndex = curTabIndex;
				curTabIndex = pagerIndex;
			}
			mPager.setCurrentItem(curTabIndex, false);
		} else {
			mPager.setCurrentItem(curTabIndex,false);
		}
		findViewById(R.id.dev_ctrl_view_tabbar).setVisibility(pagerIndex<TAB_SIZE - 1 ? View.VISIBLE : View.GONE);
		showTopbarMesh(pagerIndex == Globals.gMaxPageSize -2 ? false : true);
	}

	/**
	 *  新版更多对话框
	 */
	private void showMoreDialog() {

		// Takes mTabList entries from index TAB_SIZE on. The row at position p opens page p +
		// TAB_SIZE, e.g. row 0 opens page 5, matching the order in which load_DevCtrl_UI2/3 add
		// fragments.
		List<TabBean> tabList = new ArrayList<TabBean>();

		for (int i = TAB_SIZE; i < getTabList().size(); i++) {
			tabList.add(getTabList().get(i));
		}

		View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_tab_more_new, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(rootView).create();

		RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_tab_more_list);
		mRecyclerView.setLayoutManager(new MyLinearLayoutManager(this));
		MyBaseAdapter myBaseAdapter = new MyBaseAdapter<TabBean>(R.layout.dialog_more_item_new, this, tabList,
				false) {
			@Override
			public void bindViewHolder(BaseViewHolder holder, final TabBean tabBean, final int position) {
				holder.setTextView(R.id.dialog_more_item_title, tabBean.Name);
				holder.setImageViewResource(R.id.dialog_more_item_icon, tabBean.Icon);
				holder.setClickListener(R.id.dialog_more_item_content, new OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = position + TAB_SIZE;//跳转的页面ID;
						goToNextPage(pos, true);
						dialog.dismiss();
					}
				});
			}
		};
		mRecyclerView.setAdapter(myBaseAdapter);

		rootView.findViewById(R.id.iv_tab_more_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // 返回
				// Leaves the pager on curTabIndex and sets bar visibility from lastTabIndex.
				goToNextPage(lastTabIndex, false);
				dialog.dismiss();
			}
		});

		rootView.findViewById(R.id.tv_tab_more_change_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // 更改排序
				// After a style 2 or 3 build, the ordering page is always the last page.
				int last = Globals.gMaxPageSize - 1;
				goToNextPage(last, true);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sizes the dialog from the display metrics. The int cast applies to density before
	 * multiplying, so a density of 2.75 counts as 2, and a 1080 by 1920 screen gives 1040 by 1680
	 * pixels.
	 */
	private void setDialogWidthAndHeight(final AlertDialog dialog) {
		float density = getResources().getDisplayMetrics().density;
		int width, height;
		//获取screenWidth
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = width - (int) density * 20;
		params.height = height - (int) density * 120;
		dialog.getWindow().setAttributes(params);
	}

}

/*
 * Manages Wake-on-LAN hosts for one device in a non-swiping pager, with a saved-host list on page
 * 0 and a LAN scan page on page 1. The host list is loaded per device id through MySpUtil, edited
 * through AddHostPopup, and saved again after each add or delete; tab0 is refreshed each time it
 * changes. Popup callbacks (onInitComplete, onScanHost, onAddHost) and list callbacks
 * (doWakeOnAction, onHostEdit, onHostDelete) all act on the shared hostList and on mPager. In the
 * scan flow, onScanHost keeps the popup's host in mTempHost and switches to page 1. Back or a
 * chosen host then returns to page 0 and reopens the popup. onCreate must set device before the
 * init methods run, since they read it.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.HostAdapter;
import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Bean.WakeOnHostBean;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.HostScanFragment;
import am.doit.dohome.pro.Fragment.MyHostFragment;
import am.doit.dohome.pro.MyView.Popup.AddHostPopup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;

public class WakeOnActivity extends BaseFragmentActivity implements View.OnClickListener, AddHostPopup.MyListener, HostAdapter.MyListener {
    private BaseDevice device;

    private MyHostFragment tab0 = new MyHostFragment();
    private HostScanFragment tab1 = new HostScanFragment();//扫描主机
    private NoScrollViewPager mPager;
    /**
     * Loaded in initDatas and shared through getHostList; new or updated hosts are inserted at
     * index 0.
     */
    private ArrayList<WakeOnHostBean> hostList;
    private TextView Title;
    private ImageView addBtn;
    private int tintColor;
    /**
     * Read by onInitComplete to fill the popup; null means the popup opens blank for a new host.
     */
    private WakeOnHostBean mHostToEdit=null;//编辑/添加用Host
    private AddHostPopup mAddHostPopup;
    /**
     * Set by onScanHost and read back when leaving the scan page.
     */
    private WakeOnHostBean mTempHost=null;//保存扫描得到的主机

    @Override
    public BaseDevice getDevice() {
        return device;
    }

    @Override
    public boolean isPowerOn() {
        if (device == null) {
            return false;
        }

        return device.isTurnedOn();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wake_on);

        /*设置一下是不是有效的设备*/
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // A missing or unknown id schedules finish() after two seconds and skips building the
        // screen, since initTopbar() reads device and needs it non-null.
        if (bundle != null && bundle.getString("devId") != null) {
            device = DeviceManager.shareInstance().getDeviceById(bundle.getString("devId"));
        }
        if (device == null) {
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        }

        // Order matters: initDatas reads the device id, and all three run only after device is
        // known to be non-null.
        initTopbar();
        initView();
        initDatas();
    }

    private void initDatas() {
        tintColor=getResources().getColor(R.color.myNaviColor);
        //获取保存在本地的主机列表
        hostList= MySpUtil.GetWakeOnHostList(this,getDeviceId_2());
        // With nothing saved, the load yields null, so an empty list is used and later add and
        // remove calls have a list to work on.
        if(hostList==null){
            hostList=new ArrayList<>();
        }
    }

    private void initView() {
        mPager = (NoScrollViewPager) findViewById(R.id.vp_wake_on);
        ArrayList<Fragment> mFragments = new ArrayList<>();
        mFragments.add(tab0);
        mFragments.add(tab1);
        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), mFragments));
    }

    private void initTopbar() {
        MyStatusBarUtil.setLightStatusBar(this, true);

        Title = findViewById(R.id.topbar_title);
        Title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        Title.setText(device.getDevice_name());

        ImageView leftBtn = findViewById(R.id.topbar_left);
        leftBtn.setImageResource(R.drawable.topbar_back_black);
        leftBtn.setOnClickListener(this);

        addBtn = findViewById(R.id.topbar_right);
        addBtn.setImageResource(R.drawable.topbar_add_black);
        addBtn.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.topbar_left) {
            goBack();
        } else if (id == R.id.topbar_right) {
            showPopupToEditHost(null);
        }
    }

    //回退建
    private void goBack() {
        // Page 1 is the scan page; going back restores the title and add button and reopens the
        // popup with the host kept by onScanHost.
        if (mPager != null && mPager.getCurrentItem() == 1) {//如果在扫描界面
            Title.setText(device.getDevice_name());
            addBtn.setVisibility(View.VISIBLE);
            mPager.setCurrentItem(0);
            //显示编辑面板
            showPopupToEditHost(mTempHost);
        } else {
            finish();
        }
    }

    //返回键
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onInitComplete() {
        // The popup is filled only once it reports it is ready.
        if(mHostToEdit!=null){
            mAddHostPopup.setWakeOnHost(mHostToEdit);
        }
    }

    @Override
    public void onScanHost(WakeOnHostBean hostBean) {
        // Keeps the popup's current host, hides the add button and moves to the scan page, then
        // dismisses and drops the popup so no stale one is reused.
        mTempHost=hostBean;
        addBtn.setVisibility(View.INVISIBLE);
        Title.setText(getString(R.string.lan_scan));
        mPager.setCurrentItem(1);
        if(mAddHostPopup!=null){
            mAddHostPopup.dismiss();
            mAddHostPopup=null;
        }
    }

    @Override
    public void onAddHost(boolean update, String name, String mac, String ip, int port) {
        // With update false, only the popup is closed.
        if(update){
            String id= Utils.encodeMD5(mac+ip+String.valueOf(port));//计算身份ID
            WakeOnHostBean host=new WakeOnHostBean(id, name,mac,ip,port);
            if(hostList!=null&&hostList.size()>0){
                for(WakeOnHostBean itemHost:hostList){
                    if(id.equals(itemHost.Id)){
                        // Removing inside a for-each would throw ConcurrentModificationException
                        // on the next step; the break ends the loop first, so at most one match is
                        // removed.
                        hostList.remove(itemHost);
                        break;
                    }
                }
            }
            hostList.add(0,host);
            tab0.RefreshDatas();
            //保存到本地
            MySpUtil.SaveWakeOnHosts(this,hostList,this.device.getDevice_id());
        }
        if(mAddHostPopup!=null){
            mAddHostPopup.dismiss();
            mAddHostPopup=null;
        }
    }

    @Override
    public void doWakeOnAction(WakeOnHostBean hostBean) {
        if(hostBean==null){
            return;
        }
        // The JSON line ends with "\r\n", and the mac, port and broadcast address come straight
        // from the host bean.
        String cmd;
        //{"cmd":37,"mac":"<mac>","port":<port>,"ip":"<broadcast ip>"}
        cmd="{\"cmd\":37,\"mac\":\""+hostBean.Mac+"\",\"port\":"+hostBean.Port+",\"ip\":\""+hostBean.getBroadcastIp()+"\"}\r\n";
        device.sendCommand(cmd,1);
    }

    @Override
    public void onHostEdit(WakeOnHostBean hostBean, int position) {
        // A host picked on the scan page keeps its own Mac but takes Name, Ip and Port from
        // mTempHost before the popup opens.
        if (mPager.getCurrentItem() == 1) {//如果在扫描界面
            Title.setText(device.getDevice_name());
            addBtn.setVisibility(View.VISIBLE);
            mPager.setCurrentItem(0);
            //显示编辑面板
            hostBean.Name=mTempHost.Name;
            hostBean.Ip=mTempHost.Ip;
            hostBean.Port=mTempHost.Port;
        }
        showPopupToEditHost(hostBean);
    }

    /**
     * Each call builds a new popup for device.getLocal(); mHostToEdit is set first so
     * onInitComplete can read it.
     */
    private void showPopupToEditHost(WakeOnHostBean hostBean){
        mHostToEdit=hostBean;
        mAddHostPopup=new AddHostPopup(this,device.getLocal());
        mAddHostPopup.setMyListener(this);
        // Touching outside does not dismiss it, so the popup closes through its own callbacks.
        new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(mAddHostPopup).show();
    }

    @Override
    public void onHostDelete(WakeOnHostBean hostBean, int position) {
        // Removes by list position, refreshes the list page and saves the shortened list under the
        // device id.
        if(hostList!=null&&hostList.get(position)!=null){
            hostList.remove(position);
            tab0.RefreshDatas();
            //保存到本地
            MySpUtil.SaveWakeOnHosts(this,hostList,this.device.getDevice_id());
        }
    }

    //设置部分文字颜色
    public void SetSpanTextView(TextView tv,int color, String spanStr, String string) {
        // Colours only the spanStr prefix, and a color of 0 falls back to blue. For spanStr "IP"
        // and string "x" the text is "IP x", with characters 0–1 coloured;
        // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at the span's end take the colour.
        SpannableStringBuilder spannable = new SpannableStringBuilder(spanStr);
        spannable.append(" ").append(string);
        ForegroundColorSpan span = new ForegroundColorSpan(color!=0?color: Color.BLUE);
        spannable.setSpan(span, 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(spannable);
    }

    public String getDeviceId_2(){
        // Used by initDatas as the storage key for this device's host list.
        return device.getDevice_id();
    }

    //获取当前设备保存的主机列表
    public ArrayList<WakeOnHostBean> getHostList(){
        return hostList;
    }

}

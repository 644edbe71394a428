/*
 * Drives the navigation drawer's list of 18 fixed rows: a profile header at position 0, blank
 * spacer rows at 1, 9 and 16, and an icon-plus-title row at every other position. Non-header rows
 * are inflated by createItem and cached per position in mItemPool, which getView reuses whenever
 * the list hands back a recycled view. The header is rebuilt on every getView from the stored user
 * and the shared Globals.profileData avatar string. Its taps close the drawer before opening the
 * login screen, a logout confirmation or a profile-change confirmation, and confirmed actions call
 * back into the owning MainActivity.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Activity.LoginActivity;
import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

public class SideMenuAdapter extends BaseAdapter {
    /**
     * The hosting activity, used to close the drawer, request storage permission and refresh the
     * UI after logout.
     */
    private MainActivity mainActivity;
    private LayoutInflater mInflater;
    /**
     * Position-to-view cache filled by createItem; each createItem run for a position overwrites
     * its entry, so the latest built view wins.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<Integer, View>();
    private Context mContext;

    /**
     * Opens a confirmation popup titled with change_profile, and only confirming asks MainActivity
     * for write-storage permission. Tapping outside does not dismiss the popup, so the user must
     * press a button.
     */
    public void ShowChangeProfile(){
        new XPopup.Builder(mContext)
                .dismissOnTouchOutside(false)
                .asConfirm(mContext.getString(R.string.change_profile), "", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        mainActivity.requestWriteStoragePermission();
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * Logout confirmation: on confirm, asks Storage to remove the keyUser/keyUserData entries,
     * shows a short logout_ok toast, then asks MainActivity to refresh so the drawer header is
     * rebuilt.
     */
    public void ShowLogout(){
        new XPopup.Builder(mContext)
                .dismissOnTouchOutside(false)
                .asConfirm(mContext.getString(R.string.logout_title), "", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Removal runs before refreshUI so the refreshed views no longer find a
                        // stored user.
                        Storage.removeDataByKey(mContext,"keyUser","keyUserData");
                        Toast.makeText(mContext,mContext.getString(R.string.logout_ok),Toast.LENGTH_SHORT).show();
                        mainActivity.refreshUI();
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * The activity argument must be a MainActivity, otherwise the cast throws ClassCastException
     * at construction.
     */
    public SideMenuAdapter(Context context,Activity activity) {
        mContext = context;
        mainActivity = (MainActivity) activity;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Fixed row count; positions 0 through 17 each map to a branch in createItem.
        return 18;
    }

    @Override
    public Object getItem(int arg0) {
        // No data objects back the rows, so callers get null here, and getItemId just echoes the
        // position.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Inflates the row for a position and records it in mItemPool before returning it. For
     * example, position 7 falls to the list-item branch and the switch gives it the ic_clean icon
     * with the cache_clean title.
     */
    private View createItem(int position){
        View retView;

        if (position == 0){
            retView = mInflater.inflate(R.layout.left_menu_profile_item,null);
            TextView accountLabel = (TextView) retView.findViewById(R.id.account_label);
            String username = null;
            // A null user means no stored login, so the label invites the user to log in instead
            // of showing an id.
            UserBean user = Storage.getUser(mContext);
            if (user == null){
                accountLabel.setText(mContext.getString(R.string.click_login));
            }else{
                username = user.getUid();
                accountLabel.setText(username);
            }

            accountLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.CloseDrawer();
                    // Login state is checked at tap time, not when the row was built, so the tap
                    // leads to logout or login according to the current state.
                    if(Utils.isLogin(mContext)) {
                        ShowLogout();
                    }
                    else{
                        Intent i = new Intent();
                        i.setClass(mContext, LoginActivity.class);
                        mContext.startActivity(i);
                    }
                }
            });

            ImageView userProfile = (ImageView) retView.findViewById(R.id.user_profile);
            userProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.CloseDrawer();
                    ShowChangeProfile();
                }
            });
        }else if (position == 1){
            retView = mInflater.inflate(R.layout.left_menu_empty_item,null);
        }else if (position == 9){
            retView = mInflater.inflate(R.layout.left_menu_empty_item,null);
        }else if (position == 16){
            retView = mInflater.inflate(R.layout.left_menu_empty_item,null);
        }else {
            retView = mInflater.inflate(R.layout.left_menu_list_item, null);

            // The same gray tint is applied to each menu icon through ColorUtil after its drawable
            // is set.
            int mIconColor = mContext.getResources().getColor(R.color.myGrayLight);
            // Cases are not in numeric order (8 comes before 7), but each position from 2 to 17
            // except 9 and 16 has exactly one case: 7 is cache cleaning and 8 is the upgrade
            // check.
            switch (position){
                case 2:
                    ImageView miv_set = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_set.setImageResource(R.drawable.settings);
                    ColorUtil.setImageViewColor(miv_set, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.manage_devce));
                    break;
                case 3:
                    ImageView miv_share = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_share.setImageResource(R.drawable.ic_share);
                    ColorUtil.setImageViewColor(miv_share, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.share_dohome));
                    break;
                case 4:
                    ImageView miv_help = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_help.setImageResource(R.drawable.ic_help);
                    ColorUtil.setImageViewColor(miv_help, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.help));
                    break;
                case 5:
                    ImageView miv_rate = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_rate.setImageResource(R.drawable.ic_rate);
                    ColorUtil.setImageViewColor(miv_rate, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.rate_me));
                    break;
                case 6:
                    ImageView miv_about = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_about.setImageResource(R.drawable.ic_about);
                    ColorUtil.setImageViewColor(miv_about, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.about));
                    break;
                case 8:
                    ImageView miv_upgrade = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_upgrade.setImageResource(R.drawable.ic_upgrade);
                    ColorUtil.setImageViewColor(miv_upgrade, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.upgrade_check));
                    break;
                case 7:
                    ImageView miv_cache = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_cache.setImageResource(R.drawable.ic_clean);
                    ColorUtil.setImageViewColor(miv_cache, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.cache_clean));
                    break;
                case 10:
                    ImageView miv_alexa = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_alexa.setImageResource(R.drawable.ic_alexa);
                    ColorUtil.setImageViewColor(miv_alexa, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.alexa));
                    break;
                case 11:
                    ImageView miv_assistant = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_assistant.setImageResource(R.drawable.ic_assistant);
                    ColorUtil.setImageViewColor(miv_assistant, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.google_assistance));
                    break;
                case 12:
                    ImageView miv_tt = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_tt.setImageResource(R.drawable.ic_tt);
                    ColorUtil.setImageViewColor(miv_tt, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.tmall));
                    break;
                case 13:
                    ImageView miv_mi = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_mi.setImageResource(R.drawable.ic_mi);
                    ColorUtil.setImageViewColor(miv_mi, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.mi));
                    break;
                case 14:
                    ImageView miv_baidu = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_baidu.setImageResource(R.drawable.ic_baidu);
                    ColorUtil.setImageViewColor(miv_baidu, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.baidu));
                    break;
                case 15:
                    ImageView miv_jd = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_jd.setImageResource(R.drawable.ic_dingdong);
                    ColorUtil.setImageViewColor(miv_jd, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.jingdong));
                    break;
                case 17:
                    ImageView miv_logout = (ImageView) retView
                            .findViewById(R.id.menu_item_left_img);
                    miv_logout.setImageResource(R.drawable.logout2);
                    ColorUtil.setImageViewColor(miv_logout, mIconColor);
                    ((TextView) retView.findViewById(R.id.menu_item_title)).setText(mContext.getString(R.string.logout));
                    break;
                default:
                    break;
            }

        }

        // Stored for position 0 as well, although getView replaces that header with a fresh
        // inflation.
        mItemPool.put(position,retView);
        return retView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View retView;

        if (convertView == null){
            retView = createItem(position);
        }else{
            // Lookup is by position rather than by the recycled view, because each position has
            // its own layout and content.
            if (mItemPool.get(position) != null){
                retView = mItemPool.get(position);
            }else{
                retView = createItem(position);
            }

        }

        // The profile item is always rebuilt so the login state and avatar stay current
        if (position == 0){
            retView = mInflater.inflate(R.layout.left_menu_profile_item,null);
            TextView accountLabel = (TextView) retView.findViewById(R.id.account_label);
            String username = null;
            UserBean user = Storage.getUser(mContext);
            if (user == null){
                accountLabel.setText(mContext.getString(R.string.click_login));
            }else{
                username = user.getUid();
                accountLabel.setText(username);
            }
            accountLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.CloseDrawer();
                    if(Utils.isLogin(mContext)) {
                        ShowLogout();
                    }
                    else{
                        Intent i = new Intent();
                        i.setClass(mContext, LoginActivity.class);
                        mContext.startActivity(i);
                    }
                }
            });
            ImageView userProfile = (ImageView) retView.findViewById(R.id.user_profile);

            // The avatar is only loaded while logged in; when logged out, the image view keeps
            // whatever the layout defines.
            if(Utils.isLogin(mContext)){
                // Globals.profileData is a process-wide cache of the Base64 avatar string. It is
                // read from Storage only while null, so once it is loaded every later header
                // rebuild reuses it. If Storage also returns null, the cache stays null and the
                // load is tried again on the next build.
                if(Globals.profileData == null){
                    Globals.profileData = Storage.getUserProfile(mContext);

                    if(Globals.profileData != null){
                        setUserProfile(userProfile,Globals.profileData);
                    }

                    // Printed on each storage read attempt, whether or not an avatar was found.
                    System.out.println("~~~>  reload user profile");
                }else{
                    setUserProfile(userProfile,Globals.profileData);
                }
            }
            userProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.CloseDrawer();
                    ShowChangeProfile();
                }
            });
        }

        return retView;
    }

    /**
     * Decodes a Base64 string into bytes, wraps them in a stream and lets
     * Drawable.createFromStream build the image shown in im. A malformed Base64 string makes
     * decode throw IllegalArgumentException, which is caught and printed, leaving the view's
     * current image in place.
     */
    public void setUserProfile(ImageView im,String image){
        try{
            byte[] base642Byte = Base64.decode(image.getBytes(),Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base642Byte);
            Drawable d = Drawable.createFromStream(bais,"image");
            im.setImageDrawable(d);
            bais.close();
        }catch(Exception e){
            e.printStackTrace();
        }


    }
}

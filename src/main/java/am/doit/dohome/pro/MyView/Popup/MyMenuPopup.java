/*
 * Full-screen side menu with a user header and two lists of menu entries, all of whose clicks go
 * to a MainActivity. onCreate first takes the context, then fills the header from stored user data
 * and builds both lists. Each entry carries one of the MENU_ITEM ids, and tapping it passes that
 * id to the activity's doMenuAction. The activity must be set through setActivity before the popup
 * is created, because onCreate hands it to the click listeners at that moment. The profile picture
 * comes from a Base64 string cached in Globals.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class MyMenuPopup extends FullScreenPopupView {
    /**
     * Menu ids that are handed to MainActivity.doMenuAction when the matching entry is tapped;
     * they must stay distinct so the activity can tell entries apart.
     */
    public static final int MENU_ITEM_MANAGET = 0x100;
    public static final int MENU_ITEM_SHARE = 0x101;
    public static final int MENU_ITEM_RATE = 0x102;
    public static final int MENU_ITEM_HELP = 0x103;

    public static final int MENU_ITEM_ABOUT = 0x104;
    public static final int MENU_ITEM_UPGRADE = 0x105;
    public static final int MENU_ITEM_SETTINGS = 0x106;

    public static final int MENU_ITEM_ALEXA = 0x107;
    public static final int MENU_ITEM_GOOGLE = 0x108;

    public static final int MENU_ITEM_TMALL = 0x109;
    public static final int MENU_ITEM_MI = 0x10A;
    public static final int MENU_ITEM_BAIDU = 0x10B;
    public static final int MENU_ITEM_JINGDONG = 0x10C;
    public static final int MENU_ITEM_IFTTT = 0x10D;


    private Context context;
    /**
     * Receives every click in this menu; stays null until setActivity is called.
     */
    private MainActivity parent = null;

    private TextView account;
    private CircleImageView profile;

    public void setActivity(MainActivity activity) {
        parent = activity;
    }
    /**
     * Only passes the context to super; views are looked up later in onCreate, once the layout
     * from getImplLayoutId has been inflated.
     */
    public MyMenuPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // context is assigned here rather than in the constructor, and both init methods depend on
        // it, so this must come first.
        context = getContext();

        initMenuHeader();
        initMenuView();
    }

    private void initMenuHeader() {
        UserBean bean = Storage.getUser(context);

        account = findViewById(R.id.account_label);
        account.setOnClickListener(parent);
        // Shows the stored uid, or the click-login prompt when no user is stored.
        account.setText(bean == null ? context.getString(R.string.click_login) : bean.getUid());

        profile = findViewById(R.id.user_profile);
        profile.setOnClickListener(parent);
        // The picture is loaded only when logged in. The first time, it is read from storage into
        // Globals.profileData so that later menus reuse the cached string; if storage has none,
        // the view is left as it is.
        if(Utils.isLogin(context)) {
            if (Globals.profileData == null) {
                Globals.profileData = Storage.getUserProfile(context);
                if(Globals.profileData != null)
                    setUserProfile(profile, Globals.profileData);
            } else {
                setUserProfile(profile, Globals.profileData);
            }
        }
        // The close button and logout row also report their clicks to the activity.
        findViewById(R.id.close_menu).setOnClickListener(parent);
        findViewById(R.id.layout_menu_item_logout).setOnClickListener(parent);
    }

    private void initMenuView() {
        final int titleColor = getResources().getColor(R.color.myGrayLight);
        RecyclerView menuFuncView = findViewById(R.id.menu_funcs);
        // Nested scrolling is off so these lists do not scroll on their own, separate from the
        // menu that holds them.
        menuFuncView.setNestedScrollingEnabled(false);

        RecyclerView menuLinkView = findViewById(R.id.menu_links);
        menuLinkView.setNestedScrollingEnabled(false);

        ArrayList<BaseItemBean> menuItems1 = new ArrayList<>();
        ArrayList<BaseItemBean> menuItems2 = new ArrayList<>();

        // The first list holds share, help, rate, about and settings in that order. The manage
        // entry is put first only when LogUtil.DEBUG is set, so release builds show five entries.
        if(LogUtil.DEBUG)
            menuItems1.add(BaseItemBean.builder(context).setId(MENU_ITEM_MANAGET).setColor(titleColor).setKey(R.string.manage_devce).setLogo(R.drawable.settings3).build());
        menuItems1.add(BaseItemBean.builder(context).setId(MENU_ITEM_SHARE).setColor(titleColor).setKey(R.string.share_dohome).setLogo(R.drawable.ic_share3).build());
        menuItems1.add(BaseItemBean.builder(context).setId(MENU_ITEM_HELP).setColor(titleColor).setKey(R.string.help).setLogo(R.drawable.ic_help3).build());
        menuItems1.add(BaseItemBean.builder(context).setId(MENU_ITEM_RATE).setColor(titleColor).setKey(R.string.rate_me).setLogo(R.drawable.ic_rate3).build());
        menuItems1.add(BaseItemBean.builder(context).setId(MENU_ITEM_ABOUT).setColor(titleColor).setKey(R.string.about).setLogo(R.drawable.ic_about3).build());
        menuItems1.add(BaseItemBean.builder(context).setId(MENU_ITEM_SETTINGS).setColor(titleColor).setKey(R.string.settings).setLogo(R.drawable.ic_settings3).build());

        // The second list holds six link entries, from Alexa to Jingdong, in display order.
        menuItems2.add(BaseItemBean.builder(context).setId(MENU_ITEM_ALEXA).setColor(titleColor).setKey(R.string.alexa).setLogo(R.drawable.ic_alexa3).build());
        menuItems2.add(BaseItemBean.builder(context).setId(MENU_ITEM_GOOGLE).setColor(titleColor).setKey(R.string.google_assistance).setLogo(R.drawable.ic_assistant3).build());

        menuItems2.add(BaseItemBean.builder(context).setId(MENU_ITEM_TMALL).setColor(titleColor).setKey(R.string.tmall).setLogo(R.drawable.ic_tt3).build());
        menuItems2.add(BaseItemBean.builder(context).setId(MENU_ITEM_MI).setColor(titleColor).setKey(R.string.mi).setLogo(R.drawable.ic_mi3).build());
        menuItems2.add(BaseItemBean.builder(context).setId(MENU_ITEM_BAIDU).setColor(titleColor).setKey(R.string.baidu).setLogo(R.drawable.ic_baidu3).build());
        menuItems2.add(BaseItemBean.builder(context).setId(MENU_ITEM_JINGDONG).setColor(titleColor).setKey(R.string.jingdong).setLogo(R.drawable.ic_dingdong3).build());

        // Both adapters bind a row the same way: they set the logo and the title, and a click on
        // the row passes the bean's Id, narrowed to int, to the activity.
        MyBaseAdapter adapter = new MyBaseAdapter<BaseItemBean>(R.layout.left_menu_list_item_new, context, menuItems1, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean bean, int position) {
                holder.setImageView(R.id.menu_item_left_img, bean.Logo);
                holder.setTextView(R.id.menu_item_title, bean.Key);
                holder.setClickListener(R.id.layout_menu_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parent.doMenuAction((int) bean.Id);
                    }
                });
            }
        };

        int lineCount = menuItems1.size();
        MyBaseAdapter adapter_links = new MyBaseAdapter<BaseItemBean>(R.layout.left_menu_list_item_new, context, menuItems2, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean bean, int position) {
                holder.setImageView(R.id.menu_item_left_img, bean.Logo);
                holder.setTextView(R.id.menu_item_title, bean.Key);
                holder.setClickListener(R.id.layout_menu_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parent.doMenuAction((int) bean.Id);
                    }
                });
            }
        };

        menuFuncView.setAdapter(adapter);
        menuLinkView.setAdapter(adapter_links);

        menuFuncView.setLayoutManager(new LinearLayoutManager(context));
        menuLinkView.setLayoutManager(new LinearLayoutManager(context));

        // A single decoration instance is added to both lists, so they share the same divider
        // lookup; its third argument is 35 dp converted to pixels.
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1,
                context.getResources().getColor(R.color.myDecoration_light),
                ColorUtil.dp2px(35),0));

        menuFuncView.addItemDecoration(decoration);
        menuLinkView.addItemDecoration(decoration);
    }

    /**
     * Decodes profileData as Base64 with default flags, builds a Drawable from the bytes and puts
     * it on the given view. Any exception, such as malformed Base64, is printed and leaves the
     * view unchanged.
     */
    public void setUserProfile(ImageView profile, String profileData) {
        ByteArrayInputStream inputStream = null;
        try {
            byte[] decodedByte = Base64.decode(profileData.getBytes(), 0);
            inputStream = new ByteArrayInputStream(decodedByte);
            profile.setImageDrawable(Drawable.createFromStream(inputStream, "image"));
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.left_menu_layout_new;
    }
}

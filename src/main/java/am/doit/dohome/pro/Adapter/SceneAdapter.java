/*
 * Shows scene cards whose background, icon and title depend on the scene's attribute, and runs a
 * short progress animation when a card's power toggle is pressed. A power tap notifies the
 * listener through onSceneActionStart and swaps the toggle for a sector progress view. A Handler
 * then steps that view from 1 to 100, one step every 5 ms. At the end it restores the toggle,
 * shows a toast and calls onSceneActionPerform. The debounce time and the step counter are fields
 * shared by every row, so only one scene animation can run at a time. Card taps, long presses and
 * delete taps go straight to the listener with the bound position.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ToggleButton;

import com.timqi.sectorprogressview.SectorProgressView;

import java.util.List;

public class SceneAdapter extends MyBaseAdapter<SceneBean> {

    private OnClickEventListener mListener;
    /**
     * Time of the last accepted power tap; it is reset to 0 when an animation ends, so the next
     * tap is not debounced.
     */
    private long LastCheckTime = 0;
    private Context mContext;
    private long prevBtnClickTime = 0;
    private int mode = 0;
    /**
     * Animation step shared by all rows: 0 means idle, and 1 to 100 is the current percent.
     */
    private int count = 0;

    public SceneAdapter(int layoutId, Context context, List<SceneBean> listBeans,OnClickEventListener onClickEventListener) {
        super(layoutId, context, listBeans,true);
        mListener = onClickEventListener;
        mContext = context;
    }

    public interface OnClickEventListener{
        void onSceneActionStart(int pos,boolean checked);
        void onSceneActionPerform();
        void onSceneItemClicked(int position);
        void onSceneItemLongClicked(int position);
        void onSceneItemRename(int position);
        void onSceneItemRemove(int position);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, final SceneBean bean, final int pos) {
        holder.setTextView(R.id.scene_item_title,bean.getSceneName());
        holder.setTextView(R.id.scene_item_action_num, " (" + bean.getDevices().size() + ")");
        // The built-in scene types replace the stored name with a localized title and set their
        // own background and icon.
        if(TextUtils.equals(bean.getSceneAttr(), "sceneDayMode")){
            holder.setImageViewBgResource(R.id.scene_item_bg, R.drawable.ui4_scene_morning_bg);
            holder.setImageViewResource(R.id.scene_item_icon, R.drawable.ui4_scene_morning_icon);
            holder.setTextView(R.id.scene_item_title, mContext.getString(R.string.good_morning1));
        }else if(TextUtils.equals(bean.getSceneAttr(), "sceneNightMode")){
            holder.setImageViewBgResource(R.id.scene_item_bg, R.drawable.ui4_scene_evening_bg);
            holder.setImageViewResource(R.id.scene_item_icon, R.drawable.ui4_scene_evening_icon);
            holder.setTextView(R.id.scene_item_title, mContext.getString(R.string.good_evening));
        }else if(TextUtils.equals(bean.getSceneAttr(), "sceneEntertainment")){
            holder.setImageViewBgResource(R.id.scene_item_bg, R.drawable.ui4_scene_goout_bg);
            holder.setImageViewResource(R.id.scene_item_icon, R.drawable.ui4_scene_goout_icon);
            holder.setTextView(R.id.scene_item_title, mContext.getString(R.string.go_out));
        }else if(TextUtils.equals(bean.getSceneAttr(), "sceneCustomMode")){
            // A custom scene still carrying the default English or Chinese name gets the localized
            // custom-mode title; a renamed scene keeps its own name.
            if(TextUtils.equals(bean.getSceneName(), "Custom mode") || TextUtils.equals(bean.getSceneName(), "自定义")){
                holder.setTextView(R.id.scene_item_title, mContext.getString(R.string.custom_mode));
            }
        }
        final ToggleButton powerBtn = (ToggleButton) holder.getView(R.id.scene_item_power);
        final SectorProgressView sectorView = (SectorProgressView) holder.getView(R.id.scene_item_sector);
        holder.setClickListener(R.id.scene_item_power, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 500 ms of the last accepted tap are ignored.
                if(System.currentTimeMillis() - LastCheckTime < 500){
                    return;
                }
                LastCheckTime = System.currentTimeMillis();
                // While any scene's animation is running, the toggle is switched back off and the
                // tap does nothing else.
                if(count != 0){
                    powerBtn.setChecked(false);
                    return;
                }

                if (mListener != null){
                    mListener.onSceneActionStart(pos, true);
                }
                powerBtn.setVisibility(View.INVISIBLE);
                sectorView.setVisibility(View.VISIBLE);
                // The Handler is created inside the click on the UI thread, so every step runs
                // there and can touch the views.
                final Handler mHandler = new Handler();
                Runnable circleTask = new Runnable() {
                    @Override
                    public void run() {
                        // With 100 steps of 5 ms each, a run lasts at least about half a second.
                        // The branch above 100 restores the toggle and resets the shared state
                        // before notifying the listener.
                        count ++;
                        if(count > 100){
                            sectorView.setVisibility(View.INVISIBLE);
                            powerBtn.setVisibility(View.VISIBLE);
                            powerBtn.setChecked(false);
                            count = 0;
                            LastCheckTime = 0;
                            ToastUtil.showToast(mContext, R.string.action_executed);
                            if (mListener != null){
                                mListener.onSceneActionPerform();
                            }
                        }else {
                            sectorView.setPercent(count);
                            mHandler.postDelayed(this, 5);
                        }
                    }
                };
                mHandler.postDelayed(circleTask, 5);
            }
        });

        holder.setLongClickListener(R.id.layout_scene_item, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null)
                    mListener.onSceneItemLongClicked(pos);
                return true;
            }
        });

        holder.setClickListener(R.id.layout_scene_item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onSceneItemClicked(pos);
            }
        });
        holder.setClickListener(R.id.scene_item_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onSceneItemRemove(pos);
            }
        });
    }
}

/*
 * Binds saved light entries, each showing its name plus mode text, speed text and a logo chosen by
 * its type. Buttons for opening, editing and deleting an entry report its row position to a
 * Listener.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.MyLight;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;

import java.util.List;

public class MyLightAdapter extends MyBaseAdapter<MyLight> {
    private Listener mListener;

    public interface Listener {
        void onItemClicked(int pos);

        void OnEdit(int pos);

        void OnDelete(int pos);
    }

    public MyLightAdapter(Context context, int layoutId, List<MyLight> datas,
                          Listener listener, boolean mOne) {
        super(layoutId, context, datas, mOne);
        mListener = listener;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, MyLight data,
                               final int pos) {
        holder.setTextView(R.id.item_mylight_name, data.Light_Name);

        // Type 1 maps Mode 1 to gradual, 2 to jump and any other value to strobe, e.g. Mode 0
        // shows strobe; the speed text is the localized speed label with the number appended.
        if (data.Light_Type == 1) {
            if (data.Mode == 1) {
                holder.setTextView(R.id.item_mylight_mode, R.string.gradual);
            } else if (data.Mode == 2) {
                holder.setTextView(R.id.item_mylight_mode, R.string.jump);
            } else {
                holder.setTextView(R.id.item_mylight_mode, R.string.strobe);
            }

            holder.setImageViewBgResource(R.id.item_mylight_logo, R.drawable.colors);
            holder.setTextView(R.id.item_mylight_speed, mContext.getString(R.string.speed) + data.Speed);
        }

        // Type 2 shows whether the entry repeats and clears the speed text; types other than 1 and
        // 2 set only the name.
        if (data.Light_Type == 2) {
            if (data.Repeat == 1) {
                holder.setTextView(R.id.item_mylight_mode, R.string.loop);
            } else {
                holder.setTextView(R.id.item_mylight_mode, R.string.noloop);
            }
            holder.setTextView(R.id.item_mylight_speed, "");
            holder.setImageViewBgResource(R.id.item_mylight_logo, R.drawable.flows);
        }
        // All three callbacks get the position captured at bind time and call the listener without
        // a null check, so a listener is required.
        holder.setClickListener(R.id.cv_content_mylight, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onItemClicked(pos);
            }
        });

        holder.setClickListener(R.id.btn_mylight_edit, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.OnEdit(pos);
            }
        });

        holder.setClickListener(R.id.btn_mylight_delete, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.OnDelete(pos);
            }
        });

    }
}

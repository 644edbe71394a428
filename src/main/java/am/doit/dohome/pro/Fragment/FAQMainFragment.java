/*
 * Builds the FAQ start page as a vertical RecyclerView with three entries, whose titles come from
 * string resources and whose icons are chosen by position. Tapping an entry passes its position to
 * FaqActivity.goToNextFragment. The order of the three add calls therefore decides which index the
 * activity receives for each title.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.FaqActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FAQMainFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private View rootView;
	private RecyclerView mContentView;
	private FaqActivity mActivity;
	private String[] url = new String[] {
			"http://vendor.example/document/help.html",
			"http://vendor.example/document/faq.html",
			"http://vendor.example/document/others.html"
	};
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.faq_main_fragment, null);
		return rootView;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a FaqActivity, or this cast throws ClassCastException; the same
		// reference supplies the strings, the layout manager and the click target.
		mActivity = (FaqActivity)getActivity();
		mContentView = rootView.findViewById(R.id.faq_main_list);
		
		// Position 0 is the usage guide, 1 the FAQ and 2 the other topics; this order has to match
		// the icon switch below and the index handed to goToNextFragment.
		ArrayList<String> info = new ArrayList<>();
		int size = Constants.FAQ_ITEM_URL.length;
		info.add(mActivity.getString(R.string.how_to_use));
		info.add(mActivity.getString(R.string.faq));
		info.add(mActivity.getString(R.string.others));
		MyBaseAdapter mAdapter = new MyBaseAdapter<String>(R.layout.item_help, mActivity, info, true) {
			@Override
			public void bindViewHolder(BaseViewHolder holder, String item, int pos) {
				// The title is read from the adapter's own data list at this position, which is
				// the info list built above.
				holder.setTextView(R.id.tv_help_item_title, mDatas.get(pos));

				switch (pos) {
					case 0:
						holder.setImageViewBgResource(R.id.iv_image_index, R.mipmap.quest_1);
						break;
					case 1:
						holder.setImageViewBgResource(R.id.iv_image_index, R.mipmap.quest_2);
						break;
					case 2:
						holder.setImageViewBgResource(R.id.iv_image_index, R.mipmap.quest_3);
						break;
				}
				// A new listener is set on each bind, so a recycled holder always reports the
				// position it is currently showing.
				holder.setItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.goToNextFragment(pos);
                    }
                });
			}
		};
		mContentView.setLayoutManager(new MyLinearLayoutManager(mActivity));
		mContentView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
		mContentView.setAdapter(mAdapter);
	}
	
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}

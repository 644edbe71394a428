/*
 * Shows one FAQ page in a WebView. The view is inflated in onCreateView and the WebView is looked
 * up in onActivityCreated. Loading happens only from setUserVisibleHint, which asks the hosting
 * FaqActivity which pager page is current and which list entry was chosen.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.FaqActivity;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FAQDetailFragment extends Fragment
{
	private View rootView;
	private WebView webView;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.faq_detail_fragment, null);
		return rootView;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		webView = rootView.findViewById(R.id.faq_detail_webview);
	}
	
	@Override public void onStart() {
		super.onStart();
	}
	
	/**
	 * Runs whenever the pager changes this page's visibility, but loads only when the activity
	 * reports page 1; the activity's selected item is used as the index into
	 * Constants.FAQ_ITEM_URL.
	 */
	@Override public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		FaqActivity mActivity = (FaqActivity)getActivity();
		if (mActivity == null) return;
		if (mActivity.getCurrentItem() == 1) {
			int selection = mActivity.getSelectedItem();
			webView.loadUrl(Constants.FAQ_ITEM_URL[selection]);
			// A WebViewClient keeps link navigation inside this WebView instead of handing it to
			// another app; both of its callbacks are left empty.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
				}
			});
		}
	}
}

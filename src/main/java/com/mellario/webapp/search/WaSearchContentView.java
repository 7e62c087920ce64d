/*
 * Shows the search body under the top bar: a header with a progress bar and status text above a
 * scroll view. Each event swaps the scroll view's content: 4129 shows the history tiles, 4126
 * shows progress, 4128 shows either the result HTML view or a failure view, and 4140 tears
 * everything down. Every event is then also forwarded to the HTML view.
 */
package com.mellario.webapp.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.view.WaHtmlView;
import com.mellario.webapp.web.WaHtmlWebViewClient;

public class WaSearchContentView extends LinearLayout {
	
	public static WaSearchContentView newWaSearchContentView(Context context) {
		return new WaSearchContentView(context);
	}
	
	/**
	 * Each event starts from an empty scroll view with the header visible; always returns -1.
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		mScrollView.removeAllViews();
		mSearchHeader.setVisibility(VISIBLE);
		if (4129 == nEvent) {
			// The history view is added only when at least one word exists; otherwise the scroll
			// view stays empty under the history header.
			if (mSearchDivView.loadSearchHistory()) {
				mScrollView.addView(mSearchDivView);
			}
			mSearchProgress.setVisibility(GONE);
			mSearchHeaderText.setText(R.string.search_history);
		} else if (4126 == nEvent) {
			mSearchProgress.setVisibility(VISIBLE);
			mSearchHeaderText.setText(R.string.search_searching);
		} else if (4128 == nEvent) {
			// Only status 200 with a non-null object counts as success. 201 and 500 both hide the
			// header and show the failure view.
			if (200 == data.getInt() && 
					data.getObject() != null) {
				mScrollView.addView(mHtmlView);
				mSearchProgress.setVisibility(GONE);
				mSearchHeaderText.setText(R.string.search_result_ok);
			} else {
				mSearchHeader.setVisibility(GONE);
				mScrollView.addView(mSearchFailView);
			}
		} else if (4140 == nEvent) {
			// After this teardown the event still falls through to the forward below.
			removeAllViews();
			mHtmlView.removeAllViews();
			mHtmlView.destroy();
		}
		mHtmlView.handleEvent(nEvent, data);
		return -1;
	}
	
	private WaSearchContentView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mScrollView = new ScrollView(context);
		mHtmlView = WaHtmlView.newWaHtmlView(context, WaHtmlWebViewClient.SEARCH_HTML_TYPE);
		mSearchFailView = View.inflate(context, R.layout.search_result_fail, null);
		mSearchDivView = WaSearchDivView.newWaSearchDivView(context);
		mSearchHeader = View.inflate(context, R.layout.search_head, null);
		// The header takes its own height, and the scroll view, with weight 1, takes the rest.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mSearchHeader, param);
		param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		addView(mScrollView, param);
		mSearchHeaderText = (TextView) mSearchHeader.findViewById(R.id.search_headerText);
		mSearchProgress = (ProgressBar) mSearchHeader.findViewById(R.id.search_progressBar);
	}

	WaHtmlView mHtmlView;
	View mSearchHeader;
	ProgressBar mSearchProgress;
	TextView mSearchHeaderText;
	ScrollView mScrollView;
	View mSearchFailView;
	WaSearchDivView mSearchDivView;
}

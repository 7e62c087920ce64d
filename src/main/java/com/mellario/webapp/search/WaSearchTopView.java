/*
 * Shows the search screen's top bar as one of two inflated bars: a search bar with an input field,
 * or a detail bar with a back button and a title. Event 4124 picks the bar from a BaseTitleInfo,
 * and event 4126 copies a word into the input field. The search button pops 4105 with the input
 * text; the search bar's back button pops 4099 and the detail bar's back button pushes 4099, all
 * through WaSearchBinder.
 */
package com.mellario.webapp.search;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaSearchBinder;
import com.mellario.webapp.web.BaseTitleInfo;

public class WaSearchTopView extends FrameLayout {
	public static WaSearchTopView newWaSearchTopView(Context context) {
		return new WaSearchTopView(context);
	}
	
	private WaSearchTopView(Context context) {
		super(context);
		constructView(context); 
	}
	
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		// A null title info leaves the current bar in place; otherwise canGoBack false shows the
		// search bar and true shows the detail bar with the title.
		if (4124 == nEvent) {
			BaseTitleInfo titleInfo = (BaseTitleInfo) data.getObject();
			if (titleInfo != null) {
				removeAllViews();
				if (titleInfo.canGoBack == false) {
					addView(mSearchTopView);
				} else {
					addView(mHtmlTopView);
					mHtmlName.setText(titleInfo.title);
				}
			}
		} else if (4126 == nEvent) {
			// Looks the field up among the children attached right now, so it finds the search
			// bar's input while that bar is showing.
			TextView searchInput = (TextView) findViewById(R.id.searchText);
			searchInput.setText(data.getString());
		}
		return -1;
	}

	/**
	 * Both bars are inflated once and only the search bar is attached at first; 4124 swaps between
	 * them later.
	 */
	protected void constructView(Context context) {
		mSearchTopView = View.inflate(context, R.layout.top_search, null);
		mHtmlTopView = View.inflate(context, R.layout.top_search_detail, null);
		View search = mSearchTopView.findViewById(R.id.searchButton);
		// Captured by the listener, which reads the text at click time rather than at
		// construction.
		final TextView searchInput = (TextView) mSearchTopView.findViewById(R.id.searchText);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WaSearchBinder.dispatchPopEvent(4105, 
						new WaBinder.BinderData().setString(searchInput.getText().toString()), 0);
			}
		});
		View searchBack = mSearchTopView.findViewById(R.id.topBack);
		searchBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WaSearchBinder.dispatchPopEvent(4099, null, 0);
			}
		});
		View htmlBack = mHtmlTopView.findViewById(R.id.topBack);
		htmlBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WaSearchBinder.dispatchPushEvent(4099, null, 0);
			}
		});
		mHtmlName = (TextView) mHtmlTopView.findViewById(R.id.topName);
		addView(mSearchTopView);
	}

	View mSearchTopView;
	View mHtmlTopView;
	TextView mHtmlName;
}

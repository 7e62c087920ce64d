/*
 * Shows the favorites as a vertical list with an empty-state view, filled once at construction
 * from FavoriteManager. A tap opens WaExtDetailActivity with the row's url and title. A long press
 * shows WaFavoritePopupWindow for that row, and its delete actions come back as events through
 * handleEvent. Those handlers change the database, reload mFavoriteData and notify the adapter,
 * which reads that same field, so the list tracks the stored data.
 */
package com.mellario.webapp.favorite;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.WaExtDetailActivity;
import com.mellario.webapp.base.WaFavoriteData;
import com.mellario.webapp.main.WaBinder;

import java.util.ArrayList;

public class WaFavoriteContentView extends LinearLayout {

	WaFavoriteListView mFavoriteListView;
	View mFavoriteEmptyView;
	FavoriteListAdapter mListAdapter;
	ArrayList<WaFavoriteData> mFavoriteData = new ArrayList<WaFavoriteData>();

	public static WaFavoriteContentView newWaFavoriteContentView(Context context) {
		return new WaFavoriteContentView(context);
	}

	private WaFavoriteContentView(final Context c) {
		super(c);
		setOrientation(LinearLayout.VERTICAL);

		mFavoriteListView = new WaFavoriteListView(c);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0F);
		addView(mFavoriteListView, params);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mFavoriteEmptyView = View.inflate(c, R.layout.favorite_empty, null);
		addView(mFavoriteEmptyView, params1);
		mFavoriteData = FavoriteManager.getAllFavorites();
		// Visibility is set only here and in the 4133 branch, and deletions that leave the list
		// empty reach that branch.
		if (mFavoriteData.size() <= 0) {
			mFavoriteEmptyView.setVisibility(VISIBLE);
		} else {
			mFavoriteEmptyView.setVisibility(GONE);
		}
		mListAdapter = new FavoriteListAdapter(c);
		mFavoriteListView.setAdapter(mListAdapter);
		mFavoriteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						WaFavoritePopupWindow.showWindow(c, view, position);
						return true;
					}
				});
		mFavoriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(c, WaExtDetailActivity.class);
						// position indexes mFavoriteData directly, which matches the rows because
						// getCount and getView read the same list.
						intent.putExtra("ext_detail_url", mFavoriteData.get(position).getUrl());
						intent.putExtra("ext_detail_title", mFavoriteData.get(position).getTitle());
						c.startActivity(intent);
					}
				});
	}

	/*
	 * @see WaFavoriteRootView
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		if (4133 == nEvent) {
			// Only -1 shows the empty view; other values leave it as it is, and nothing here hides
			// it again.
			if (-1 == data.getInt()) {
				mFavoriteEmptyView.setVisibility(VISIBLE);
			}
		} else if (4140 == nEvent) {
			this.removeAllViews();
		} else if (4108 == nEvent) {
			// The index is the row position that WaFavoritePopupWindow's delete item sends with
			// event 4108.
			int index = data.getInt();
			FavoriteManager.removeFavorite(mFavoriteData.get(index).getUrl(), mFavoriteData.get(index).getTitle());
			// The list is read again rather than edited in place, so it keeps the database order,
			// newest first.
			mFavoriteData = FavoriteManager.getAllFavorites();
			mListAdapter.notifyDataSetChanged();
		} else if (4109 == nEvent) {
			FavoriteManager.removeAll();
			mFavoriteData = FavoriteManager.getAllFavorites();
			mListAdapter.notifyDataSetChanged();
		}
		// After either deletion, an empty result re-enters handleEvent as 4133 with -1 to show the
		// empty view.
		if ((4108 == nEvent || 4109 == nEvent) && mFavoriteData.isEmpty())
			handleEvent(4133, new WaBinder.BinderData().setInt(-1));
		return -1;
	}
	
	///////////////////////////////////////////////////////////////////////////////
		protected class FavoriteListAdapter extends BaseAdapter{

			FavoriteListAdapter(Context c) {
				mContext = c ;
			}

			public int getCount() {
				return mFavoriteData.size();
			}

			/**
			 * getItem and getItemId return fixed values; clicks read mFavoriteData by position
			 * instead.
			 */
			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView ;
				// Reuses the recycled row view when the list offers one and inflates a new one
				// otherwise.
				if (null == v) {
					v = View.inflate(mContext, R.layout.favorite_list_one, null) ;
				}

				TextView t = (TextView)v.findViewById(R.id.favoriteText) ;
				t.setText(mFavoriteData.get(position).getTitle()) ;
				return v ;
			}

			Context mContext ;

		}
}

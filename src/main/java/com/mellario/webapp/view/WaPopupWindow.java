/*
 * Shows a drop-down menu popup anchored to a view, and turns taps on its rows into preference
 * toggles or events sent to WaBinder or WaExtBinder, chosen by the caller's from value. State
 * lives in static fields shared by showWindow, the click listener and PopupAdapter. The current
 * URL and title decide whether the favourite row appears, and the favourite flag decides that
 * row's label. The popup and adapter are built on the first call and reused after that;
 * destroyWindow drops them so the next call builds them again.
 */
package com.mellario.webapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.webapp.R;
import com.mellario.webapp.favorite.FavoriteManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtBinder;
import com.mellario.webapp.preference.PreferencesManager;

/**
 * 菜单弹出框
 */
public class WaPopupWindow {
	
	/**
	 * Pixel offsets passed to showAsDropDown, which move the popup left and up from the anchor's
	 * lower-left corner.
	 */
	static final int POPWINDOW_X_OFFSET = -10;
	static final int POPWINDOW_Y_OFFSET = -15;
	
	/**
	 * Shared by every showWindow call; it is created together with mPopupWindow and replaced only
	 * after destroyWindow.
	 */
	static BaseAdapter mAdapter = null;
	static PopupWindow mPopupWindow = null;
	static boolean mIsAlreadyFavorite 	 	= false;
	/**
	 * True when url or title was null in the last showWindow call; the adapter then hides the
	 * favourite row and the click handler sees every position shifted down by one.
	 */
	static boolean mIsAddFavoriteDisable 	= false;
	static String mStrTitle;
	static String mStrUrl;
	
	//512: WaBinder，256: WaExtBinder
	static int mWindowFrom = 512;

	/**
	 * Clearing the field makes the next showWindow rebuild both the popup and the adapter with
	 * that call's context.
	 */
	public static void destroyWindow() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
	
	public static void showWindow(final Context context, View view, String url, String title, int from) {
		mStrUrl 	= url;
		mStrTitle 	= title;
		mWindowFrom	= from;
		
		if (url != null && title != null) {
			mIsAddFavoriteDisable = false;
		} else {
			mIsAddFavoriteDisable = true;
		}

		PopupWindow popupWindow = mPopupWindow;
		// Read on every call, before the popup is reused, so the first row's label matches the
		// current state once notifyDataSetChanged runs.
		mIsAlreadyFavorite = FavoriteManager.isFavorite(url, title);
		
		// On a reused popup the call acts as a toggle: a showing popup is dismissed, and a hidden
		// one is shown again at the same offsets.
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAsDropDown(view, POPWINDOW_X_OFFSET, POPWINDOW_Y_OFFSET);
			}
			// Refreshes the rows because both flags may have changed, for example from four rows
			// to three.
			mAdapter.notifyDataSetChanged();
		} else {
			// The adapter keeps this context for inflating rows until destroyWindow is called.
			mAdapter = new PopupAdapter(context);
			View contentView = View.inflate(context, R.layout.top_more_popup, null);
			ListView myList = (ListView) contentView.findViewById(R.id.myList);
			myList.setCacheColorHint(0x00000000);
			myList.setAdapter(mAdapter);
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					
					// With three rows, position 0 is the picture toggle and 1 and 2 are the last
					// two entries, so tapping position 1 here does what position 2 does when the
					// favourite row is shown.
					if (mIsAddFavoriteDisable) {
						//无地址或名称，没有收藏项.
						switch (position) {
						case 0:
							// Flips the stored preference; only a from value of 256 also sends
							// 4141 to WaExtBinder.
							PreferencesManager.setSettingHtmlSupportVivid(!PreferencesManager.getSettingHtmlSupportVivid() );
							if ( 256 == mWindowFrom )
								WaExtBinder.dispatchPushEvent(4141, null, 0);
							break;
						case 1:
							// From values other than 512 and 256 send nothing for this row.
							if (512 == mWindowFrom)
								WaBinder.dispatchPopEvent(4107, null, 0);
							else if (256 == mWindowFrom)
								WaExtBinder.dispatchPopEvent(4107, null, 0);
							break;
						case 2:
							if (512 == mWindowFrom)
								WaBinder.dispatchPopEvent(4106, null, 0);
							else if (256 == mWindowFrom)
								WaExtBinder.dispatchPopEvent(4106, null, 0);
							break;
						default:
							break;
						}
					} else {
						//有地址与名称.
						switch (position) {
						case 0:
							// The toast is chosen from the flag read when the window was last
							// shown; the favourite change itself is left to the event handlers.
							if (mIsAlreadyFavorite) {
								Toast.makeText(context, R.string.favorite_cancel_success,  Toast.LENGTH_SHORT).show();
								if (512 == mWindowFrom)
									WaBinder.dispatchPushEvent(4110, null, 0);
								else if (256 == mWindowFrom)
									WaExtBinder.dispatchPushEvent(4110, null, 0);
							} else {
								Toast.makeText(context, R.string.favorite_add_success, Toast.LENGTH_SHORT).show();
								// Unlike the other rows, any from value other than 512 goes to
								// WaExtBinder here.
								if (512 == mWindowFrom)
									WaBinder.dispatchPushEvent(4111, null, 0);
								else
									WaExtBinder.dispatchPushEvent(4111, null, 0);
								
							}
							break;
						case 1:
							PreferencesManager.setSettingHtmlSupportVivid(!PreferencesManager.getSettingHtmlSupportVivid() );
							if ( 256 == mWindowFrom )
								WaExtBinder.dispatchPushEvent(4141, null, 0);
							break;
						case 2:
							if (512 == mWindowFrom)
								WaBinder.dispatchPopEvent(4107, null, 0);
							else if (256 == mWindowFrom)
								WaExtBinder.dispatchPopEvent(4107, null, 0);
							break;
						case 3:
							if (512 == mWindowFrom)
								WaBinder.dispatchPopEvent(4106, null, 0);
							else if (256 == mWindowFrom)
								WaExtBinder.dispatchPopEvent(4106, null, 0);
							break;
						default:
							break;
						}
					}
					// Every tap closes the popup, including taps on positions that no case
					// handles.
					mPopupWindow.dismiss();
				}
			});

			PopupWindow contentPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			Drawable drawable = context.getResources().getDrawable(R.drawable.top_more_popup_bk);
			contentPopWindow.setBackgroundDrawable(drawable);
			// Outside touches plus focus let a tap outside the popup, or the back key, dismiss it.
			contentPopWindow.setOutsideTouchable(true);
			contentPopWindow.setFocusable(true);
			contentPopWindow.showAsDropDown(view, POPWINDOW_X_OFFSET, POPWINDOW_Y_OFFSET);
			// Stored only after the popup is shown; later calls take the reuse branch.
			mPopupWindow = contentPopWindow;
		}
	}

	/**
	 * 弹出框展示面板适配器
	 */
	protected static class PopupAdapter extends BaseAdapter {

		Context mContext;

		public PopupAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Parallel arrays indexed alike; entry 0 is the favourite row, which is skipped when
		 * mIsAddFavoriteDisable is true.
		 */
		private Integer[] mImageRes = {
				R.drawable.popup_add_favorite,
				R.drawable.popup_no_picture,
				R.drawable.popup_my_favorite,
				R.drawable.popup_more_setting};
		private Integer[] mTextRes = {
				R.string.popup_add_favorite,
				R.string.popup_no_picture,
				R.string.popup_my_favorite,
				R.string.popup_more_setting};
		
		public int getCount() {
			// Four rows normally, three when there is no URL or title.
			return mIsAddFavoriteDisable?mImageRes.length - 1 : mImageRes.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.top_more_popup_listitem, null);
			}
			// Text and image are set on every call, so a recycled convertView never keeps an
			// override from its earlier position.
			TextView itemName = (TextView) convertView.findViewById(R.id.item_text);
			ImageView itemImage = (ImageView) convertView.findViewById(R.id.item_image);
			if (mIsAddFavoriteDisable) {
				// The offset of one maps position 0 to the picture entry, so the favourite entry
				// is never shown.
				itemName.setText(mTextRes[position + 1]);
				itemImage.setImageResource(mImageRes[position + 1]);
			} else {
				itemName.setText(mTextRes[position]);
				itemImage.setImageResource(mImageRes[position]);
			}
			
			// When the vivid setting is off, the picture row switches to the has-picture label;
			// that row is position 0 without the favourite row and position 1 with it.
			if (mIsAddFavoriteDisable) {
				if (position == 0) {
					if (!PreferencesManager.getSettingHtmlSupportVivid()) {
						itemName.setText(R.string.popup_has_picture);
						itemImage.setImageResource(R.drawable.popup_has_picture);
					}
				}
			} else {
				if (1 == position) {
					if (!PreferencesManager.getSettingHtmlSupportVivid()) {
						itemName.setText(R.string.popup_has_picture);
						itemImage.setImageResource(R.drawable.popup_has_picture);
					}
				}
			}

			if (!mIsAddFavoriteDisable) {
				// The favourite row reads as cancel when the page is already a favourite.
				if (position == 0 && mIsAlreadyFavorite) {
					itemName.setText(R.string.popup_cancel_favorite);
					itemImage.setImageResource(R.drawable.popup_cancel_favorite);
				}
			}
			return convertView;
		}
	}

}

/*
 * Builds a bottom navigation bar: a one-pixel grey line above a horizontal row of at most five
 * items, one for each column returned by DbDataManager. Each item's icon is first read from local
 * storage. If that fails, the item is queued on a background HandlerThread that fetches the icon
 * by URL, retrying every three minutes, and then posts to the main handler to redraw. Touching an
 * item selects its column: selectColumn updates the highlights, sets WaContentView's static flags
 * and dispatches a push event whose kind depends on whether the column has an external URL.
 * handleEvent rebuilds the bar on two event ids and stops the decode thread on a third.
 */
package com.mellario.webapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.database.ColumnData;
import com.mellario.webapp.database.DbDataManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.utils.BitmapUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WaNavigateView extends LinearLayout {
	private static final int TEXT_ENABLE_BACKGROUND = 0xFF7FB12F;
	/**
	 * Holds the items in column order; updateNavigateView clears and rebuilds this list in step
	 * with mNavigateLayout.
	 */
	ArrayList<NavigateItem> mNavigateItems = new ArrayList<NavigateItem>();
	LinearLayout mNavigateLayout;
	/**
	 * A value of -1 means nothing is selected yet, which also stops the first selection from
	 * sending the statistics event.
	 */
	int mCurrentItemID;
	Context mContext;
	/**
	 * Each item keeps three bitmaps: defaultBit is the raw icon, and pressedBit and beforePressBit
	 * are derived from it through changecolor with 1 and 0. updateState shows pressedBit when the
	 * item is selected and beforePressBit otherwise, and it reads the outer view's mCurrentItemID
	 * through updateImage.
	 */
	protected class NavigateItem extends FrameLayout implements
			OnTouchListener {
		TextView mTextView;
		ImageView mImageSeparator;

		public void updateImage() {
			// Called after icons arrive asynchronously, so the new bitmaps are shown with the
			// correct highlight for whichever item is current at that moment.
			updateState(mID == mCurrentItemID);
		}
		NavigateItem(Context c) {
			super(c);

			View v = View.inflate(c, R.layout.navigate_item, null);
			addView(v);
			setOnTouchListener(this);
			mTextView = (TextView) v.findViewById(R.id.navigateItemText);

			mImageSeparator = (ImageView) v
					.findViewById(R.id.navigateItemSeparator);
			// defaultBit has no value yet at this point, so the image starts empty until
			// updateNavigateView or the decode thread fills it in.
			mImageSeparator.setImageBitmap(defaultBit);
		}

		Bitmap defaultBit;
		Bitmap pressedBit;
		Bitmap beforePressBit;
		String mWeburl;
		public String getWebUrl() {
			return mWeburl;
		}

		public void setWebUrl(String url) {
			this.mWeburl = url;
		}
		protected Bitmap getDefaultBit() {
			return defaultBit;
		}

		protected Bitmap getBeforePressBit() {
			return beforePressBit;
		}

		protected Bitmap getPressedBit() {
			return pressedBit;
		}

		String mImgurl;

		protected void setImgurl(String imgurl) {
			mImgurl = imgurl;
		}

		protected String getImgurl() {
			return mImgurl;
		}

		/**
		 * Highlights text and icon if selected, shows the normal state else
		 */
		protected void updateState(boolean selected) {
			if (selected) {
				mTextView.setTextColor(TEXT_ENABLE_BACKGROUND);
				mImageSeparator.setImageBitmap(pressedBit);
			} else {
				mTextView.setTextColor(Color.GRAY);
				mImageSeparator.setImageBitmap(beforePressBit);
			}
		}

		protected void setText(String text) {
			mTextView.setText(text);
		}

		long mVersion;

		protected void setVersion(long version) {
			this.mVersion = version;
		}

		protected void setText(int resid) {
			mTextView.setText(resid);
		}

		int mID;

		protected void setItemID(int id) {
			this.mID = id;
		}

		protected int getItemID() {
			return mID;
		}

		protected long getVersion() {
			return mVersion;
		}

		protected String getText() {
			CharSequence text = mTextView.getText();
			return text.toString();
		}

		protected void setImage(Bitmap bitmap) {
			mImageSeparator.setImageBitmap(bitmap);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// On press, the item shows its unselected look and logs an analytics event under
			// mUmengId; on release, it selects the column. Returning true on ACTION_DOWN is what
			// lets the item receive the ACTION_UP; other actions change nothing.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTextView.setTextColor(Color.GRAY);
				mImageSeparator.setImageBitmap(beforePressBit);

				MobclickAgent.onEvent(mContext, getUmengId());
				break;
			case MotionEvent.ACTION_UP:
				selectColumn(mID, mVersion);
				break;
			}

			return true;
		}

		String mUmengId;

		public String getUmengId() {
			return mUmengId;
		}

		public void setUmengId(String umengId) {
			this.mUmengId = umengId;
		}

	}

	/**
	 * Bound to the Looper of the constructing thread, so the view updates that follow a background
	 * decode run on that thread.
	 */
	Handler mHandler = new Handler() {

		// 这个适合有些子线程而有些非子线程更新ui
		@Override
		public void handleMessage(Message msg) {
			NavigateItem item = (NavigateItem) msg.obj;
			item.updateImage();

		}
	};
	/**
	 * Runs on decodeThread. If the fetch by URL returns null, the same item is re-queued after
	 * 180000 ms (three minutes), and this repeats until it succeeds or the looper quits. On
	 * success, the two derived bitmaps are built here and the redraw is posted to mHandler after
	 * 10 ms.
	 */
	protected class DecodeHandler extends Handler {

		DecodeHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			NavigateItem item = (NavigateItem) msg.obj;
			item.defaultBit = BitmapUtils.getBitmapByUrl(item.getImgurl(), 1,
					item.getItemID(), mContext);
			if (item.defaultBit == null) {

				// retry later
				Message m = Message.obtain(mDecodeHandler, 0, item);
				mDecodeHandler.sendMessageDelayed(m, 180000);
			} else {
				item.pressedBit = BitmapUtils.changecolor(item.defaultBit, 1);
				item.beforePressBit = BitmapUtils.changecolor(item.defaultBit,
						0);
				Message ms = Message.obtain(mHandler, 0, item);
				mHandler.sendMessageDelayed(ms, 10);
			}

		}
	}

	HandlerThread decodeThread;

	DecodeHandler mDecodeHandler;

	public static WaNavigateView newWaNavigateView(Context context) {
		return new WaNavigateView(context);
	}

	private WaNavigateView(Context context) {
		super(context);
		this.mContext = context;
		// The thread is named after the current time in milliseconds and started before getLooper,
		// because getLooper waits for the started thread to prepare its looper.
		decodeThread = new HandlerThread(System.currentTimeMillis() + "");
		decodeThread.start();
		mDecodeHandler = new DecodeHandler(decodeThread.getLooper());

		mCurrentItemID = -1;
		setOrientation(LinearLayout.VERTICAL);
		setId(R.id.bottomView);

		ImageView image = new ImageView(mContext);
		image.setBackgroundColor(0xFF808080);
		LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 1);
		addView(image, separatorParams);

		mNavigateLayout = new LinearLayout(mContext);
		mNavigateLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams navigateLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		addView(mNavigateLayout, navigateLayoutParams);
	}

	protected void selectColumn(int itemID, long version) {
		// The statistics event 12291 fires only when an earlier selection exists and the id
		// changes: the first selection from -1 does not fire it, and neither does re-selecting the
		// current item.
		if (-1 != mCurrentItemID && mCurrentItemID != itemID) {
			WaBinder.BinderData binderdata = new WaBinder.BinderData();
			binderdata.setInt(itemID);
			WaBinder.dispatchStatisticsEvent(12291, binderdata);
		}

		mCurrentItemID = itemID;

		ArrayList<NavigateItem> items = mNavigateItems;
		int nSize = items.size();
		for (int i = 0; i < nSize; ++i) {
			NavigateItem item = items.get(i);

			// Every item is reset to unselected and then only the match is highlighted, so at most
			// one item per id ends up selected.
			item.updateState(false);
			if (item.getItemID() == itemID) {
				// set current item
				item.updateState(true);
				// An empty URL clears the external flags and dispatches 4164 with the id. A
				// non-empty URL sets all three flags and dispatches 4155 with the id, the URL and
				// the item's title text. This happens on every selection, including re-selecting
				// the same item.
				if( item.getWebUrl().equals("")){
					WaContentView.WA_ISEXTURL = false;
					WaContentView.WA_ISCOLUMNEXTURL = false;
					 WaBinder.dispatchPushEvent(4164, new WaBinder.BinderData().setInt(itemID), 0);
				}else if( !item.getWebUrl().equals("")){
				    WaContentView.WA_ISEXTURL = true;
				    WaContentView.WA_EXTWEBVIEW_OUT = true;
				    WaContentView.WA_ISCOLUMNEXTURL = true;
				    WaBinder.dispatchPushEvent(4155, new WaBinder.BinderData().setInt(itemID)
							              .setString(item.getWebUrl()).setObject(item.getText()), 0);
				}
				}
		}
	}
	
    protected void updateNavigateView() {

		// Column counts: with 0, events 4154 and 4159 are dispatched and nothing is built. With 1,
		// 4154 is dispatched and the build continues. With one or more, 4160 is dispatched and up
		// to five items are built, so seven columns give five items.
		mNavigateItems.clear();
		mNavigateLayout.removeAllViews();
		
		ArrayList<ColumnData> arraylist = DbDataManager.getColumns();
		int nTotalColumnSize = arraylist.size();
		if( 1 >= nTotalColumnSize ) {
			WaBinder.dispatchPushEvent(4154, null, 0);
			if( 0 == nTotalColumnSize ) {
				WaBinder.dispatchPushEvent(4159, null, 0);
			}
		}
		if( nTotalColumnSize <= 0 ) {
			return;
		}

		mNavigateLayout.setBackgroundColor(0xFFF5F5F5);
		WaBinder.dispatchPushEvent(4160, null, 0);
		
		// Always true here, because a count of zero has already returned.
		if (1 <= nTotalColumnSize) {
			// Show the navigate view
			setVisibility(View.VISIBLE);
		}

		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		int nNavigateCount = Math.min(nTotalColumnSize, 5);
		for (int index = 0; index < nNavigateCount; ++index) {
			NavigateItem item = new NavigateItem(mContext);
			mNavigateItems.add(item);
			mNavigateLayout.addView(item, layoutparam);

			item.updateState(false);
			item.setItemID(arraylist.get(index).getId());
			item.setText(arraylist.get(index).getPageTitle());
			item.setVersion(arraylist.get(index).getVersion());
			item.setImgurl(arraylist.get(index).getTitleImg());

			item.defaultBit = BitmapUtils.getBitmapByLocal(item.getImgurl());
			item.setUmengId(arraylist.get(index).getUmengId());
			if (item.defaultBit != null) {
				item.pressedBit = BitmapUtils.changecolor(item.defaultBit, 1);
				item.beforePressBit = BitmapUtils.changecolor(item.defaultBit,
						0);
			} else {

				// no local image, load it on the decode thread
				Message m = Message.obtain(mDecodeHandler, 0, item);
				mDecodeHandler.sendMessage(m);
			}

			item.setWebUrl(arraylist.get(index).getUrl());
		}
		
		// Selects the first column after every rebuild. Because mCurrentItemID keeps its old
		// value, the statistics event fires if a different column was selected before.
		selectColumn(arraylist.get(0).getId(), arraylist.get(0).getVersion());
	}

	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		if (4125 == nEvent) {
			updateNavigateView();
		} else if (4117 == nEvent) {
			updateNavigateView();
    	} else if ( 4140 == nEvent ) {
  			// Quitting the decode looper drops pending retries, and any later messages to
  			// mDecodeHandler are no longer processed.
  			mDecodeHandler.getLooper().quit();
  		} 
		return -1;
	}

}

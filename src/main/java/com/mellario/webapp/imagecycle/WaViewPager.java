/*
 * Shows announcements as an auto-cycling image banner with dot indicators and a title line.
 * updateViewPager stores the data at once and loads bitmaps on a WaThreadHandler worker into
 * pending lists. It then posts message -1 to viewHandler, which copies them into advPics and
 * advTitle and calls refreshViewPager to rebuild dots, adapter and timer. Message 0 shows page
 * arg1 and schedules the next page after 3 seconds. A touch on the pager cancels that, and lifting
 * the finger restarts it through message 1. A press of at most 200 ms opens WaExtDetailActivity
 * for the current item.
 */
package com.mellario.webapp.imagecycle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.WaExtDetailActivity;
import com.mellario.webapp.announcement.WaAnnouncementData;
import com.mellario.webapp.pool.WaThreadHandler;
import com.mellario.webapp.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class WaViewPager extends LinearLayout {

	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	private ViewPager advPager = null;
	private AdapterCycle mAdapter;
	public List<View> advPics = new ArrayList<View>();
	public List<View> pendingPics = new ArrayList<View>();
	public List<String> advTitle = new ArrayList<String>();
	public List<String> pendingTitles = new ArrayList<String>();
	private View mView;
	private LinearLayout mGroup;
	public TextView mBottomTitle;
	/**
	 * Set by onPageSelected and used by handleClick to index mImagedataList, which is replaced at
	 * once while advPics changes only after message -1.
	 */
	public int mPosition = 0;
	private static final long TIME_INTERVAL = 3000;
	private Context mContext;
	private long mPressTimeStart = 0;
	ArrayList<WaAnnouncementData> mImagedataList = new ArrayList<WaAnnouncementData>();

	public WaViewPager(Context context) {
		super(context);
		mContext = context;
		mView = View.inflate(mContext, R.layout.announcement_viewpager, null);
		addView(mView);
		advPager = (ViewPager)mView.findViewById(R.id.adv_pager);
		mGroup = (LinearLayout)mView.findViewById(R.id.viewGroup);
		mBottomTitle = (TextView)mView.findViewById(R.id.sTitle);
	}

	protected void handleClick() {
		// Guards against a position left over from a longer list.
		if (mPosition < mImagedataList.size()) {
			Intent intent = new Intent(mContext, WaExtDetailActivity.class);
			intent.putExtra("ext_detail_url", mImagedataList.get(mPosition).getLinkUrl());
			intent.putExtra("ext_detail_title", mImagedataList.get(mPosition).getTitle());
			mContext.startActivity(intent);
		} 

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			mPressTimeStart = System.currentTimeMillis();
		}else if(MotionEvent.ACTION_UP == ev.getAction()){
			// 短按视为点击
			if ((System.currentTimeMillis() - mPressTimeStart) <= 200) {
				handleClick();  
			}

		}
		return super.onInterceptTouchEvent(ev);
	}

	public void updateViewPager(final ArrayList<WaAnnouncementData> dataList) {
		mImagedataList.clear();
		mImagedataList.addAll(dataList);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// Bitmaps load off the UI thread into pendingPics/pendingTitles. Only message -1, handled on the
		// UI thread, moves them into advPics/advTitle.
		WaThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Built apart and swapped in under the lock message -1 copies them with.
				List<View> pics = new ArrayList<View>();
				List<String> titles = new ArrayList<String>();
				// Each entry adds one view and one title at the same index, keeping pics and
				// titles parallel.
				for (int i=0; i<dataList.size(); i++) {
					ImageView img = new ImageView(mContext);
					// A null bitmap falls back to the bigbanner drawable, centered without
					// scaling.
					Bitmap bitmap = BitmapUtils.getBitmapByUrl(dataList.get(i).getImageUrl(), 2, 0, mContext);
					if (bitmap != null) {
						img.setImageBitmap(bitmap);
						img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else {
						img.setImageResource(R.drawable.bigbanner);
						img.setScaleType(ImageView.ScaleType.CENTER);
					}
					pics.add(img);
					titles.add(dataList.get(i).getTitle());
				}
				synchronized (pendingPics) {
					pendingPics.clear();
					pendingPics.addAll(pics);
					pendingTitles.clear();
					pendingTitles.addAll(titles);
				}
				viewHandler.sendEmptyMessage(-1);
			}
		});
	}

	public void refreshViewPager() {
		// Its length is the page count that messages 0 and 1 take the modulo of.
		imageViews = new ImageView[advPics.size()];

		mGroup.removeAllViews();

		// Each dot is 24 by 24 pixels with 6 pixels of margin on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(6, 0, 6, 0);

		// 广告栏的小图标
		for (int i = 0; i < advPics.size(); i++) {
			imageView = new ImageView(mContext);
			imageView.setPadding(6, 6, 6, 6);

			imageViews[i] = imageView;
			// Cycling starts at page 0, so its dot and title are marked current.
			if (i == 0) {
				imageViews[i]
						.setBackgroundResource(R.drawable.current_circle);
				mBottomTitle.setText(advTitle.get(i));
			} else {
				imageViews[i].setBackgroundResource(R.drawable.default_circle);
			}
			// 添加小图标
			mGroup.addView(imageViews[i], params);
		} 


		mAdapter = new AdapterCycle(advPics);
		advPager.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		advPager.setOnPageChangeListener(new GuidePageChangeListener());

		advPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Cancelling message 0 stops auto-advance while a finger is down.
					viewHandler.removeMessages(0);
					break;
				case MotionEvent.ACTION_UP:
					// Falls through to default, which only breaks.
					viewHandler.sendEmptyMessage(1);
				default:
					break;
				}
				return false;
			}

		});

		// 设置每３秒切换图片
		Message m = Message.obtain();
		m.what = 0;
		m.arg1 = 0;
		// The first tick shows page 0 and schedules page 1.
		viewHandler.sendMessageDelayed(m, TIME_INTERVAL);
	}

	// 换图片的消息处理器
	private final Handler viewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				advPager.setCurrentItem(msg.arg1, true);
				if (imageViews.length != 0) {
					Message m = Message.obtain();
					m.what = 0;
					// Example: with 3 pages and arg1 2, the next page is (2 + 1) % 3 = 0, wrapping
					// to the first. The length check avoids a modulo by zero.
					m.arg1 = (msg.arg1 + 1) % imageViews.length;
					viewHandler.sendMessageDelayed(m, TIME_INTERVAL);
				}
				break;
			case 1:
				// Resumes only with more than one page. Example: current page 1 of 4 schedules
				// page 2 after 3 seconds.
				if (imageViews.length > 1) {
					Message m = Message.obtain();
					m.what = 0;
					m.arg1 = (advPager.getCurrentItem() + 1)
							% imageViews.length;
					viewHandler.sendMessageDelayed(m, TIME_INTERVAL);
				}
				break;
			case -1:
				// 定时处理异步刷新广告栏，
				viewHandler.removeMessages(0);
				advPics.clear();
				advTitle.clear();
				// Copies, so a later background rebuild of pendingPics does not change the lists the
				// adapter shows.
				synchronized (pendingPics) {
					advPics = new ArrayList<View>(pendingPics);
					advTitle = new ArrayList<String>(pendingTitles);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				refreshViewPager();
				break;
			default:
				break;
			}
		}
	};

	public Handler getViewHandler() {
		return viewHandler;
	}

	/*
	 * 滑动效果监听器,ViewPager滑动改变样式
	 */

	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			mPosition = position;
			// 设置图标与图片匹配
			if (imageViews.length > 0) {
				for (int i = 0; i < imageViews.length; i++) {
					imageViews[i].setBackgroundResource(R.drawable.default_circle);
				}
				imageViews[position]
						.setBackgroundResource(R.drawable.current_circle);
				mBottomTitle.setText(advTitle.get(position));
			}
		}
	}
}

/*
 * Builds the announcement screen: a refreshable list whose first row is an image pager and whose
 * other rows are WaAnnouncementListItem views. Refresh and load-more callbacks from WaBaseListView
 * request data through WaHttpGetAnnouncementListBinder. The reply arrives on mHandler, is parsed
 * into the static received lists, and then an event is dispatched through WaBinder. For events
 * 4172 and 4173, handleEvent replaces or extends the shown lists, updates the adapter and signals
 * the list's handler; for 4171 it only signals the handler. The first 4164 event starts the
 * initial load.
 */
package com.mellario.webapp.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.mellario.webapp.WaExtDetailActivity;
import com.mellario.webapp.announcement.WaAnnouncementData;
import com.mellario.webapp.announcement.WaAnnouncementDataParser;
import com.mellario.webapp.base.WaBaseListView;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.http.WaHttpGetAnnouncementListBinder;
import com.mellario.webapp.imagecycle.WaViewPager;
import com.mellario.webapp.main.WaBinder;

import java.util.ArrayList;

public class WaAnnouncementView extends LinearLayout
{
	/**
	 * These lists are static and shared by every instance. The received pair holds the latest
	 * parsed response until handleEvent copies it in.
	 */
	static ArrayList<WaAnnouncementData> mImagedatalist = new ArrayList<WaAnnouncementData>();
	static ArrayList<WaAnnouncementData> mInfodataList = new ArrayList<WaAnnouncementData>();

	private WaViewPager mWaViewPager;
	static ArrayList<WaAnnouncementData> mReceivedImagedatalist = new ArrayList<WaAnnouncementData>();
	static ArrayList<WaAnnouncementData> mReceivedInfodataList = new ArrayList<WaAnnouncementData>();
	private boolean mIsfirst = true;
	WaBaseListView mListResult;
	ResultAdapter mResultAdapter;
	/**
	 * Set to 1 by refresh and initial requests and to 2 by load-more requests.
	 */
	public static int mFlag = 1;
	WaBaseListView.WaBaseListViewCallback mCallback;

	public static WaAnnouncementView newWaAnnouncementView(Context context)
	{
		return new WaAnnouncementView(context);
	}

	Context mContext;

	private WaAnnouncementView(Context context)
	{
		super(context);
		mContext = context;
		createView();
	}

	private void createView()
	{
		mListResult = new WaBaseListView(mContext);
		mResultAdapter = new ResultAdapter();
		mListResult.setAdapter(mResultAdapter);
		mWaViewPager = new WaViewPager(mContext);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(mListResult, params);
		mCallback = new WaBaseListView.WaBaseListViewCallback()
		{
			public void onRefresh()
			{
				// Refresh sends the id at index 0 of the shown list, or 0 when the list is empty,
				// with true as the third argument.
				if (mInfodataList.isEmpty())
				{
					WaHttpGetAnnouncementListBinder.invokeBinder(mContext, 0, true, mHandler);
				}
				else
				{
					WaHttpGetAnnouncementListBinder.invokeBinder(mContext, mInfodataList.get(0).getId(), true, mHandler);
				}

				mFlag = 1;
			}

			public void onLoadMore()
			{
				// Load-more sends the last item's id with false. With an empty list no request is
				// made, but mFlag still becomes 2.
				if (0 != mInfodataList.size())
				{
					WaHttpGetAnnouncementListBinder.invokeBinder(mContext, mInfodataList.get(mInfodataList.size() - 1).getId(), false,
							mHandler);
				}
				mFlag = 2;
			}
		};
		mListResult.setListViewCallback(mCallback);
		mListResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Click positions run two ahead of mInfodataList indexes: position 1 is ignored
				// and position 2 opens item 0.
				if (position == 1)
				{
					return;
				}
				// 按下后250毫秒内才算点击
				if (250L >= System.currentTimeMillis() - mListResult.getLastActionDownTime())
				{
					Intent i = new Intent(mContext, WaExtDetailActivity.class);
					i.putExtra("ext_detail_url", mInfodataList.get(position - 2).getLinkUrl());
					i.putExtra("ext_detail_title", mInfodataList.get(position - 2).getTitle());
					mContext.startActivity(i);
				}

			}

		});
	}

	protected class ResultAdapter extends BaseAdapter
	{

		public int getCount()
		{
			// The extra row holds the pager, so position 0 exists even when the data list is
			// empty.
			return mInfodataList.size() + 1;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			View returnView;

			if (position == 0)
			{
				returnView = mWaViewPager;
			}
			else
			{
				// A new row is inflated on every call and convertView is never reused, so each
				// bind runs setData and may start a download on a cache miss.
				WaAnnouncementListItem itemView = WaAnnouncementListItem.newWaAnnouncementListItem(mContext);
				itemView.setData(mInfodataList.get(position - 1).getTime(), mInfodataList.get(position - 1).getTitle(),
						mInfodataList.get(position - 1).getImageUrl());
				returnView = itemView;
			}

			return returnView;
		}
	}

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			// 公告列表请求返回
			if (4165 == msg.what)
			{
				WaHttpResult result = (WaHttpResult) msg.obj;
				// Code 500 dispatches 4171, and code 200 parses banner and list data into the
				// received lists; any other code does nothing.
				if (500 == result.getCode())
				{
					WaBinder.dispatchPushEvent(4171, null, 0);
				}
				else if (200 == result.getCode())
				{
					mReceivedImagedatalist = WaAnnouncementDataParser.getBannerData(result.getContent());
					mReceivedInfodataList = WaAnnouncementDataParser.getListData(result.getContent());
					// An arg1 of 0 leads to 4172, which replaces the shown lists in handleEvent.
					// Any other value leads to 4173, which appends to them.
					if (msg.arg1 == 0)
					{
						WaBinder.dispatchPushEvent(4172, null, 0);
					}
					else
					{
						WaBinder.dispatchPushEvent(4173, null, 0);
					}

				}
			}
		}
	};

	public void handleEvent(int nEvent, WaBinder.BinderData data)
	{
		if (4164 == nEvent)
		{
			// Runs only once per instance: it clears the shared lists and requests the first page
			// with id 0.
			if (mIsfirst)
			{
				mImagedatalist.clear();
				mInfodataList.clear();

				WaHttpGetAnnouncementListBinder.invokeBinder(mContext, 0, true, mHandler);
				mFlag = 1;
				mIsfirst = false;
			}
		}
		else if (nEvent == 4172)
		{
			// 刷新数据到达, 替换列表
			mListResult.getHandler().sendEmptyMessage(4162);
			// Copies rather than aliases, so a later parse reassigning the received lists leaves the
			// shown data intact. References taken earlier from getImagedatalist or getInfodataList
			// keep the old lists.
			mImagedatalist = new ArrayList<WaAnnouncementData>(mReceivedImagedatalist);
			mInfodataList = new ArrayList<WaAnnouncementData>(mReceivedInfodataList);
			mResultAdapter.notifyDataSetChanged();
			mWaViewPager.updateViewPager(mImagedatalist);
		}
		else if (nEvent == 4173)
		{
			// 加载更多数据到达, 追加到列表
			Message m = Message.obtain();
			// After appending, the list handler gets 4163 with arg1 0. The received list is
			// cleared so a repeated 4173 cannot append the same items twice.
			m.what = 4163;
			m.arg1 = 0;
			mInfodataList.addAll(mReceivedInfodataList);
			mReceivedInfodataList.clear();
			mResultAdapter.notifyDataSetChanged();
			mListResult.getHandler().sendMessage(m);
		}
		else if (nEvent == 4171)
		{
			// 请求失败, 结束刷新和加载
			Message m = Message.obtain();
			m.what = 4162;
			mListResult.getHandler().sendMessage(m);

			Message m2 = Message.obtain();
			m2.what = 4163;
			m2.arg1 = 0;
			mListResult.getHandler().sendMessage(m2);
		}

	}

	/**
	 * Returns the live static list, which handleEvent replaces with a fresh copy on each 4172.
	 */
	public static ArrayList<WaAnnouncementData> getImagedatalist()
	{
		return mImagedatalist;
	}

	public static ArrayList<WaAnnouncementData> getInfodataList()
	{
		return mInfodataList;
	}
}

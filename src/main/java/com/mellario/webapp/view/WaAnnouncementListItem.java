/*
 * Shows one announcement row: a title, a time and an image, inflated from a layout. setData fills
 * in the text at once, then takes the image from a static, size-bounded cache shared by all rows.
 * On a cache miss it downloads the image on a WaThreadHandler worker and sends the decoded bitmap
 * to mHandler. The handler sets the bitmap on the view on the handler's thread and caches it under
 * mStrUrl.
 */
package com.mellario.webapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.pool.WaThreadHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class WaAnnouncementListItem extends FrameLayout
{
	/**
	 * Initial capacity of the bitmap cache, which holds up to twice this number, 40 bitmaps.
	 */
	protected static final int BITMAP_CACHE_SIZE = 20;
	ImageView mImageView;
	
 	
	public static WaAnnouncementListItem newWaAnnouncementListItem(Context context)
	{
		return new WaAnnouncementListItem(context);
	}
		
	TextView mTitleView;
	TextView mTimeView;
	Context mContext;
	String mStrUrl;
	
	private WaAnnouncementListItem(Context context)
	{
		super(context);
		mContext = context;
		View parent = View.inflate(context, R.layout.announcement_list_item, null);
		addView(parent);
		mTitleView = (TextView)parent.findViewById(R.id.itemTitle);
		mTimeView = (TextView)parent.findViewById(R.id.itemTime);
		mImageView = (ImageView)parent.findViewById(R.id.itemImage);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	public void setData(String strTime,String strTitle, String strUrl)
	{
		// The handler caches a finished download under whatever mStrUrl holds when the message is
		// handled, not under the URL that was fetched.
		mStrUrl = strUrl;
		mTitleView.setText(strTitle);
		mTimeView.setText(strTime);
		
		final Bitmap cacheBitmap = mBitmapPool.get(strUrl);
		if (cacheBitmap != null)
		{
			mImageView.setImageBitmap(cacheBitmap);
		}
		else
		{
			WaThreadHandler.post(new Runnable()
			{
	
				public void run()
				{
					URL url = null;
					Bitmap bitmap = null;
		
					try
					{
						url = new URL(strUrl);
						InputStream inputStream = url.openStream();
						bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						// If the stream is not a decodable image, the decode gives null and
						// nothing is posted, so the view keeps its current image.
						if (bitmap == null)
						{
							return;
						}
						// 下载成功后交给主线程显示并缓存
						Message message = mHandler.obtainMessage(0, bitmap);
						mHandler.sendMessage(message);
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the row, so rows
	 * must be created on a looper thread.
	 */
	protected Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bitmap bitmap = (Bitmap) msg.obj;
			mImageView.setImageBitmap(bitmap);
			mBitmapPool.put(mStrUrl, bitmap);
		}
	};
	
	protected static BoundedLinkedHashMap<String, Bitmap> mBitmapPool = new BoundedLinkedHashMap<String, Bitmap>();

	public static class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V>
	{
		private static final long serialVersionUID = -9062508768983283300L;
		private int mCapacity = 2 * BITMAP_CACHE_SIZE;

		public BoundedLinkedHashMap()
		{
			// 初始容量为BITMAP_CACHE_SIZE, 最多存放2*BITMAP_CACHE_SIZE张图片
			super(BITMAP_CACHE_SIZE, 0.75f,
					// 按插入顺序
					false);
		}

		/**
		 * LinkedHashMap calls this after each put. Once the size passes 40, the oldest inserted
		 * bitmap is recycled and its entry dropped, so the 41st put evicts the first.
		 */
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
		{
			// should be synchronized
			boolean bRet = false;
			if (size() > mCapacity)
			{
				Bitmap b = (Bitmap) eldest.getValue();
				b.recycle();
				// 超过容量，移除最早放入的图片
				bRet = true;
			}
			return bRet;
		}
	}
}

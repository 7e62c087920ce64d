/*
 * Shows the comment list of one extension and keeps mCommentData, the list behind its adapter, in
 * step with CommentManager. Binder events start the work: 4144 stores the extension id and posts
 * the first page request, 4145 and 4147 request further pages keyed on the block id at the front
 * or back of the list, 4152 forwards an item's block id as 4153, and 4151 copies an item's text.
 * Replies come back on mHandler, which edits mCommentData, refreshes the adapter and dispatches
 * binder events to the surrounding views. getView draws each row's reference floors as nested
 * framed views.
 */
package com.mellario.webapp.ext.comment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.webapp.R;
import com.mellario.webapp.comment.CommentConstant;
import com.mellario.webapp.comment.CommentFloor;
import com.mellario.webapp.comment.CommentItem;
import com.mellario.webapp.comment.CommentManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtCommentBinder;
import com.mellario.webapp.preference.PreferencesManager;

import java.util.ArrayList;
import java.util.Iterator;

public class WaExtCommentContentView extends FrameLayout {
	
	/**
	 * Floor view ids count up from here within one row. They are nonzero, so 0 in previousFloorId
	 * can mean no previous floor.
	 */
	private static final int FLOOR_VIEW_START_ID = 0xFF00;
	/**
	 * Only the last SUPPORT_MAX_FRAME floors of a row step their margin down; any floors before
	 * them keep the full margin of 10.
	 */
	private static final int SUPPORT_MAX_FRAME = 5;
	/**
	 * Drop in margin between consecutive floors, in pixels as passed to setMargins and setPadding.
	 */
	private static final int FLOOR_VIEW_MARGIN_STEP = 2;
	
	Context mContext;
	
	WaExtCommentListView mCommentListView;	
	CommentListAdapter mListAdapter;
	
	/**
	 * App name, shown as the author on every comment row and every data floor.
	 */
	String mCommentName;
	String mNetManString;
	
	int mCommentExtID;
	/**
	 * Kept in display order. Refresh prepends and load-more appends, so index 0 and the last index
	 * hold the block ids that the next 4145 and 4147 requests are keyed on.
	 */
	ArrayList<CommentItem> mCommentData = new ArrayList<CommentItem>();
		
	private WaExtCommentContentView(Context context) {
		super(context);
		mContext = context;
		constructView(context);
	}
	
	public static WaExtCommentContentView newWaExtCommentContentView(Context context){
		return new WaExtCommentContentView(context);
	}

	/**
	 * Each event is handled here first, then every event, known or not, is passed on to
	 * mCommentListView. Always returns -1.
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		if (4144 == nEvent){
			mCommentExtID = data.getInt();
			// post queues the first-page request on the view's message queue instead of running it
			// inside the event dispatch.
			post(mRequestCommentRunnable);
		}
		//refresh
		else if (4145 == nEvent){
			if (mCommentData.isEmpty()){
				// With no data yet there is no block id to key on, so the refresh uses -1.
				CommentManager.getInstance().getComment(mCommentExtID, -1L, 
						CommentConstant.COMMENT_GET_REQUEST_DEFAULT_PAGE_SIZE,
						CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_NEW, mHandler);
			}
			else{
				//刷新使用最前的评论id
				long lastCommentId = mCommentData.get(0).getBlockId();
				CommentManager.getInstance().getComment(mCommentExtID, lastCommentId,
						CommentConstant.COMMENT_GET_REQUEST_DEFAULT_PAGE_SIZE,
						CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_NEW, mHandler);
			}
		}
		//self load
		else if (4147 == nEvent){
			// Needs at least one item: on an empty list size() - 1 is -1 and get throws
			// IndexOutOfBoundsException.
			long lastCommentId = mCommentData.get(mCommentData.size() - 1).getBlockId();
			CommentManager.getInstance().getComment(mCommentExtID, lastCommentId, 
					CommentConstant.COMMENT_GET_REQUEST_DEFAULT_PAGE_SIZE,
					CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_MORE, mHandler);
		}
		else if(4152 == nEvent){
			//消息表示的是position,整个list的第0个位置是header view
			int position = data.getInt() - 1; 
			// Example: list position 3 maps to mCommentData index 2, while position 0, the header,
			// would give -1 and throw.
			CommentItem commentItem = mCommentData.get(position);
			//id 转换为输入评论使用的int id
			WaExtCommentBinder.dispatchPushEvent(4153,
					new WaBinder.BinderData().setInt((int)commentItem.getBlockId()), 0);
		}
		else if (4151 == nEvent){
			// ClipData and android.content.ClipboardManager need API 11, Honeycomb, so older
			// devices only get a toast.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				Toast.makeText(mContext, R.string.ext_comment_copy_notsupport, Toast.LENGTH_SHORT).show();
			}
			else{
				int position = data.getInt() - 1; 
				CommentItem commentItem = mCommentData.get(position);
				ClipboardManager cm = (ClipboardManager)mContext.getSystemService(
						Context.CLIPBOARD_SERVICE);
				// The clip is labelled with the app name and holds the item's own local floor
				// content, not its quoted floors.
				ClipData cd = ClipData.newPlainText(PreferencesManager.getAppName(), 
						commentItem.getLocalFloor().getContent());
				cm.setPrimaryClip(cd);
				
				Toast.makeText(mContext, R.string.ext_comment_copy_success, Toast.LENGTH_SHORT).show();
			}
		}
		mCommentListView.handleEvent(nEvent, data);
		return -1;
	}
	
	protected void constructView(final Context context){
		mCommentListView = new WaExtCommentListView(context);
		addView(mCommentListView);

		mCommentName = PreferencesManager.getAppName();
		mNetManString = getResources().getString(R.string.ext_comment_net_man);
		
		mListAdapter = new CommentListAdapter(context);
		mCommentListView.setAdapter(mListAdapter);
		mCommentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup opens only in list state DATA_STATE_INIT, but the long press is
				// consumed in every state.
				if (WaExtCommentListView.DATA_STATE_INIT == mCommentListView.getViewState()){
					WaExtCommentPopupWindow.showWindow(context, view, position);				
				}
				return true;
			}			
		});
	}
	
	/**
	 * getItem returns null and getItemId returns 0 for every row, so handlers map list positions
	 * to mCommentData themselves, as handleEvent does for 4151 and 4152.
	 */
	protected class CommentListAdapter extends BaseAdapter{
		
		Context mContext;
		
		CommentListAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mCommentData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewCommentRoot = null;
			// A recycled row is reused as it is, so every field below is rewritten and floorView
			// is emptied.
			if (convertView == null){
				viewCommentRoot = View.inflate(mContext, R.layout.ext_comment_list_one, null);
			}
			else{
				viewCommentRoot = convertView;
			}
			
			final CommentItem commentItem = mCommentData.get(position);
			
			RelativeLayout floorView = (RelativeLayout)viewCommentRoot.findViewById(R.id.commentFloor);
			// Without this, a recycled row would keep the floors of the item it showed before.
			floorView.removeAllViews();
			//Frame View
			ArrayList<CommentFloor> floorList = commentItem.getReferenceFloors();
			// A null list hides the floor area. An empty non-null list leaves it visible with no
			// children.
			if(null == floorList){
				floorView.setVisibility(View.GONE);
			}
			else{
				floorView.setVisibility(View.VISIBLE);
				
				Iterator<CommentFloor> it = floorList.iterator();
				int floorId = FLOOR_VIEW_START_ID;
				int previousFloorId = 0;
				
				int margin = 10;
				// Margins start at 10 for five or more floors, else at 2 per floor, and fall by 2
				// after each floor from id marginStepStartId on, so the last floor gets 2. With 3
				// floors: start 6, step id START - 2, margins 6, 4, 2. With 7 floors: start 10,
				// step id START + 2, margins 10, 10, 10, 8, 6, 4, 2.
				int marginStepStartId = FLOOR_VIEW_START_ID + floorList.size() - SUPPORT_MAX_FRAME;
				if (SUPPORT_MAX_FRAME <= floorList.size()) {
					margin = 10;
				}
				else{
					margin = floorList.size() << 1;
				}
				
				while(it.hasNext()){
					//create floor view
					CommentFloor floor = it.next();
					View v;
					// Data floors show a quoted comment. Any other type becomes an expand row
					// whose link requests this item's floors through getFloors.
					if (CommentConstant.COMMENT_FLOOR_TYPE_DATA == floor.getType()){
						v = View.inflate(mContext, R.layout.ext_comment_list_entity, null);
						
						TextView floorName = (TextView)v.findViewById(R.id.commentFloorName);
						TextView floorOrder = (TextView)v.findViewById(R.id.commentFloorOrder);
						TextView floorComment = (TextView)v.findViewById(R.id.commentFloorContent);
						TextView floorLocation = (TextView)v.findViewById(R.id.commentFloorLocation);
						
						floorName.setText(mCommentName);
						floorOrder.setText(floor.getNumber() + "");
						floorComment.setText(floor.getContent());
						floorLocation.setText(floor.getLocation() + mNetManString);
					}
					else{
						v = View.inflate(mContext, R.layout.ext_comment_list_expand, null);
						
						final View vLoad = v.findViewById(R.id.expandLoad);
						final View vLoading = v.findViewById(R.id.expandLoading);
						TextView vLoadText = (TextView)v.findViewById(R.id.expandLoadText);
						vLoadText.getPaint().setFakeBoldText(true);
						vLoadText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
						vLoadText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// commentItem is final and captured, so the click acts on the item
								// this row was bound to when the listener was set.
								CommentManager.getInstance().getFloors(commentItem, mHandler);
								// STATUS_LOADING keeps the loading state if the row is rebound
								// before the floors arrive. mHandler resets it on either floors reply.
								commentItem.setStatus(CommentItem.STATUS_LOADING);
								vLoad.setVisibility(View.GONE);
								vLoading.setVisibility(View.VISIBLE);
							}
						});
						if (CommentItem.STATUS_LOADING == commentItem.getStatus()){
							vLoad.setVisibility(View.GONE);
							vLoading.setVisibility(View.VISIBLE);
						}
						else{
							vLoad.setVisibility(View.VISIBLE);
							vLoading.setVisibility(View.GONE);
						}
					}
					// Ids only need to be unique within this row's floorView, because
					// RelativeLayout rules look them up there. They let the frame and the next
					// floor refer to this view.
					v.setId(floorId);
					
					//layout param
					RelativeLayout.LayoutParams paramEntity = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams paramFrame = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					// The frame is aligned to the parent's top and to this floor's left, right and
					// bottom. It therefore spans from the top of the floor area down to this
					// floor, and each later frame encloses all earlier floors. Its top margin is
					// twice the current margin.
					ImageView ivFrame = new ImageView(mContext);
					ivFrame.setBackgroundResource(R.drawable.ext_comment_floor_shape);
					paramFrame.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					paramFrame.addRule(RelativeLayout.ALIGN_LEFT, floorId);
					paramFrame.addRule(RelativeLayout.ALIGN_RIGHT, floorId);
					paramFrame.addRule(RelativeLayout.ALIGN_BOTTOM, floorId);
					paramFrame.setMargins(margin, margin << 1, margin, 0);
					
					// Floors after the first are placed BELOW the previous floor with horizontal
					// spacing only.
					if (0 != previousFloorId){
						paramEntity.setMargins(margin, 0, margin, 0);
						v.setPadding(margin, 0, margin, 0);
						paramEntity.addRule(RelativeLayout.BELOW, previousFloorId);
					}
					else{
						//对于第一层，这里还需要加上上下的padding,注意顺序是l t r b 
						v.setPadding(margin, margin, margin, 0);
						paramEntity.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						paramEntity.setMargins(margin, margin, margin, 0);
					}
					// The floor is added before its frame, so the frame comes later in the child
					// drawing order.
					floorView.addView(v, paramEntity);
					floorView.addView(ivFrame, paramFrame);
					previousFloorId = floorId;
					
					//update floorId and margin
					if(floorId >= marginStepStartId){
						margin -= FLOOR_VIEW_MARGIN_STEP;
					}
					floorId++;
				}
			}

			//comment item
			TextView commentName = (TextView)viewCommentRoot.findViewById(R.id.commentName);
			TextView commentTime = (TextView)viewCommentRoot.findViewById(R.id.commentTime);
			TextView commentContent = (TextView)viewCommentRoot.findViewById(R.id.commentContent);
			TextView commentLocation = (TextView)viewCommentRoot.findViewById(R.id.commentLocation);
			// The row's own fields come from the item's local floor. Time is shown only here, not
			// on quoted floors.
			CommentFloor floor = commentItem.getLocalFloor();
			commentName.setText(mCommentName);
			commentTime.setText(floor.getTime());
			commentContent.setText(floor.getContent());
			commentLocation.setText(floor.getLocation() + mNetManString);
			return viewCommentRoot;
		}
	}
	
	/**
	 * Handles messages on the looper of the thread that created the view. Comment replies carry
	 * the op type in arg1, and floor replies carry the CommentItem in obj. Across the three op
	 * types, every ALL or NEW reply ends with 4146 and every ALL or MORE reply with 4148, on
	 * success or failure.
	 */
	protected Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CommentConstant.GET_COMMENT_SUCCESS:
			{
				if (msg.arg1 == CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_ALL){ //first load
					// msg.obj must be an ArrayList<CommentItem> or null, since the cast is
					// unchecked.
					ArrayList<CommentItem> list = (ArrayList<CommentItem>)msg.obj;
					if (list != null){
						mCommentData.addAll(list);	
						mListAdapter.notifyDataSetChanged();
					}
					else{
						Toast.makeText(mContext, R.string.ext_comment_all_load_empty, Toast.LENGTH_SHORT).show();
					}
					//container 都需要加载完成
					WaExtCommentBinder.dispatchPushEvent(4148, 
							new WaBinder.BinderData().setInt(msg.what), 0);
					
					WaExtCommentBinder.dispatchPushEvent(4146,
							new WaBinder.BinderData().setInt(msg.what), 0);
					
					// arg2 of the first-page reply becomes the int of pop event 4143, the same
					// event the bottom view sends after a successful submit.
					WaExtCommentBinder.dispatchPopEvent(4143,
							new WaBinder.BinderData().setInt(msg.arg2), 0);
				}
				else if (msg.arg1 == CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_NEW){ //refresh local
					ArrayList<CommentItem> list = (ArrayList<CommentItem>)msg.obj;
					if (list != null){
						// Inserting at 0 puts the new batch at the front, where the next 4145
						// reads its key.
						mCommentData.addAll(0, list);
						mListAdapter.notifyDataSetChanged();
						Toast.makeText(mContext, R.string.ext_comment_refresh_success_yes, Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(mContext, R.string.ext_comment_refresh_success_no, Toast.LENGTH_SHORT).show();
					}
					WaExtCommentBinder.dispatchPushEvent(4146,
							null, 0);
				}
				else if(msg.arg1 == CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_MORE){ //self load
					ArrayList<CommentItem> list = (ArrayList<CommentItem>)msg.obj;
					// A null list ends the load with 4148 only, without a toast.
					if (list != null){
						mCommentData.addAll(list);	
						mListAdapter.notifyDataSetChanged();
					}		
					WaExtCommentBinder.dispatchPushEvent(4148, 
							new WaBinder.BinderData().setInt(msg.what), 0);
				}
			}
				break;

			case CommentConstant.GET_FLOORS_FAILED:
			{
				// Falls through to GET_FLOORS_SUCCESS, so a failed expand also resets the item status and
				// redraws.
				Toast.makeText(mContext, R.string.ext_comment_expand_loadfail, Toast.LENGTH_SHORT).show();
			}
			//打开展开功能后，continute到状态恢复正常
			case CommentConstant.GET_FLOORS_SUCCESS:
			{
				// msg.obj must be the CommentItem that was passed to getFloors. Resetting it to
				// STATUS_NORMAL and redrawing rebuilds its floors in getView, and after a failure
				// it brings the load link back.
				CommentItem item = (CommentItem)msg.obj;
				item.setStatus(CommentItem.STATUS_NORMAL);
				mListAdapter.notifyDataSetChanged();
			}
				break;

			case CommentConstant.GET_COMMENT_FAILED:
			{
				if (msg.arg1 == CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_ALL){ //first load
					Toast.makeText(mContext, R.string.ext_comment_more_loadfail, Toast.LENGTH_SHORT).show();
					WaExtCommentBinder.dispatchPushEvent(4146,
							new WaBinder.BinderData().setInt(msg.what), 0);
					WaExtCommentBinder.dispatchPushEvent(4148,
							new WaBinder.BinderData().setInt(msg.what), 0);
				}
				else if (msg.arg1 == CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_NEW){ //refresh local
					Toast.makeText(mContext, R.string.ext_comment_refresh_fail, Toast.LENGTH_SHORT).show();
					WaExtCommentBinder.dispatchPushEvent(4146,
							null, 0);
				}
				else if(msg.arg1 == CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_MORE){ //self load
					// A failed MORE request shows no toast. It only sends 4148.
					WaExtCommentBinder.dispatchPushEvent(4148,
							new WaBinder.BinderData().setInt(msg.what), 0);
				}
			}
				break;
			
			default:
				break;
			}
		}
	};
	
	protected Runnable mRequestCommentRunnable = new Runnable() {
		@Override
		public void run() {
			// Block id 0 with op type ALL requests the first page, and mHandler's ALL branch
			// handles the reply.
			CommentManager.getInstance().getComment(mCommentExtID, 0L,
					CommentConstant.COMMENT_GET_REQUEST_DEFAULT_PAGE_SIZE,
					CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_ALL, mHandler);
		}
	};
}

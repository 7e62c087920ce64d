/*
 * Shows the comment bar at the bottom of an extension page and swaps it for a
 * WaExtDetailCommentActionView while the user writes. Tapping the tips opens input as action 1,
 * which submits with block id -1, and event 4153 stores a block id and opens input as action 2,
 * which submits with that id. Event 4144 supplies the extension id both actions use. Cancel and
 * submit both put the original bar back, and submit results arrive later on mHandler.
 */
package com.mellario.webapp.ext.comment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mellario.webapp.R;
import com.mellario.webapp.comment.CommentConstant;
import com.mellario.webapp.comment.CommentManager;
import com.mellario.webapp.ext.WaExtDetailCommentActionView;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtCommentBinder;

public class WaExtCommentBottomView extends FrameLayout implements WaExtDetailCommentActionView.CommentActionListener {

	Context mContext;		
	/**
	 * Kept so cancel and submit can re-add the same inflated bar after removeAllViews instead of
	 * inflating it again.
	 */
	View mCommentWriteView;
	public int fn = -1;
	int mCommentExtId;
	int mCommentBlockId;
	
	private WaExtCommentBottomView(Context context) {
		super(context);
		mContext = context;
		constructView(context);
	}
	
	public static WaExtCommentBottomView newWaExtCommentBottomView(Context context){
		return new WaExtCommentBottomView(context);
	}

	protected void constructView(Context context) {
		mCommentWriteView = View.inflate(context, R.layout.ext_comment_bottom, null);
		addView(mCommentWriteView);
		View writeCommentTips = mCommentWriteView.findViewById(R.id.writeCommentTips);
		writeCommentTips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startCommentInput(1);
			}
		});
	}
	
	/**
	 * Removing all children first means only the bar or the input view is shown at a time. The
	 * action is handed to the input view and comes back as actionType on submit.
	 */
	protected void startCommentInput(int action){
		removeAllViews();
		addView(WaExtDetailCommentActionView.newWaExtDetailCommentActionView(mContext, this, action));
	}

	@Override
	public void actionCancelComment() {
		removeAllViews();
		addView(mCommentWriteView);
	}

	@Override
	public void actionSubmitComment(String comment, int actionType) {
		// The bar is restored right after the request is sent, before any result; mHandler reports
		// the outcome by toast later.
		if(1 == actionType){
			//指定id 为-1
			CommentManager.getInstance().submitComment(mCommentExtId, -1, comment, mHandler);
		}
		else{
			CommentManager.getInstance().submitComment(mCommentExtId, mCommentBlockId, comment, mHandler);
		}
		removeAllViews();
		addView(mCommentWriteView);
	}

	/**
	 * 4144 must arrive before a submit, or mCommentExtId is still 0. For 4153 the block id is
	 * stored before the input opens, so an action 2 submit uses it. Returns -1 for every event.
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData data) {		
		if (4144 == nEvent){
			mCommentExtId = data.getInt();
		}		
		else if (4153 == nEvent){
			mCommentBlockId = data.getInt();
			startCommentInput(2);
		}
		return -1;
	}
	
	/**
	 * Bound to the looper of the thread that builds this view. SUBMIT_COMMENT_SUCCESS pops 4143
	 * with msg.arg1; any other code counts as failure.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (CommentConstant.SUBMIT_COMMENT_SUCCESS == msg.what){
				Toast.makeText(mContext, R.string.ext_comment_submit_success, Toast.LENGTH_SHORT).show();
				WaExtCommentBinder.dispatchPopEvent(4143, 
						new WaBinder.BinderData().setInt(msg.arg1), 0);
			}
			else{
				Toast.makeText(mContext, R.string.ext_comment_submit_fail, Toast.LENGTH_SHORT).show();
			}
			
		}
	};

	
}

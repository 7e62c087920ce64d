/*
 * Runs three comment operations on one background HandlerThread: posting a comment, loading a page
 * of comments, and loading the hidden floors of one CommentItem. It then parses the JSON replies
 * into CommentItem and CommentFloor objects. Each public call stores the caller's Handler, starts
 * the worker thread if needed, and posts a message whose obj is a WaJson of parameters or the
 * CommentItem. The worker's handleMessage builds the matching request object with this manager as
 * its CommentUpdateListener. The listener callbacks parse the reply and post a Message carrying a
 * CommentConstant result code to the stored Handler.
 */
package com.mellario.webapp.comment;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mellario.webapp.base.WaJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 论坛的管理器
public class CommentManager implements CommentUpdateListener {

	// 论坛操作
	public static final int COMMENT_ADD_COMMENT = 1;
	/**
	 * These values are the what codes of messages sent to the worker handler, not the result codes
	 * sent back to callers.
	 */
	public static final int COMMENT_GET_COMMENT = 2;
	public static final int COMMENT_GET_FLOOR = 3;

	/**
	 * Created lazily by getInstance and cleared by destroy, so a call after destroy gets a fresh
	 * manager with no worker thread.
	 */
	private static CommentManager mInstance = null;
	private HandlerThread mHandlerThread = null;
	private CommentThreadHandler mHandler = null;
	/**
	 * Only the Handler from the most recent submitComment, getComment or getFloors call is kept,
	 * so every later result goes to it, including replies to earlier requests; while it is null,
	 * results are dropped.
	 */
	private Handler mCommentHandler = null;
	
	private CommentManager() {
		
	}

	public static CommentManager getInstance() {
		if (mInstance == null) {
			mInstance = new CommentManager();
		}

		return mInstance;
	}

	/**
	 * Stops the worker looper through destroyLocal before dropping the instance; does nothing if
	 * no instance exists.
	 */
	public static void destroy() {
		if (mInstance != null) {
			mInstance.destroyLocal();
			mInstance = null;
		}
	}

	/**
	 * Each public call forwards to the singleton's private method, whichever instance it is
	 * invoked on.
	 */
	public void submitComment(int itemId, int blockId, String comment,
			Handler commentHandler) {

		CommentManager.getInstance().submitCommentLocal(itemId, blockId,
				comment, commentHandler);

	}

	public void getComment(int itemId, long offset, int dataNum, int loadType,
			Handler commentHandler) {
		CommentManager.getInstance().getCommentLocal(itemId, offset, dataNum,
				loadType, commentHandler);
	}

	public void getFloors(CommentItem comment, Handler commentHandler) {
		CommentManager.getInstance().getFloorsLocal(comment, commentHandler);
	}

	/**
	 * Runs on the worker thread's looper, so the request objects below are built and started off
	 * the caller's thread.
	 */
	private class CommentThreadHandler extends Handler {

		/**
		 * Set true on construction and cleared only by destroyLocal under this handler's lock;
		 * createCommentThread reads it to decide whether to start a new thread.
		 */
		public boolean threadIsAlive = false;

		private CommentThreadHandler(Looper looper) {
			super(looper);
			threadIsAlive = true;
		}

		@Override
		public void handleMessage(Message msg) {
			// A message whose obj is null is ignored, and so is an unknown what code.
			switch (msg.what) {
			case COMMENT_ADD_COMMENT:
				if (msg.obj != null) {
					addCommentToService((WaJson) msg.obj);
				}
				break;
			case COMMENT_GET_COMMENT:
				if (msg.obj != null) {
					getCommentFromService((WaJson) msg.obj);
				}
				break;
			case COMMENT_GET_FLOOR:
				if (msg.obj != null) {
					getFloorsFromService((CommentItem) msg.obj);
				}
				break;
			default:
				break;
			}
		}

	}

	private void destroyLocal() {
		// No worker thread was started yet.
		if (mHandler == null) {
			return;
		}
		// Clears the flag and quits the looper while holding the same lock that
		// createCommentThread takes to read the flag. Looper.quit discards messages that are still
		// queued.
		synchronized (mHandler) {
			mHandler.threadIsAlive = false;
			mHandler.getLooper().quit();
		}
		mHandler = null;
	}

	private void submitCommentLocal(int itemId, int blockId, String comment,
			Handler commentHandler) {
		
		// The handler is stored before the input check, so even a rejected call replaces the
		// previous receiver. A rejected call posts nothing back.
		mCommentHandler = commentHandler;
		
		//check input param
		if ( itemId > 0 && !TextUtils.isEmpty(comment)) {
			
			//create ComentHandlerThread
			createCommentThread();
			//prepare param
			WaJson param = new WaJson();
			
			// These keys name the parameters of the request: the item id, the block id and the
			// comment text.
			param.put("itemid", itemId);
			param.put("bid", blockId);
			param.put("c", comment);

			// mHandler is non-null here because createCommentThread has just run.
			Message submitMessage = mHandler.obtainMessage(COMMENT_ADD_COMMENT);
			submitMessage.obj = param;			
			mHandler.sendMessage(submitMessage);
		}
	}

	private void getCommentLocal(int itemId, long offset, int num,
			int loadType, Handler commentHandler) {
		
		mCommentHandler = commentHandler;
		
		//check input param
		if (itemId > 0) {
		
			//create ComentHandlerThread
			createCommentThread();
			
			WaJson param = new WaJson();
			
			param.put("itemid", itemId);
			param.put("offset", offset);
			param.put("num", num);
			param.put("loadtype", loadType);
			
			Message getMessage = mHandler.obtainMessage(COMMENT_GET_COMMENT);
			getMessage.obj = param;			
			mHandler.sendMessage(getMessage);
		}
	}

	private void getFloorsLocal(CommentItem comment, Handler commentHandler) {
		
			
		mCommentHandler = commentHandler;
			
		long blockId = comment.getBlockId();
		long[] hideFloors = comment.getHideFloors();
			
		// The request is sent only when blockId is positive and at least one hidden floor is
		// listed. Otherwise the caller gets no reply at all.
		if (blockId > 0 && hideFloors.length > 0) {

			//create ComentHandlerThread
			createCommentThread();
				
			Message getFloorMessage = mHandler.obtainMessage(COMMENT_GET_FLOOR);
			getFloorMessage.obj = comment;			
			mHandler.sendMessage(getFloorMessage);
		}
	}
	
	/**
	 * A new thread named "comment" is started when no handler exists yet, or when the existing
	 * handler's threadIsAlive is false; in the second case the local flag alive becomes true.
	 */
	private void createCommentThread() {

		boolean alive = false;

		if (mHandler != null) {
			
			synchronized (mHandler) {
				if(!mHandler.threadIsAlive) {
					alive = true;
				}
			}
		}
		
		if (mHandler == null || alive) {
			mHandlerThread = new HandlerThread("comment");
			mHandlerThread.start();
			// HandlerThread.getLooper waits until the new thread has prepared its looper, so the
			// handler can be built straight after start.
			mHandler = new CommentThreadHandler(mHandlerThread.getLooper());
		}
	}
	
	private void addCommentToService(WaJson jsonParam) {
		
		if (jsonParam != null) {
			// Passing this makes the request report back through onCommentAddFinish or
			// onCommentAddError.
			CommentAddCommentRequest addCommentRequest = new CommentAddCommentRequest(jsonParam, this);
			addCommentRequest.sendRequest();
		}
	}

	private void getCommentFromService(WaJson jsonParam) {
		
		if (jsonParam != null) {
			CommentGetRequest commentGetRequest = new CommentGetRequest(jsonParam, this);
			commentGetRequest.sendRequest();
		}
	}
	
	private void getFloorsFromService(CommentItem comment) {

		if (comment != null) {

			CommentGetFloorsRequest getFloorsRequest = new CommentGetFloorsRequest(
					comment, this);

			getFloorsRequest.sendRequest();
		}
	}

	/**
	 * If the reply cannot be parsed, or neither its itemid nor its loadtype matches, responseData
	 * is null and the caller receives neither success nor failure.
	 */
	@Override
	public void onCommentGetFinish(String dataStr, int itemId, int loadType,
			long offset) {
		Log.e("CommentDebug", "CommentManager onCommentGetFinish data:" + dataStr + ", itemId:" + itemId + ", loadType" + loadType +", offset" + offset);
		
		CommentGetResponse responseData = parseGetResponseData(dataStr, itemId, loadType);
		
		if (mCommentHandler != null && responseData != null) {
			
			Message commentGetMessage = new Message();
			commentGetMessage.what = CommentConstant.GET_COMMENT_SUCCESS;
			// obj is null when the reply's posts array is empty; arg1 carries the load type and
			// arg2 the count.
			commentGetMessage.obj = responseData.getPosts();
			commentGetMessage.arg1 = responseData.getLoadType();
			commentGetMessage.arg2 = responseData.getCount();
			
			mCommentHandler.sendMessage(commentGetMessage);
			
		}
	}

	@Override
	public void onCommentGetError(int loadType, int errorCode) {
		
		Log.e("CommentDebug", "CommentManager onCommentGetError errorCode:" + errorCode);
		
		if (mCommentHandler != null) {
			Message getError = new Message();
			
			getError.what = CommentConstant.GET_COMMENT_FAILED;
			getError.arg1 = loadType;
			getError.arg2 = errorCode;
			
			mCommentHandler.sendMessage(getError);
		}
	}

	@Override
	public void onCommentFloorFinish(String dataStr, CommentItem comment) {
		
		Log.e("CommentDebug", "CommentManager onCommentFloorFinish data:" + dataStr + ", blockId:" + comment.getBlockId());
		
		// The result is null when the reply's bid differs from the item's block id or the JSON is
		// malformed.
		CommentFloorResponse floorResponse = parseFloorResponseData(dataStr, comment);
		
		// If parsing failed, the item stays unchanged, yet GET_FLOORS_SUCCESS is still sent with it.
		setFloorsResponseToItem(comment, floorResponse);
		
		if (mCommentHandler != null) {
			Message getFloorMessage = new Message();
			getFloorMessage.what = CommentConstant.GET_FLOORS_SUCCESS;
			getFloorMessage.obj = comment;
			
			mCommentHandler.sendMessage(getFloorMessage);
		}
	}

	@Override
	public void onCommentFloorError(int errorCode, CommentItem comment) {
		Log.e("CommentDebug", "CommentManager onCommentFloorError errorCode:" + errorCode);
		
		if (mCommentHandler != null) {
			Message floorErrorMessage = new Message();
			
			floorErrorMessage.what = CommentConstant.GET_FLOORS_FAILED;
			floorErrorMessage.arg1 = errorCode;
			// The item is included so that the receiver can tell which comment's floors failed to
			// load.
			floorErrorMessage.obj = comment;
			
			mCommentHandler.sendMessage(floorErrorMessage);
		}
		
	}

	@Override
	public void onCommentAddFinish(int itemId, int count) {
		Log.e("CommentDebug", "CommentManager onCommentAddFinish itemId:" + itemId + ", count:" + count);
		
		if (mCommentHandler != null) {
			Message addFinishMessage = new Message();
			addFinishMessage.what = CommentConstant.SUBMIT_COMMENT_SUCCESS;
			// Only the count is forwarded; the item id is logged but not sent to the caller.
			addFinishMessage.arg1 = count;
			
			mCommentHandler.sendMessage(addFinishMessage);

		}
	}

	@Override
	public void onCommentAddError(int errorCode) {
		Log.e("CommentDebug", "CommentManager onCommentAddError errorCode:" + errorCode);
		
		if (mCommentHandler != null) {
			Message errorCodeMessage = new Message();
			
			errorCodeMessage.what = CommentConstant.SUBMIT_COMMENT_FAILED;
			errorCodeMessage.arg1 = errorCode;
			
			mCommentHandler.sendMessage(errorCodeMessage);
			
		}
	}

	/**
	 * Checking bid against the item's block id keeps floors meant for another block out of this
	 * item. The floors themselves are read from the "f" array.
	 */
	private CommentFloorResponse parseFloorResponseData(String dataStr, CommentItem comment) {

		JSONObject responseJson;
		CommentFloorResponse floorResponse = null;
		
		try {
			responseJson = new JSONObject(dataStr);

			long blockId = responseJson.getLong("bid");
			
			if (blockId == comment.getBlockId()) {
				JSONArray floorsJson = responseJson.getJSONArray("f");
				
				ArrayList<CommentFloor> floors = parseFloorsArray(floorsJson);
				//set floors to response
				floorResponse = new CommentFloorResponse();
				floorResponse.setBlockId(blockId);
				floorResponse.setFloors(floors);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return floorResponse;
	
	}
	
	/**
	 * A missing itemid, loadtype, count, offset or posts key throws JSONException, and the method
	 * then returns null.
	 */
	private CommentGetResponse parseGetResponseData(String dataStr, int itemId, int loadType) {
		
		JSONObject responseJson;
		CommentGetResponse getResponse = null;
		
		try {
			responseJson = new JSONObject(dataStr);

			int returnItemId = responseJson.getInt("itemid");
			int returnLoadType = responseJson.getInt("loadtype");
			int count = responseJson.getInt("count");
			long offset = responseJson.getLong("offset");
			
			if (returnItemId == itemId || returnLoadType == loadType) {
				//itemId or loadType matches the requested data
				//set get response
				JSONArray postArray = responseJson.getJSONArray("posts");
				
				ArrayList<CommentItem> comments = parsePostsArray(postArray);
				
				getResponse = new CommentGetResponse();
				// The ids stored are the ones in the reply, not the ones that were requested.
				getResponse.setItemId(returnItemId);
				getResponse.setLoadType(returnLoadType);
				getResponse.setOffset(offset);
				getResponse.setPosts(comments);
				getResponse.setCount(count);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return getResponse;
	
	}
	
	/**
	 * Returns null rather than an empty list for a null or empty array. Entries that fail to parse
	 * are skipped, so the result can be shorter than the JSON array.
	 */
	private ArrayList<CommentItem> parsePostsArray(JSONArray postArray) {
		
		ArrayList<CommentItem> arrayList = null;
		if (postArray != null && postArray.length() > 0) {
			
			CommentItem comment;
			arrayList  = new ArrayList<CommentItem>();
			
			for (int i=0; i<postArray.length(); i++ ) {
				JSONObject post;
				
				try {
					
					post = postArray.getJSONObject(i);
					comment = parseSinglePost(post);
					
					if (comment != null) {
						arrayList.add(comment);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Reads the keys bid, hf, lf and rf. Because it catches any Exception, an error raised inside
	 * checkShouldAddHideButton also gives null.
	 */
	private CommentItem parseSinglePost(JSONObject post) {

		//parse posts to comments
		CommentItem comment = null;
		CommentFloor localFloor;
		ArrayList<CommentFloor> refFloors;
		
		long blockId;
		long[] hideFloors;
		
		if (post != null) {
			try {
				// Created only once every field is read, so a post that fails to parse gives null,
				// which parsePostsArray skips.
				//get block id and hideFloors
				blockId = post.getLong("bid");
				JSONArray hfJson = post.getJSONArray("hf");
				hideFloors = parseJsonArrayToLongArray(hfJson);
				

				//get local floor
				JSONObject localFloorJson = post.getJSONObject("lf");
				localFloor = parseSingleFloor(localFloorJson);
				
				//get reference floors
				JSONArray referenceFloorArray = post.getJSONArray("rf");
				refFloors = parseFloorsArray(referenceFloorArray);
				
				// A block id of zero is accepted here, although getFloorsLocal only requests
				// floors for positive ids.
				if (blockId >= 0 && localFloor != null) {
					//set parsed data to comment
					comment = new CommentItem();
					comment.setBlockId(blockId);
					comment.setHideFloors(hideFloors);
					comment.setLocalFloor(localFloor);
					comment.setReferenceFloors(refFloors);
					
					// Example: reference floor numbers 1, 2, 5 with hidden floors listed. The
					// first gap is number 3, so a hide-button floor is inserted at index 2, giving
					// 1, 2, button, 5.
					comment.checkShouldAddHideButton();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		return comment;
	}
	
	/**
	 * The result always has the JSON array's length. An entry that is not a number leaves 0 in its
	 * slot.
	 */
	private long[] parseJsonArrayToLongArray(JSONArray hfArray) {
		
		long[] arrayList = new long[hfArray.length()];
		
		for (int i = 0; i < hfArray.length(); i++) {
			
			try {
				long floorNum = hfArray.getLong(i);
				arrayList[i] = floorNum;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Behaves like parsePostsArray: null for a null or empty array, and unparsable or null floors
	 * are skipped.
	 */
	private ArrayList<CommentFloor> parseFloorsArray(JSONArray floorArrays) {
		
		ArrayList<CommentFloor> arrayList = null;
		if (floorArrays != null && floorArrays.length() > 0) {
			
			CommentFloor floor;
			arrayList  = new ArrayList<CommentFloor>();
			
			for (int i=0; i<floorArrays.length(); i++ ) {
				JSONObject floorJson;
				
				try {
					
					floorJson = floorArrays.getJSONObject(i);
					
					floor = parseSingleFloor(floorJson);
					
					if (floor != null) {
						arrayList.add(floor);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Needs all of n, c, r, t and cid to be present; a cid of zero or less is treated as no floor.
	 */
	private CommentFloor parseSingleFloor(JSONObject floorJson) {

		CommentFloor floor = null;
		//parse floor json to floor
		if (floorJson != null) {
			try {
				// Created only once every field is read and cid is positive; otherwise null is
				// returned, which callers skip.
				int number = floorJson.getInt("n");
				String content = floorJson.getString("c");
				String location = floorJson.getString("r");
				String time = floorJson.getString("t");
				long cid = floorJson.getLong("cid");
				
				if (cid > 0) {

					// set floor from the parsed data
					floor = new CommentFloor();
					floor.setNumber(number);
					floor.setContent(content);
					floor.setLocation(location);
					floor.setTime(time);
					floor.setCid(cid);

					// Marks the floor as real data, so removeHideButton never removes it.
					floor.setType(CommentConstant.COMMENT_FLOOR_TYPE_DATA);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return floor;
	}

	/**
	 * The caller ignores the return value, because the item's list is replaced in place.
	 */
	private CommentItem setFloorsResponseToItem(CommentItem item, CommentFloorResponse response) {
		
		ArrayList<CommentFloor> responseFloors;
		ArrayList<CommentFloor> originFloors;
		
		// With a null item or response the item is left as it was and null is returned.
		if (item != null && response != null) {
			
			responseFloors = response.getFloors();

			//remove the hide button from origin floors
			originFloors = item.getReferenceFloors();
			// Merged into a copy, as the screen may be drawing the item's list meanwhile; a post
			// without quoted floors has none.
			originFloors = null == originFloors ? new ArrayList<CommentFloor>()
					: new ArrayList<CommentFloor>(originFloors);
			
			// Example: 1, 2, button, 5 becomes 1, 2, 5. Adding the reply's floors 3 and 4 gives 1,
			// 2, 5, 3, 4, which the sort turns into 1, 2, 3, 4, 5.
			originFloors = removeHideButton(originFloors);
			
			//add response floors to origin floors; a reply without floors gives null
			if (responseFloors != null) {
				originFloors.addAll(responseFloors);
			}
			
			//sort origin floors by floor's number
			Collections.sort(originFloors, new Comparator<CommentFloor>() {

				// Orders floors by ascending number. Collections.sort is stable, so floors with
				// equal numbers keep their merged order.
				@Override
				public int compare(CommentFloor lhs, CommentFloor rhs) {
					int result = 0;
					if (lhs.getNumber() > rhs.getNumber()) {
						result = 1;
					} else if (lhs.getNumber() == rhs.getNumber()) {
						result = 0;
					} else if (lhs.getNumber() < rhs.getNumber()) {
						result = -1;
					}
					
					return result;
				}
				
			});
			
			// The item now holds the merged list without a hide button; it reaches the caller as
			// the obj of GET_FLOORS_SUCCESS.
			item.setReferenceFloors(originFloors);
			
		} else {
			item = null;
		}
		
		return item;
	}
	
	// 检查提交的评论是否非空且长度不超过800
	public boolean checkSubmitComment(String reply) {

		// Null and empty strings are rejected. A reply whose length, counted in UTF-16 chars,
		// equals COMMENT_CONTENT_MAX_LENGTH is still accepted.
		boolean replyLegal = false;

		if (!TextUtils.isEmpty(reply)) {

			int length = reply.length();

			if (length <= CommentConstant.COMMENT_CONTENT_MAX_LENGTH) {
				replyLegal = true;
			} else {
				replyLegal = false;
			}
		} else {
			replyLegal = false;
		}

		return replyLegal;
	}
	
	/**
	 * Changes the given list in place and returns it. Only the first hide button is removed, and
	 * null or empty lists come back unchanged.
	 */
	public static ArrayList<CommentFloor> removeHideButton(ArrayList<CommentFloor> referenceFloors) {
		if (referenceFloors != null && referenceFloors.size() > 0) {
			for (int i=0; i<referenceFloors.size(); i++) {
				CommentFloor commentFloor = referenceFloors.get(i);
				if (commentFloor.getType() == CommentConstant.COMMENT_FLOOR_TYPE_HIDE_BUTTON) {
					// Stopping right after the removal avoids skipping the element that shifts
					// into index i.
					referenceFloors.remove(i);
					break;
				}
			}
		}
		return referenceFloors;
	}
}

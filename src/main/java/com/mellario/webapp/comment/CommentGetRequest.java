/*
 * Fetches one page of comments for an item and reports it to a CommentUpdateListener. The
 * constructor reads the item id, load type and offset from the caller's WaJson so it can echo them
 * back, then adds the tag, session id, op type and page size. sendRequest posts the body. Every
 * error callback carries mLoadType. A success hands over the raw data string with the remembered
 * item id, load type and offset.
 */
package com.mellario.webapp.comment;

import android.text.TextUtils;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentGetRequest {
	private static final String COMMENTS_REQUEST_TAG = "SDFQ34RKL";

	private WaJson mJson;

	private CommentUpdateListener mListener;
	
	private int mItemId = CommentConstant.COMMENT_INTENT_DEFAULT;
	// CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_ALL, COMMENT_GET_COMMENT_OP_TYPE_NEW
	// or COMMENT_GET_COMMENT_OP_TYPE_MORE
	private int mLoadType = CommentConstant.COMMENT_GET_COMMENT_OP_TYPE_ALL;
	
	/**
	 * A long field set from the int -1, so an offset that was never supplied is reported as -1L.
	 */
	private long mCurrentOffset = CommentConstant.COMMENT_INTENT_DEFAULT;

	public CommentGetRequest(WaJson json, CommentUpdateListener l) {
		mJson = json;
		mListener = l;
		try {
			// All three reads share one try. If itemid is missing or not an Integer, loadtype and
			// offset are skipped too and keep their defaults. offset must be stored as a Long for
			// its cast to succeed.
			mItemId = (Integer) json.get(CommentConstant.COMMENT_GET_COMMENT_REQUEST_ITEM_ID);
			mLoadType = (Integer) json.get(CommentConstant.COMMENT_GET_COMMENT_REQUEST_LOAD_TYPE);
			mCurrentOffset = (Long) json.get(CommentConstant.COMMENT_GET_COMMENT_REQUEST_OFFSET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mJson.put(CommentConstant.COMMENT_GET_COMMENT_REQUEST_TAG, COMMENTS_REQUEST_TAG);
		mJson.put(CommentConstant.COMMENT_GET_COMMENT_REQUEST_SESSION_ID, SessionIdManager.getSessionId());
		mJson.put(CommentConstant.COMMENT_GET_COMMENT_REQUEST_OP_TYPE, CommentConstant.COMMENT_OP_TYPE_GET_COMMENT);
		// num is set to COMMENT_GET_REQUEST_DEFAULT_PAGE_SIZE, which is 10, on every request built
		// here.
		mJson.put(CommentConstant.COMMENT_GET_COMMENT_REQUEST_NUM, CommentConstant.COMMENT_GET_REQUEST_DEFAULT_PAGE_SIZE);
	}

	public void sendRequest() {
		WaHttpPost request = WaHttpPost.newWaHttpPost("https://comment.example/comment", mJson);
		WaHttpResult httpResult = null;
		try {
			httpResult = request.invoke();
		} catch (Exception e) {
			// httpResult stays null, so no second callback follows.
			mListener.onCommentGetError(mLoadType, CommentConstant.REQUEST_ERROR_CODE_600);
		}

		if (null != httpResult) {
			try {
				receiveResponse(httpResult.getContent());
			} catch (Exception e) {
				mListener.onCommentGetError(mLoadType, CommentConstant.RESULT_ERROR_CODE_505);
			}
		}
	}

	private void receiveResponse(String result) {
		if (TextUtils.isEmpty(result)) {
			mListener.onCommentGetError(mLoadType, CommentConstant.RESULT_ERROR_CODE_501);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (!COMMENTS_REQUEST_TAG.equals(jsonObject
						.getString(CommentConstant.COMMENT_GET_COMMENT_RESPONSE_TAG))) {
					mListener.onCommentGetError(mLoadType, CommentConstant.RESULT_ERROR_CODE_502);
				} else {
					boolean isSessionOK = jsonObject.getBoolean(CommentConstant.COMMENT_GET_COMMENT_RESPONSE_SESSION_OK);
					if (!isSessionOK) {
						// A rejected session clears the stored id, but the response is still read,
						// so a success can still reach onCommentGetFinish.
						SessionIdManager.resetSessionId();
					}
					int resultCode = jsonObject.getInt(CommentConstant.COMMENT_GET_COMMENT_RESPONSE_CODE);
					if (resultCode == CommentConstant.COMMENT_GET_COMMENT_RESPONSE_CODE_SUCCESS) {
						String data = jsonObject.getString(CommentConstant.COMMENT_GET_COMMENT_RESPONSE_DATA);
						if (!TextUtils.isEmpty(data)) {
							// The reported offset is the one taken from the request, not one from
							// the response.
							mListener.onCommentGetFinish(data, mItemId, mLoadType, mCurrentOffset);
						} else {
							mListener.onCommentGetError(mLoadType, CommentConstant.RESULT_ERROR_CODE_503);
						}
					} else if (resultCode == CommentConstant.COMMENT_GET_COMMENT_RESPONSE_CODE_FAILED) {
						mListener.onCommentGetError(mLoadType, CommentConstant.COMMENT_GET_COMMENT_RESPONSE_CODE_FAILED);
					} else {
						mListener.onCommentGetError(mLoadType, resultCode);
					}
				}
			} catch (JSONException e) {
				mListener.onCommentGetError(mLoadType, CommentConstant.RESULT_ERROR_CODE_504);
			}
		}
	}
}

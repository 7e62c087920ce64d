/*
 * Submits a comment. The constructor completes the caller's WaJson with the tag, op type and
 * session id. sendRequest posts it and, in the same call, reports to the CommentUpdateListener. A
 * success calls onCommentAddFinish with the item id and the count from the response, and every
 * other outcome calls onCommentAddError with a code.
 */
package com.mellario.webapp.comment;

import android.text.TextUtils;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAddCommentRequest {
	/**
	 * The response must echo this value under tag; any other value is reported as 502.
	 */
	private static final String COMMENTS_REQUEST_TAG = "SDFQ34RKL";

	private WaJson mJson;

	private CommentUpdateListener mListener;
	
	private int mItemId = CommentConstant.COMMENT_INTENT_DEFAULT;

	public CommentAddCommentRequest(WaJson json, CommentUpdateListener l) {
		mJson = json;
		mListener = l;
		try {
			// The caller must store itemid as an Integer. If the lookup or cast fails, mItemId
			// stays -1, and -1 is what a success reports.
			mItemId = (Integer) json.get(CommentConstant.COMMENT_ADD_COMMENT_REQUEST_ITEM_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mJson.put(CommentConstant.COMMENT_ADD_COMMENT_REQUEST_TAG, COMMENTS_REQUEST_TAG);
		mJson.put(CommentConstant.COMMENT_ADD_COMMENT_REQUEST_OP_TYPE,
				CommentConstant.COMMENT_OP_TYPE_ADD_COMMENT);
		// The session id is taken at construction, so a reset before sendRequest leaves the old id
		// in the body.
		mJson.put(CommentConstant.COMMENT_ADD_COMMENT_REQUEST_SESSION_ID, SessionIdManager.getSessionId());
	}

	public void sendRequest() {
		WaHttpPost request = WaHttpPost.newWaHttpPost("https://comment.example/comment", mJson);
		WaHttpResult httpResult = null;
		try {
			httpResult = request.invoke();
		} catch (Exception e) {
			// httpResult stays null, so the block below is skipped and 600 is the only report.
			mListener.onCommentAddError(CommentConstant.REQUEST_ERROR_CODE_600);
		}

		if (null != httpResult) {
			try {
				receiveResponse(httpResult.getContent());
			} catch (Exception e) {
				// Catches failures other than JSONException, including one thrown by a listener
				// callback, which then also receives 505.
				mListener.onCommentAddError(CommentConstant.RESULT_ERROR_CODE_505);
			}
		}
	}

	private void receiveResponse(String result) {
		if (TextUtils.isEmpty(result)) {
			mListener.onCommentAddError(CommentConstant.RESULT_ERROR_CODE_501);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (!COMMENTS_REQUEST_TAG.equals(jsonObject
						.getString(CommentConstant.COMMENT_ADD_COMMENT_RESPONSE_TAG))) {
					mListener.onCommentAddError(CommentConstant.RESULT_ERROR_CODE_502);
				} else {
					boolean isSessionOK = jsonObject.getBoolean(CommentConstant.COMMENT_ADD_COMMENT_RESPONSE_SESSION_OK);
					if (!isSessionOK) {
						// A rejected session only clears the stored id; the result code is still
						// checked and reported.
						SessionIdManager.resetSessionId();
					}
					int resultCode = jsonObject.getInt(CommentConstant.COMMENT_ADD_COMMENT_RESPONSE_CODE);
					if (resultCode == CommentConstant.COMMENT_ADD_COMMENT_RESPONSE_CODE_SUCCESS) {
						int count = jsonObject.getInt(CommentConstant.COMMENT_ADD_COMMENT_RESPONSE_COUNT);
						// A success code with a count of 0 or less is reported as 503.
						if (count > 0) {
							mListener.onCommentAddFinish(mItemId, count);
						} else {
							mListener.onCommentAddError(CommentConstant.RESULT_ERROR_CODE_503);
						}
					} else if (resultCode == CommentConstant.COMMENT_ADD_COMMENT_RESPONSE_CODE_FAILED) {
						mListener.onCommentAddError(CommentConstant.COMMENT_ADD_COMMENT_RESPONSE_CODE_FAILED);
					} else {
						mListener.onCommentAddError(resultCode);
					}
				}
			} catch (JSONException e) {
				mListener.onCommentAddError(CommentConstant.RESULT_ERROR_CODE_504);
			}
		}
	}
}

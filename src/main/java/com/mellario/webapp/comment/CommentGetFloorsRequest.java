/*
 * Requests the floors of one comment block and reports them to a CommentUpdateListener. It can be
 * built from a caller's WaJson that already holds bid, or from a CommentItem, in which case it
 * fills bid and hf itself. Both constructors add the tag, op type and session id. sendRequest
 * posts the body and routes each outcome to onCommentFloorFinish with the raw data string, or to
 * onCommentFloorError with a code, passing mItem in both cases.
 */
package com.mellario.webapp.comment;

import android.text.TextUtils;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentGetFloorsRequest {
	private static final String COMMENTS_REQUEST_TAG = "SDFQ34RKL";

	private WaJson mJson;

	private CommentUpdateListener mListener;

	/**
	 * -1 remains only when the WaJson lookup or Long cast fails.
	 */
	private long mCommentBlockId = -1;
	
	/**
	 * Null when the request is built from WaJson, so both callbacks then receive null. The
	 * CommentItem constructor sets it, and the same item is then handed back with every callback.
	 */
	private CommentItem mItem;

	public CommentGetFloorsRequest(WaJson json, CommentUpdateListener l) {
		mJson = json;
		mListener = l;
		try {
			// bid must be stored as a Long. An Integer fails this cast, which is caught and
			// printed, and the body is still sent.
			mCommentBlockId = (Long) json.get(CommentConstant.COMMENT_GET_FLOORS_REQUEST_BLOCK_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_TAG, COMMENTS_REQUEST_TAG);
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_OP_TYPE,
				CommentConstant.COMMENT_OP_TYPE_GET_FLOORS);
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_SESSION_ID, SessionIdManager.getSessionId());
	}

	/**
	 * data must not be null, because getBlockId is called on it at once.
	 */
	public CommentGetFloorsRequest(CommentItem data, CommentUpdateListener l) {
		mItem = data;
		mJson = new WaJson();
		mListener = l;
		mCommentBlockId = mItem.getBlockId();
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_BLOCK_ID, mCommentBlockId);
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_HF, mItem.getHideFloors());
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_TAG, COMMENTS_REQUEST_TAG);
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_OP_TYPE,
				CommentConstant.COMMENT_OP_TYPE_GET_FLOORS);
		mJson.put(CommentConstant.COMMENT_GET_FLOORS_REQUEST_SESSION_ID, SessionIdManager.getSessionId());
	}

	public void sendRequest() {
		WaHttpPost request = WaHttpPost.newWaHttpPost("https://comment.example/comment", mJson);
		WaHttpResult httpResult = null;
		try {
			httpResult = request.invoke();
		} catch (Exception e) {
			// httpResult stays null, so this is the only callback.
			mListener.onCommentFloorError(CommentConstant.REQUEST_ERROR_CODE_600, mItem);
		}

		if (null != httpResult) {
			try {
				receiveResponse(httpResult.getContent());
			} catch (Exception e) {
				e.printStackTrace();
				mListener.onCommentFloorError(CommentConstant.RESULT_ERROR_CODE_505, mItem);
			}
		}
	}

	private void receiveResponse(String result) {
		if (TextUtils.isEmpty(result)) {
			mListener.onCommentFloorError(CommentConstant.RESULT_ERROR_CODE_501, mItem);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (!COMMENTS_REQUEST_TAG.equals(jsonObject
						.getString(CommentConstant.COMMENT_GET_FLOORS_RESPONSE_TAG))) {
					mListener.onCommentFloorError(CommentConstant.RESULT_ERROR_CODE_502, mItem);
				} else {
					boolean isSessionOK = jsonObject.getBoolean(CommentConstant.COMMENT_GET_FLOORS_RESPONSE_SESSION_OK);
					if (!isSessionOK) {
						SessionIdManager.resetSessionId();
					}
					int resultCode = jsonObject.getInt(CommentConstant.COMMENT_GET_FLOORS_RESPONSE_CODE);
					if (resultCode == CommentConstant.COMMENT_GET_FLOORS_RESPONSE_CODE_SUCCESS) {
						// data is passed on as a raw string and is not parsed here. An empty value
						// becomes 503 instead of a finish.
						String data = jsonObject.getString(CommentConstant.COMMENT_GET_FLOORS_RESPONSE_DATA);
						if (!TextUtils.isEmpty(data)) {
							mListener.onCommentFloorFinish(data, mItem);
						} else {
							mListener.onCommentFloorError(CommentConstant.RESULT_ERROR_CODE_503, mItem);
						}
					} else if (resultCode == CommentConstant.COMMENT_GET_FLOORS_RESPONSE_CODE_FAILED) {
						mListener.onCommentFloorError(CommentConstant.COMMENT_GET_FLOORS_RESPONSE_CODE_FAILED, mItem);
					} else {
						mListener.onCommentFloorError(resultCode, mItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mListener.onCommentFloorError(CommentConstant.RESULT_ERROR_CODE_504, mItem);
			}
		}
	}
}

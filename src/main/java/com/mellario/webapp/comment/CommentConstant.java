/*
 * Shared keys and codes for the comment requests. It holds the JSON field names for the
 * get-comment, get-floors and add-comment exchanges, the values placed under optype, and the error
 * codes passed to CommentUpdateListener.
 */
package com.mellario.webapp.comment;

public class CommentConstant {
	
	/**
	 * Marks a value the caller did not supply. It is the starting item id in the add and get
	 * requests, and it is widened to -1L as the starting offset in CommentGetRequest.
	 */
	public static final int COMMENT_INTENT_DEFAULT = -1;
	
	public static final String COMMENT_INTENT_ITEM_ID = "commentItemId";
	
	public static final String COMMENT_INTENT_COMMENT_COUNT = "commentCount";
	
	public static final String COMMENT_INTENT_COLUMN_ID = "commentColumnId";
	
	public static final String COMMENT_INTENT_WIDGET_ID = "commentWidgetId";
	
	public static final int COMMENT_FLOOR_TYPE_DATA = 1;
	
	public static final int COMMENT_FLOOR_TYPE_HIDE_BUTTON = 2;
	
	public static final int SUBMIT_COMMENT_SUCCESS = 0x2001;
	
	public static final int SUBMIT_COMMENT_FAILED = 0x2002;
	
	public static final int GET_COMMENT_SUCCESS = 0x2003;
	
	public static final int GET_COMMENT_FAILED = 0x2004;
	
	public static final int GET_FLOORS_SUCCESS = 0x2005;
	
	public static final int GET_FLOORS_FAILED = 0x2006;
	
    /**
     * Each request class puts one of these under optype: getcomment from CommentGetRequest,
     * addcomment from CommentAddCommentRequest and getfloors from CommentGetFloorsRequest.
     */
    public static final String COMMENT_OP_TYPE_GET_COMMENT = "getcomment";
	
	public static final String COMMENT_OP_TYPE_ADD_COMMENT = "addcomment";
	
	public static final String COMMENT_OP_TYPE_GET_FLOORS = "getfloors";
	
	/**
	 * CommentGetRequest reads one of these from loadtype and passes it back with every success and
	 * error callback.
	 */
	public static final int COMMENT_GET_COMMENT_OP_TYPE_ALL = 0;
	
	public static final int COMMENT_GET_COMMENT_OP_TYPE_NEW = 1;
	
	public static final int COMMENT_GET_COMMENT_OP_TYPE_MORE = 2;
	
	public static final int COMMENT_CONTENT_MAX_LENGTH = 800;
	
	/**
	 * CommentGetRequest puts this value as num on every request.
	 */
	public static final int COMMENT_GET_REQUEST_DEFAULT_PAGE_SIZE = 10; 
	
	// get-floors request
	public final static String COMMENT_GET_FLOORS_REQUEST_TAG = "tag";

	/**
	 * The tag, sessionid and optype keys use the same strings in all three operations.
	 */
	public final static String COMMENT_GET_FLOORS_REQUEST_SESSION_ID = "sessionid";

	public final static String COMMENT_GET_FLOORS_REQUEST_OP_TYPE = "optype";

	/**
	 * The WaJson constructor of CommentGetFloorsRequest reads bid as a Long. Its CommentItem
	 * constructor fills bid from getBlockId.
	 */
	public final static String COMMENT_GET_FLOORS_REQUEST_BLOCK_ID = "bid";

	public final static String COMMENT_GET_FLOORS_REQUEST_HF = "hf";
	
	// get-floors response
	public final static String COMMENT_GET_FLOORS_RESPONSE_TAG = "tag";

	/**
	 * Every response's sessionidOk is read with getBoolean. When it is false, the stored session
	 * id is reset, but the response is still processed.
	 */
	public final static String COMMENT_GET_FLOORS_RESPONSE_SESSION_OK = "sessionidOk";

	public final static String COMMENT_GET_FLOORS_RESPONSE_CODE = "code";

	public final static String COMMENT_GET_FLOORS_RESPONSE_DATA = "data";
	
	public final static String COMMENT_GET_FLOORS_RESPONSE_DATA_BID = "bid";
	
	public final static String COMMENT_GET_FLOORS_RESPONSE_DATA_FLOORS = "f";
	
	/**
	 * Only 200 counts as success. 500 and any other code go to the error callback unchanged, and
	 * 500 is the same number as RESULT_ERROR_CODE_500.
	 */
	public final static int COMMENT_GET_FLOORS_RESPONSE_CODE_SUCCESS = 200;

	public final static int COMMENT_GET_FLOORS_RESPONSE_CODE_FAILED = 500;
	
	// get-comment request
	public final static String COMMENT_GET_COMMENT_REQUEST_TAG = "tag";

	public final static String COMMENT_GET_COMMENT_REQUEST_SESSION_ID = "sessionid";

	public final static String COMMENT_GET_COMMENT_REQUEST_OP_TYPE = "optype";

	public final static String COMMENT_GET_COMMENT_REQUEST_LOAD_TYPE = "loadtype";

	public final static String COMMENT_GET_COMMENT_REQUEST_ITEM_ID = "itemid";

	public final static String COMMENT_GET_COMMENT_REQUEST_OFFSET = "offset";
	
	public final static String COMMENT_GET_COMMENT_REQUEST_NUM = "num";

	// get-comment response
	public final static String COMMENT_GET_COMMENT_RESPONSE_TAG = "tag";

	public final static String COMMENT_GET_COMMENT_RESPONSE_SESSION_OK = "sessionidOk";

	public final static String COMMENT_GET_COMMENT_RESPONSE_CODE = "code";

	public final static String COMMENT_GET_COMMENT_RESPONSE_DATA = "data";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_DATA_ITEM_ID = "itemid";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_DATA_TYPE = "loadtype";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_DATA_COUNT = "count";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_DATA_OFFSET = "offset";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_DATA_POSTS = "posts";

	public final static String COMMENT_GET_COMMENT_RESPONSE_POSTS_BID = "bid";

	public final static String COMMENT_GET_COMMENT_RESPONSE_POSTS_HF = "hf";

	public final static String COMMENT_GET_COMMENT_RESPONSE_POSTS_LF = "lf";

	public final static String COMMENT_GET_COMMENT_RESPONSE_POSTS_RF = "rf";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_FLOOR_CONTENT = "c";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_FLOOR_LOCATION = "r";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_FLOOR_TIME = "t";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_FLOOR_NUM = "n";
	
	public final static String COMMENT_GET_COMMENT_RESPONSE_FLOOR_CID = "cid";

	public final static int COMMENT_GET_COMMENT_RESPONSE_CODE_SUCCESS = 200;

	public final static int COMMENT_GET_COMMENT_RESPONSE_CODE_FAILED = 500;
	
	//submit-comment request (add comment).
	public final static String COMMENT_ADD_COMMENT_REQUEST_TAG = "tag";
	
	public final static String COMMENT_ADD_COMMENT_REQUEST_SESSION_ID = "sessionid";
	
	public final static String COMMENT_ADD_COMMENT_REQUEST_OP_TYPE = "optype";
	
	public final static String COMMENT_ADD_COMMENT_REQUEST_BLOCK_ID = "bid";
	
	/**
	 * CommentAddCommentRequest casts this value to Integer, so it must be stored as one. Otherwise
	 * -1 is reported.
	 */
	public final static String COMMENT_ADD_COMMENT_REQUEST_ITEM_ID = "itemid";
	
	public final static String COMMENT_ADD_COMMENT_REQUEST_CONTENT = "c";
	
	//submit-comment response (add comment).
	public final static String COMMENT_ADD_COMMENT_RESPONSE_TAG = "tag";
	
	public final static String COMMENT_ADD_COMMENT_RESPONSE_SESSION_OK = "sessionidOk";
	
	public final static String COMMENT_ADD_COMMENT_RESPONSE_CODE = "code";
	
	public final static String COMMENT_ADD_COMMENT_RESPONSE_COUNT = "count";
	
	public final static int COMMENT_ADD_COMMENT_RESPONSE_CODE_SUCCESS = 200;
	
	public final static int COMMENT_ADD_COMMENT_RESPONSE_CODE_FAILED = 500;
	
	//parser code.
	public static final int RESULT_ERROR_CODE_500 = 500;
	
	/**
	 * Error codes as the request classes use them. 501 means an empty response body, and 502 means
	 * a tag mismatch. 503 means a success code with empty data or a count of 0 or less. 504 means
	 * a JSONException, including a missing key. 505 means any other exception while handling the
	 * response, and 600 means that invoke threw.
	 */
	public static final int RESULT_ERROR_CODE_501 = 501;
	
	public static final int RESULT_ERROR_CODE_502 = 502;
	
	public static final int RESULT_ERROR_CODE_503 = 503;
	
	public static final int RESULT_ERROR_CODE_504 = 504;
	
	public static final int RESULT_ERROR_CODE_505 = 505;
	
	//request code.
	public static final int REQUEST_ERROR_CODE_600 = 600;
	
	public static final int REQUEST_ERROR_CODE_601 = 601;
	
	public static final int REQUEST_ERROR_CODE_602 = 602;
}

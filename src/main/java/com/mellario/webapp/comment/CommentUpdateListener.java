/*
 * Callbacks through which comment requests report success or failure for loading comments, loading
 * an item's floors, and adding a comment.
 */
package com.mellario.webapp.comment;

public interface CommentUpdateListener {
	void onCommentGetFinish(String dataStr, int itemId, int loadType, long offset);
	void onCommentGetError(int loadType, int errorCode);
	
	void onCommentFloorFinish(String dataStr, CommentItem comment);
	void onCommentFloorError(int errorCode, CommentItem comment);
	
	void onCommentAddFinish(int itemId, int count);
	void onCommentAddError(int errorCode);
}

/*
 * Holds one page of comment posts with the item id, offset and load type it was requested for. The
 * four-argument constructor leaves count at 0, so count is set only through setCount. The
 * no-argument constructor also leaves posts null.
 */
package com.mellario.webapp.comment;

import java.util.ArrayList;

public class CommentGetResponse {

	private int itemId;
	
	private long offset;
	
	private int loadType;
	
    private ArrayList<CommentItem> posts;
    
    private int count;
    
    public CommentGetResponse() {
    	
    }
    
    public CommentGetResponse(int id, long offset, int type, ArrayList<CommentItem> data) {
    	this.itemId = id;
    	this.offset = offset;
    	this.loadType = type;
    	this.posts = data;
    }

	public int getItemId() {
		return itemId;
	}

	public long getOffset() {
		return offset;
	}

	public int getLoadType() {
		return loadType;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setLoadType(int loadType) {
		this.loadType = loadType;
	}

	public ArrayList<CommentItem> getPosts() {
		return posts;
	}

	public void setPosts(ArrayList<CommentItem> posts) {
		this.posts = posts;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
    
    
}

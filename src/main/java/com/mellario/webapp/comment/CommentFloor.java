/*
 * Plain bean for one comment floor, filled field by field through setters; there is no constructor
 * with values, so unset fields stay 0 or null.
 */
package com.mellario.webapp.comment;

/**
 * One floor {n, c, r, t, cid}. Type 1 is a data floor, type 2 the "show hidden floors" button.
 */
public class CommentFloor {

	private int type;
	private int number;
	private String content;
	private String location;
	private String time;
	/**
	 * Can be set but has no getter, so code outside this class cannot read it back.
	 */
	private long cid;

	public int getType() {
		return type;
	}

	/**
	 * Callers branch on this value; only 1 and 2 have the meanings in the class comment.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setCid(long cid) {
		this.cid = cid;
	}
}

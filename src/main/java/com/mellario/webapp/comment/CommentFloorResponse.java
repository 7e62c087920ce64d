/*
 * Pairs a block id with its CommentFloor list, which is stored and returned as the same list
 * object. The no-argument constructor leaves the list null and the id 0.
 */
package com.mellario.webapp.comment;

import java.util.ArrayList;

public class CommentFloorResponse {

	private long blockId; 
	
	private ArrayList<CommentFloor> floors;
	
	public CommentFloorResponse() {
		
	}
	
	public CommentFloorResponse(long id, ArrayList<CommentFloor> data) {
		this.blockId = id;
		this.floors = data;
	}

	public long getBlockId() {
		return blockId;
	}

	public ArrayList<CommentFloor> getFloors() {
		return floors;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	public void setFloors(ArrayList<CommentFloor> floors) {
		this.floors = floors;
	}
	
	
}

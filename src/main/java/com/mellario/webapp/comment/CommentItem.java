package com.mellario.webapp.comment;

import java.util.ArrayList;

/**
 * Holds one post: its local floor, the floors it references, and the numbers of the floors the
 * server left out.
 */
public class CommentItem {
	// item's own info
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_LOADING = 1;
	private long blockId;
	private long[] hideFloors;

	private CommentFloor localFloor; // the current local floor, maybe empty
	private ArrayList<CommentFloor> referenceFloors; // reference floors
	private int mStatus;

	public CommentItem() {
		
	}
	/**
	 * item's data
	 * @param blockId
	 * @param hideFloors
	 * @param localFloor
	 * @param referenceFloors
	 */
	public CommentItem(long blockId, long[] hideFloors, CommentFloor localFloor,
			ArrayList<CommentFloor> referenceFloors) {
		super();
		this.blockId = blockId;
		this.hideFloors = hideFloors;
		this.localFloor = localFloor;
		this.referenceFloors = referenceFloors;
	}
	public long getBlockId() {
		return blockId;
	}
	public long[] getHideFloors() {
		return hideFloors;
	}
	public CommentFloor getLocalFloor() {
		return localFloor;
	}
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}
	public void setHideFloors(long[] hideFloors) {
		this.hideFloors = hideFloors;
	}
	public void setLocalFloor(CommentFloor localFloor) {
		this.localFloor = localFloor;
	}
	public void setReferenceFloors(ArrayList<CommentFloor> referenceFloor) {
		this.referenceFloors = referenceFloor;
	}
	/**
	 * Inserts the placeholder just before the first floor that breaks the run 1, 2, 3... For
	 * floors 1, 2, 5 it goes at position 2, giving 1, 2, placeholder, 5.
	 */
	public void checkShouldAddHideButton() {
		int hiddenIndex = firstHiddenFloorIndex();
		if (hiddenIndex > 0) {
			CommentFloor hideFloor = new CommentFloor();
			hideFloor.setType(CommentConstant.COMMENT_FLOOR_TYPE_HIDE_BUTTON);
			referenceFloors.add(hiddenIndex - 1, hideFloor);
		}
	}
	/**
	 * the whole ReferenceFloor dataset.
	 * @return all datas which will be showed in the present list.
	 */
	public ArrayList<CommentFloor> getReferenceFloors() {
		return referenceFloors;
	}
	public void setStatus(int status) {
		mStatus = status;
	}
	public int getStatus() {
		return mStatus;
	}
	/**
	 * 
	 * @return whether item has hidden floors
	 */
	public boolean hasHiddenFloors() {
		boolean result = false;
		if (referenceFloors != null && referenceFloors.size() > 0) 
		{
			// When referenceFloors is non-empty, hideFloors is read here, so it must be set as
			// well.
			if (hideFloors.length > 0) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * 
	 * @return the first hidden floor index of the item, -1 is not exist.
	 */
	public int firstHiddenFloorIndex() {
		int result = -1;
		if (hasHiddenFloors()) {
			int floorNumbers[] = new int[referenceFloors.size()];
			for (int i=0;i<referenceFloors.size();i++) {
				floorNumbers[i] = referenceFloors.get(i).getNumber();
			}
			result = findFirstHiddenIndexFromArray(floorNumbers);
		}
		return result;
	}
	/**
	 * 
	 * @param floorNumbers 
	 * @return -1 if not exists
	 */
	private int findFirstHiddenIndexFromArray(int[] floorNumbers) {
		int result = -1;
		if (floorNumbers.length > 0) {
			// Starting at 0 makes the first expected number 1.
			int previousNum = 0;
			for(int i=0;i<floorNumbers.length;i++) {
				int currentNum = floorNumbers[i];
				int next = previousNum + 1;
				if (next != currentNum) {
					result = next;
					break;
				}
				previousNum = currentNum;
			}
		}
		return result;
	}
}

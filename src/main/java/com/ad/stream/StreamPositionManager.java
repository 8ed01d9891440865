/*
 * Keeps the position bookkeeping for a stream: the running ad place counter, the serving range,
 * the visible range, and per placement both the last position an ad was added at and whether a
 * first request is still due. getTargetIndex and isOverLastAddPosition combine the last added
 * position with a placement's serving frequency to space ads apart. resetPosition clears
 * everything except the serving range.
 */
package com.ad.stream;

import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

import java.util.HashMap;
import java.util.Map;

public class StreamPositionManager implements StreamHelper.IStreamPositionManager {

	private Map<String, Boolean> firstRequestFlags;
	private Map<String, Integer> lastAddedPositions;
	private int adPlace;
	private int minServingPosition;
	private int maxServingPosition;
	private int lastVisiblePosition;
	private int firstVisiblePosition;

	public StreamPositionManager() {
		this.firstRequestFlags = new HashMap<String, Boolean>();
		this.adPlace = 1;
		// With the minimum above the maximum, no position is in range until the serving-range
		// setters are called.
		this.minServingPosition = 999;
		this.maxServingPosition = -1;
		this.lastAddedPositions = new HashMap<String, Integer>();
		this.lastVisiblePosition = -1;
		this.firstVisiblePosition = -1;
	}

	@Override
	public int getAdPlace() {
		return this.adPlace;
	}

	@Override
	public int getLastAddedPosition(String placement) {
		if (placement == null || !this.lastAddedPositions.containsKey(placement)) {
			return -1;
		}
		return this.lastAddedPositions.get(placement);
	}

	@Override
	public int getStreamMaximumServingPosition() {
		return this.maxServingPosition;
	}

	@Override
	public int getStreamMinimumServingPosition() {
		return this.minServingPosition;
	}

	@Override
	public boolean isInStreamServingRange(int position) {
		// The zero-based position is made one-based before comparing: with a minimum of 2, index 0
		// (as 1) is rejected and index 1 (as 2) is accepted.
		position += 1;
		if (position < this.minServingPosition || position > this.maxServingPosition) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isOverLastAddPosition(String placement, int position, int placementServingFrequency) {
		int lastServing = getLastAddedPosition(placement);
		// A placement with no ad yet counts as -1, so any position of at least frequency minus one
		// qualifies.
		return position >= lastServing + placementServingFrequency;
	}

	@Override
	public void setFirstRequest(String placement, boolean isFirstRequest) {
		this.firstRequestFlags.put(placement, isFirstRequest);
	}

	@Override
	public void increaseAdPlace() {
		this.adPlace += 1;
	}

	@Override
	public void setLastAddedPosition(String placement, int position) {
		if (placement != null) {
			this.lastAddedPositions.put(placement, position);
		}
	}

	@Override
	public void setStreamMaximumServingPosition(int position) {
		this.maxServingPosition = position;
	}

	@Override
	public void setStreamMinimumServingPosition(int position) {
		this.minServingPosition = position;
	}

	/**
	 * A blocking request keeps its requested index. Otherwise the target is one past the last
	 * visible position, pushed to at least one past the last ad plus the frequency. For example,
	 * last visible 8, last ad 5 and frequency 4 give max(9, 10) = 10, which is then checked
	 * against the request's range. A non-blocking request with no known visible range yields -1.
	 */
	@Override
	public int getTargetIndex(RequestInfo requestInfo) {
		int targetIndex = -1;
		if (requestInfo == null || requestInfo.getRulePositionRanges() == null || requestInfo.getRulePositionSet() == null) {
			return targetIndex;
		}

		int curSlotLastPosition = getLastAddedPosition(requestInfo.getPlacement());
		if (requestInfo.isBlocking()) {
			targetIndex = requestInfo.getRequestPositionIndex();

		} else if (this.lastVisiblePosition != -1) {
			targetIndex = this.lastVisiblePosition + 1;

			int startPosition = curSlotLastPosition + 1 + requestInfo.getPlacementServingFrequency();
			if (curSlotLastPosition != -1) {
				targetIndex = Math.max(targetIndex, startPosition);
			}

			if (!requestInfo.isInRange(targetIndex)) {
				targetIndex = -1;
			}
		}
		return targetIndex;
	}

	@Override
	public void resetPosition() {
		this.adPlace = 1;
		this.firstVisiblePosition = -1;
		this.lastVisiblePosition = -1;
		this.lastAddedPositions.clear();
		this.firstRequestFlags.clear();
	}

	@Override
	public int getLastVisiblePosition() {
		return this.lastVisiblePosition;
	}

	@Override
	public boolean isFirstRequest(String placement) {
		// A placement never seen before counts as a first request.
		if (this.firstRequestFlags.containsKey(placement)) {
			return this.firstRequestFlags.get(placement).booleanValue();
		}
		return true;
	}

	@Override
	public void setLastVisiblePosition(int position) {
		this.lastVisiblePosition = position;
	}

	@Override
	public int getFirstVisiblePosition() {
		return this.firstVisiblePosition;
	}

	@Override
	public void setFirstVisiblePosition(int position) {
		this.firstVisiblePosition = position;
	}

	public String toString() {
		StringBuilder sbTitle = new StringBuilder();
		sbTitle.append("Place[").append(this.adPlace).append("]");
		sbTitle.append("FirstV[").append(this.firstVisiblePosition).append("]");
		sbTitle.append("LastV[").append(this.lastVisiblePosition).append("]");
		return sbTitle.toString();
	}
}

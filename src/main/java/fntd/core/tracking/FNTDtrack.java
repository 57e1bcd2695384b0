package fntd.core.tracking;

import java.util.ArrayList;

/**
 * A track: the trackspots of one channel and frame that carry the same track number.
 */
public class FNTDtrack {

	public final int trackNo;
	final ArrayList<FNTDtrackSpot> trackspots = new ArrayList<>();

	public FNTDtrack(int trackNo) {
		this.trackNo = trackNo;
	}

	public void addParticle(FNTDtrackSpot p) {
		trackspots.add(p);
	}

	/**
	 * Number of slices the track spans, from its first to its last slice.
	 */
	public int getNoSlices() {
		int first = Integer.MAX_VALUE;
		int last = Integer.MIN_VALUE;
		for (FNTDtrackSpot p : trackspots) {
			first = Math.min(first, p.sliceIdx);
			last = Math.max(last, p.sliceIdx);
		}
		return trackspots.isEmpty() ? 0 : last - first + 1;
	}

	public int getNoTrackspots() {
		return trackspots.size();
	}

	/**
	 * True if every trackspot of the track lies below the critical distance to another trackspot.
	 */
	public boolean allBelowCriticalDistance() {
		for (FNTDtrackSpot p : trackspots) {
			if (p.belowCriticalDistance != FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES)
				return false;
		}
		return true;
	}
}

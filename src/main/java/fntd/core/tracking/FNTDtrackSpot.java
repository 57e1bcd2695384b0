/*
 * Extends a detected MOSAIC particle with the bookkeeping needed to track across slices: channel,
 * frame, slice and spot indices, an assigned track number, a link cost, and previous and next
 * links given as slice index plus spot number. It also carries integer status codes for critical
 * distance, spot filtering and track filtering. Spots are built from a detected Particle or from
 * explicit values, and toDefault clears the tracking results while keeping position and moments.
 * The distance and link-length helpers work in x and y only, and isInValidTrack combines the track
 * number with the track-filter code.
 */
package fntd.core.tracking;

import java.io.Serializable;

import mosaic.core.detection.Particle;

public class FNTDtrackSpot extends Particle implements Serializable {
	
	/**
	 * Zero after construction from a Particle; set through setIndex or the full constructor.
	 */
	public int trackSpotId = 0;
	public int trackNo = 0;
	public int channelIdx = 0;
	public int sliceIdx = 0;
	public int frameIdx = 0;
	
	/**
	 * A second link vector: linkModuleH measures its x/y length, and toDefault zeroes it together
	 * with lx, ly and lz.
	 */
	public float lxh = 0, lyh = 0, lzh = 0;
	
	/**
	 * Starts at Float.MAX_VALUE, the value toDefault restores, so any finite cost compares lower.
	 */
	public float cost = Float.MAX_VALUE;
	/**
	 * In these four fields, -1 means no linked spot; toDefault restores it.
	 */
	public int prevTrackSpotSliceIdx = -1;
	public int prevTrackSpotNo = -1;
	public int nextTrackSpotSliceIdx = -1;
	public int nextTrackSpotNo = -1;
	
	/**
	 * Indexing a label array at code + 1 matches the codes -1, 0 and 1 to its three labels.
	 */
	public int belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
	public static final int BELOW_CRITICAL_DISTANCE_NOT_SET = -1;	
	public static final int BELOW_CRITICAL_DISTANCE_NO = 0;
	public static final int BELOW_CRITICAL_DISTANCE_YES = 1;
	public static final String[] BELOW_CRITICAL_DISTANCE_LABEL = {"Not set yet", "No", "Yes"};
	
	/**
	 * The filter codes 1 and 4 are distinct bits. The label array has three entries (not set, no,
	 * yes), and the m0 and m2 reasons are labelled in a separate array.
	 */
	public int filteredTrackspot = FILTERED_TRACKSPOT_NOT_SET;
	public static final int FILTERED_TRACKSPOT_NOT_SET = -1;	
	public static final int FILTERED_TRACKSPOT_NO = 0;
	public static final int FILTERED_TRACKSPOT_YES_M0 = 1;
	public static final int FILTERED_TRACKSPOT_YES_M2 = 4;
	public static final String[] FILTERED_TRACKSPOT_LABEL = {"Not set yet", "No", "Yes"};
	public static final String[] FILTERED_TRACKSPOT_REASON_LABEL = {"m0", "m2"};
	
	/**
	 * Codes -2 to 0 are states, and 1, 2 and 4 are distinct reason bits. The four labels cover not
	 * set, not applicable, no and yes, and the three reasons are labelled separately.
	 */
	public int filteredTrack = FILTERED_TRACK_NOT_SET;
	public static final int FILTERED_TRACK_NOT_SET = -2;
	public static final int FILTERED_TRACK_NOT_APPLICABLE = -1;
	public static final int FILTERED_TRACK_NO = 0;
	public static final int FILTERED_TRACK_YES_MAX_TRACKSPOTS = 1;	
	public static final int FILTERED_TRACK_YES_MAX_SLICES = 2;
	public static final int FILTERED_TRACK_YES_ALL_BELOW_CRIT = 4;
	public static final String[] FILTERED_TRACK_LABEL = {"Not set yet", "Not applicable", "No", "Yes"};
	public static final String[] FILTERED_TRACK_REASON_LABEL = {"trackspots", "slices", "all < crit dist"};

	/**
	 * Track number 0 means unassigned, so isInValidTrack only accepts other track numbers.
	 */
	public static final int NO_TRACK_ASSIGNED = 0;
	public static final String[] TRACK_NO_LABEL = {"No track assinged"};
	
	/**
	 * Takes position, link vector, moments and score from p and leaves all indices at 0 with the
	 * status codes unset. It then copies p's frame through setFrame, since the other constructor
	 * does not set it.
	 */
	public FNTDtrackSpot(Particle p) {
		this(0, 0, 0, 0, NO_TRACK_ASSIGNED, BELOW_CRITICAL_DISTANCE_NOT_SET, FILTERED_TRACKSPOT_NOT_SET, FILTERED_TRACK_NOT_SET, p.iX, p.iY, p.lx, p.ly, p.m0, p.m1, p.m2, p.m3, p.m4, p.nonParticleDiscriminationScore);
		this.setFrame(p.getFrame());
	}
	
	/**
	 * Each double is narrowed to float when stored, so any precision beyond float is lost. The
	 * cost and the link fields keep their initial values.
	 */
	public FNTDtrackSpot(int channelIdx, int frameIdx, int sliceIdx, int trackSpotNo, int trackNo, int belowCriticalDistance, int filteredTrackspot, int filteredTrack, double x, double y, double lx, double ly, double m0, double m1, double m2, double m3, double m4, double nonParticleDiscriminationScore) {
		
		this.channelIdx = channelIdx; 
		this.frameIdx = frameIdx;
		this.sliceIdx = sliceIdx;
		this.trackSpotId = trackSpotNo;
		this.trackNo = trackNo;
		this.belowCriticalDistance = belowCriticalDistance;
		this.filteredTrackspot = filteredTrackspot;
		this.filteredTrack = filteredTrack;
		this.iX = (float) x;
		this.iY = (float) y;
		this.lx = (float) lx;
		this.ly = (float) ly;
		this.m0 = (float) m0;
		this.m1 = (float) m1;
		this.m2 = (float) m2;
		this.m3 = (float) m3;
		this.m4 = (float) m4;
		this.nonParticleDiscriminationScore = (float) nonParticleDiscriminationScore;
	}
	
	/**
	 * Only the index fields change; frameIdx is separate from the frame set through setFrame.
	 */
	public void setIndex(int channelIdx, int frameIdx, int sliceIdx, int trackspotIdx) {
		
		this.channelIdx = channelIdx;
		this.frameIdx = frameIdx;
		this.sliceIdx = sliceIdx;
		this.trackSpotId = trackspotIdx;
		
	}
	
	/**
	 * Clears the tracking results but keeps position, moments, indices and filteredTrackspot.
	 * filteredTrack ends at FILTERED_TRACK_NOT_APPLICABLE, since the second assignment overwrites
	 * the first.
	 */
	public void toDefault() {
		this.trackNo = NO_TRACK_ASSIGNED;
		this.belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
		this.filteredTrack = FILTERED_TRACK_NOT_SET; 
		this.filteredTrack = FILTERED_TRACK_NOT_APPLICABLE;
		this.cost = Float.MAX_VALUE;
		this.prevTrackSpotNo = -1;
		this.prevTrackSpotSliceIdx = -1;
		this.nextTrackSpotNo = -1;
		this.nextTrackSpotSliceIdx = -1;
		this.lxh = 0;
		this.lyh = 0;
		this.lzh = 0;
		this.lx = 0;
		this.ly = 0;
		this.lz = 0;
	}
	
	/* returns the distance between the current trackSpot and p
	 * NOT COMPARING THE INTENSITY VALUE
	 */
	public float distance(FNTDtrackSpot p) {
		// Euclidean distance in x and y only, with iZ ignored; e.g. spots at (0,0) and (3,4) are 5
		// apart.
		return (float) (Math.sqrt(distanceSq(p)));
	}
	
	public float distanceSq(FNTDtrackSpot p) {
		// Squared x/y distance, e.g. 25 for (0,0) and (3,4), computed in double and narrowed to
		// float.
		return (float) (Math.pow(p.iX - iX, 2) + Math.pow(p.iY - iY, 2));
	}
	
	/* returns the length of the link vector (lx, ly)
	 */
	public float linkModule() {
		return (float) Math.sqrt(linkModuleSq());
	}
	
	/**
	 * Squared length of (lx, ly), with lz taking no part; e.g. lx 3 and ly 4 give 25, and
	 * linkModule gives 5.
	 */
	public float linkModuleSq() {
		return (this.lx*this.lx + this.ly*this.ly);
	}
	
	/**
	 * Same as linkModule, but for the (lxh, lyh) vector.
	 */
	public float linkModuleH() {
		return (float) Math.sqrt(linkModuleHSq());
	}
	
	public float linkModuleHSq() {
		return (this.lxh*this.lxh + this.lyh*this.lyh);
	}
	
	/**
	 * Two spots match only when x, y, z and all five moments are exactly equal as floats. Indices,
	 * track number, links and score are not compared.
	 */
	@Override
	public boolean match(Particle aParticle) {
		if (this.iX != aParticle.iX || this.iY != aParticle.iY || this.iZ != aParticle.iZ || this.m0 != aParticle.m0 || this.m1 != aParticle.m1 || this.m2 != aParticle.m2 || this.m3 != aParticle.m3 || this.m4 != aParticle.m4)
			return false;
		else
			return true;
	}
	
	/**
	 * True only for a spot whose track number is not NO_TRACK_ASSIGNED and whose track-filter code
	 * is FILTERED_TRACK_NO. For example, track 5 with code -1 or 1 gives false.
	 */
	public boolean isInValidTrack() {
		if (this.filteredTrack == FNTDtrackSpot.FILTERED_TRACK_NO && this.trackNo != FNTDtrackSpot.NO_TRACK_ASSIGNED)
			return true;
		else
			return false;
	}
	
}

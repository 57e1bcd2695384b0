/*
 * Holds detected track spots in a channel × frame × slice grid of lists and derives per-spot flags
 * and measurements from them. The constructors fill the grid from particle detections, from
 * tabulated results, or by copying only the spots that passed the intensity thresholds. Detection
 * input also gets threshold and critical-distance flags for each slice. toTracks groups the spots
 * of one channel and frame that carry a positive track number across all slices, and
 * findFilteredTracks uses those groups to flag short or crowded tracks. getProperties runs one
 * PropertiesUnit per slice on a thread pool, each measuring its spots in its own copy of the image
 * plane, then joins the per-slice matrices column by column into one table whose rows are
 * addressed by the column constants.
 */
package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.Fitting.Gauss1D.Gauss1Dfit;
import Commons.Fitting.Gauss2D.TwoDGaussian;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

// [ channelNo ][ frameNo ][ sliceNo ][ trackNo ][ trackspotNo ][ belowCriticalDistance ][ filteredTrackspots ][ filteredTracks ][ validTrack ][ x ][ y ][ area ]
public final class FNTDtrackSpots implements Serializable {
    /**
     * Spot lists indexed [channel][frame][slice], all 0-based. Every constructor that fills it
     * builds a rectangular grid with a non-null list in each cell. It stays null after the
     * no-argument constructor, and every accessor checks for that first.
     */
    public ArrayList<FNTDtrackSpot>[][][] trackspots;

    /**
     * Each constant is a row index into the property matrix built by PropertiesUnit and
     * getProperties, and the position of the matching name in COLUMN_NAMES. NCOLS_TOTAL (38) is
     * the number of rows each matrix gets.
     */
    public static final int CHANNEL_NO = 0,
            FRAME_NO = 1,
            SLICE_NO = 2,
            TRACK_NO = 3,
            TRACKSPOT_NO = 4,
            BELOW_DIST = 5,
            FILTERED_TRACKSPOT = 6,
            FILTERED_TRACK = 7,
            VALID_TRACK = 8,
            X = 9,
            Y = 10,
            AREA = 11,
            M0 = 12,
            M2 = 13,
            NP = 14,
            N_PIXELS_X = 15,
            N_PIXELS_Y = 16,
            N_CHANNELS = 17,
            N_FRAMES = 18,
            N_SLICES = 19,
            FIRST_SLICE_NO = 20,
            NCOLS_GENERAL = 21,
            SUM = 21,
            MAX = 22,
            CENTER = 23,
            MIN = 24,
            X0 = 25,
            Y0 = 26,
            WX = 27,
            WY = 28,
            COVXY = 29,
            GAUSS_VOL = 30,
            GAUSS_X0 = 31,
            GAUSS_Y0 = 32,
            GAUSS_WX = 33,
            GAUSS_WY = 34,
            GAUSS_OFFSET = 35,
            GAUSS_AMP = 36,
            GAUSS_VOLOFF = 37,
            NCOLS_TOTAL = 38,
            NCOLS_IMAGE_RELATED = 17;
    /**
     * One name per property row, 38 in all, in the same order as the index constants above, so
     * COLUMN_NAMES[X] is the header of row X.
     */
    static final public String COLUMN_NAMES[] = {
            "channel.no",
            "frame.no",
            "slice.no",
            "track.no",
            "trackspot.no",
            "below.crit.dist",
            "trackspot.filtered",
            "track.filtered",
            "valid.track",
            "x.px",
            "y.px",
            "area",
            "m0",
            "m2",
            "np",
            "n.pixel.x",
            "n.pixel.y",
            "n.channels",
            "n.frames",
            "n.slices",
            "first.slice.no",
            "sum",
            "max",
            "center",
            "min",
            "x0",
            "y0",
            "wx",
            "wy",
            "covxy",
            "Gauss.vol",
            "Gauss.x0",
            "Gauss.y0",
            "Gauss.wx",
            "Gauss.wy",
            "Gauss.offset",
            "Gauss.amp",
            "Gauss.voloff",
    };

    /**
     * Written into all six Gaussian parameter rows of a spot whose fit throws a convergence or
     * iteration-limit exception, so failed fits can be told apart from the 0.0 written when no fit
     * was attempted.
     */
    public static final double GAUSS_FIT_FAILED = -1.0;

    /**
     * Two parallel lists: trackNos.get(i) is the track number of tracks.get(i), so indexOf on
     * trackNos finds a track's position in tracks.
     */
    private class TrackReturnValues {
        ArrayList<FNTDtrack> tracks = new ArrayList<>();
        ArrayList<Integer> trackNos = new ArrayList<>();
    }

    /**
     * Leaves the grid null, so the count methods return 0, toROIs(double) returns null and
     * getProperties returns null until the field is set.
     */
    public FNTDtrackSpots() {
        trackspots = null;
    }

    /**
     * Copies the grid shape of ft but keeps only spots whose filteredTrackspot equals
     * FILTERED_TRACKSPOT_NO, that is, spots that passed both the m0 and the m2 threshold. The same
     * spot objects are added, so a change made to a spot through one instance shows in the other.
     */
    public FNTDtrackSpots(final FNTDtrackSpots ft, boolean filter) {

        trackspots = new ArrayList[ft.getNChannels()][ft.getNFrames()][ft.getNSlices()];
        for (int channelIdx = 0; channelIdx < ft.getNChannels(); channelIdx++) {
            for (int frameIdx = 0; frameIdx < ft.getNFrames(); frameIdx++) {
                for (int sliceIdx = 0; sliceIdx < ft.getNSlices(); sliceIdx++) {
                    trackspots[channelIdx][frameIdx][sliceIdx] = new ArrayList<>();

                    for (int l = 0; l < ft.trackspots[channelIdx][frameIdx][sliceIdx].size(); l++) {

                        FNTDtrackSpot ts = ft.trackspots[channelIdx][frameIdx][sliceIdx].get(l);

                        if (ts.filteredTrackspot == FNTDtrackSpot.FILTERED_TRACKSPOT_NO) {
                            trackspots[channelIdx][frameIdx][sliceIdx].add(ts);

                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the grid from detection frames, taking channel, frame and slice counts from the first
     * entry of each level, so myFrames must be rectangular. Every cell is filled completely before
     * its flags are computed, because both flag passes look at all spots of the slice.
     */
    public FNTDtrackSpots(MyFrame[][][] myFrames, FNTDoptions options) {
        int nChannels = myFrames.length;
        int nFrames = myFrames[0].length;
        int nSlices = myFrames[0][0].length;

        trackspots = new ArrayList[nChannels][nFrames][nSlices];
        for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
            for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                    trackspots[channelIdx][frameIdx][sliceIdx] = new ArrayList<>();

                    // Spot numbers restart at 0 in each slice and follow the particle order of
                    // that slice.
                    int trackspotIdx = 0;
                    for (Particle p : myFrames[channelIdx][frameIdx][sliceIdx].getParticles()) {
                        trackspots[channelIdx][frameIdx][sliceIdx].add(new FNTDtrackSpot(p));
                        // The spot just added is the last one in the list, and it gets its grid
                        // position and spot number here.
                        int lastIdx = trackspots[channelIdx][frameIdx][sliceIdx].size() - 1;
                        trackspots[channelIdx][frameIdx][sliceIdx].get(lastIdx).setIndex(channelIdx,
                                frameIdx, sliceIdx, trackspotIdx++);
                    }

                    // Threshold flags only need the spot's own m0 and m2. The distance pass that
                    // follows compares every pair of spots in the slice.
                    findfilteredTrackspots(channelIdx, frameIdx, sliceIdx,
                            options.trackerOptions.m0Threshold, options.trackerOptions.m2Threshold);
                    findBelowCriticalDistance(channelIdx, frameIdx, sliceIdx,
                            options.processingOptions.criticalDistance);
                }
            }
        }
    }

    /**
     * Rebuilds spots from tabulated results, one column array per field for each channel, frame
     * and slice cell. All columns of a cell are expected to have as many entries as the trackspot
     * column, which drives the loop.
     */
    public FNTDtrackSpots(final TrackspotResults ts) {
        int nChannels = ts.getNChannels();
        int nFrames = ts.getNFrames();
        int nSlices = ts.getNSlices();

        trackspots = new ArrayList[nChannels][nFrames][nSlices];
        for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
            for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                    trackspots[channelIdx][frameIdx][sliceIdx] = new ArrayList<>();

                    int[] channelNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(CHANNEL_NO, channelIdx, frameIdx, sliceIdx));
                    int[] frameNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(FRAME_NO, channelIdx, frameIdx, sliceIdx));
                    int[] sliceNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(SLICE_NO, channelIdx, frameIdx, sliceIdx));
                    int[] trackSpotNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TRACKSPOT_NO, channelIdx, frameIdx, sliceIdx));
                    int[] trackNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TRACK_NO, channelIdx, frameIdx, sliceIdx));
                    int[] belowCriticalDistance = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(BELOW_DIST, channelIdx, frameIdx, sliceIdx));
                    int[] filteredTrackspot = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(FILTERED_TRACKSPOT, channelIdx, frameIdx, sliceIdx));
                    int[] filteredTrack = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(FILTERED_TRACK, channelIdx, frameIdx, sliceIdx));
                    double[] x = ts.getColumnForChannelFrameSlice(X, channelIdx, frameIdx, sliceIdx);
                    double[] y = ts.getColumnForChannelFrameSlice(Y, channelIdx, frameIdx, sliceIdx);
                    // Fields with no column in the table are set to 0.0 through this array, which
                    // is as long as the x column.
                    double[] zeros = new double[x.length];
                    double m0[] = ts.getColumnForChannelFrameSlice(M0, channelIdx, frameIdx, sliceIdx);
                    double m2[] = ts.getColumnForChannelFrameSlice(M2, channelIdx, frameIdx, sliceIdx);
                    double np[] = ts.getColumnForChannelFrameSlice(NP, channelIdx, frameIdx, sliceIdx);

                    // Channel, frame, slice and spot numbers are read as 1-based and made 0-based
                    // by subtracting 1, mirroring the +1 that PropertiesUnit.run adds when it
                    // writes them. Track numbers and flags pass through unchanged.
                    for (int l = 0; l < trackSpotNo.length; l++) {
                        trackspots[channelIdx][frameIdx][sliceIdx].add(
                                new FNTDtrackSpot(channelNo[l] - 1, frameNo[l] - 1, sliceNo[l] - 1,
                                        trackSpotNo[l] - 1, trackNo[l],
                                        belowCriticalDistance[l], filteredTrackspot[l], filteredTrack[l],
                                        x[l], y[l], zeros[l], zeros[l], m0[l], zeros[l], m2[l], zeros[l], zeros[l], np[l]));
                    }
                }
            }
        }
    }


    /**
     * Needs track numbers already set on the spots. A track is gathered over all slices of one
     * channel and frame, so the work is done per channel and frame rather than per slice.
     */
    public void findFilteredTracks(final FNTDoptions options) {
        for (int channelIdx = 0; channelIdx < getNChannels(); channelIdx++) {
            for (int frameIdx = 0; frameIdx < getNFrames(); frameIdx++) {
                findFilteredTracks(channelIdx, frameIdx, options.processingOptions.minNoTrackspots, options.processingOptions.minNoSlices);
            }
        }
    }

    /**
     * Marks each spot that has any other spot in the same slice closer than minDistance. Each
     * unordered pair is checked once (j < i), and both partners are flagged. Squared values are
     * compared, so no square root is needed. With minDistance 3 (squared 9), a pair whose
     * distanceSq is 8 marks both spots, while one at exactly 9 marks neither because the test is
     * strict. A slice with 0 or 1 spots marks every spot NO.
     */
    private void findBelowCriticalDistance(int channelIdx, int frameIdx, int sliceIdx, double minDistance) {
        if (arrayInitilized() && memberInitilized(channelIdx, frameIdx, sliceIdx) && withinBounds(channelIdx, frameIdx, sliceIdx)) {
            ArrayList<FNTDtrackSpot> p = trackspots[channelIdx][frameIdx][sliceIdx];
            boolean[] res = new boolean[p.size()];
            double minDistanceSq = minDistance * minDistance;
            for (int i = 1; i < p.size(); i++) {
                FNTDtrackSpot pp = p.get(i);
                for (int j = 0; j < i; j++) {
                    boolean below = (pp.distanceSq(p.get(j)) < minDistanceSq);
                    res[j] |= below;
                    res[i] |= below;
                }
            }
            for (int i = 0; i < p.size(); i++) {
                if (res[i])
                    trackspots[channelIdx][frameIdx][sliceIdx].get(i).belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
                else
                    trackspots[channelIdx][frameIdx][sliceIdx].get(i).belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO;
            }
        }
    }

    /**
     * Resets each spot's flag to NO and then ORs in one bit per failed threshold, so a spot below
     * both m0Threshold and m2Threshold carries both bits, and a spot exactly at a threshold is not
     * flagged for it.
     */
    private void findfilteredTrackspots(int channelIdx, int frameIdx, int sliceIdx, double m0Threshold, double m2Threshold) {
        if (arrayInitilized() && memberInitilized(channelIdx, frameIdx, sliceIdx) && withinBounds(channelIdx, frameIdx, sliceIdx)) {
            ArrayList<FNTDtrackSpot> p = trackspots[channelIdx][frameIdx][sliceIdx];
            // The spot objects are changed in place, so res is never used for the result here.
            boolean[] res = new boolean[p.size()];

            for (int i = 0; i < p.size(); i++) {
                p.get(i).filteredTrackspot = FNTDtrackSpot.FILTERED_TRACKSPOT_NO;
                if (p.get(i).m0 < m0Threshold)
                    trackspots[channelIdx][frameIdx][sliceIdx].get(i).filteredTrackspot |= FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M0;
                if (p.get(i).m2 < m2Threshold)
                    trackspots[channelIdx][frameIdx][sliceIdx].get(i).filteredTrackspot |= FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M2;
            }
        }
    }

    /**
     * Sets filteredTrack on every spot of the channel and frame. Spots in a track get NO plus one
     * bit for each rule the whole track breaks: fewer trackspots than minNoTrackspots, fewer
     * slices than minNoSlices, or every spot of the track below the critical distance. Spots with
     * track number 0 or less get NOT_APPLICABLE. All spots of one track therefore end up with the
     * same value.
     */
    private void findFilteredTracks(int channelIdx, int frameIdx, int minNoTrackspots, int minNoSlices) {

        ArrayList<FNTDtrack> tracks = getTracks(channelIdx, frameIdx);
        // tracks and trackNos come from two separate toTracks calls. Both scan the same spots in
        // the same order, so position i in one list matches position i in the other.
        ArrayList<Integer> trackNos = getTrackNos(channelIdx, frameIdx);

        for (int sliceIdx = 0; sliceIdx < getNSlices(); sliceIdx++) {
            ArrayList<FNTDtrackSpot> curTrackspots = getTrackSpots(channelIdx, frameIdx, sliceIdx);

            for (FNTDtrackSpot trackSpot : curTrackspots) {
                if (trackSpot.trackNo > 0) {
                    // Each positive track number seen here was also seen by toTracks over the same
                    // spots, so indexOf finds it in trackNos.
                    int trackIdx = trackNos.indexOf(trackSpot.trackNo);

                    int nSlices = tracks.get(trackIdx).getNoSlices();
                    int nTrackspots = tracks.get(trackIdx).getNoTrackspots();
                    boolean allBelowCrit = tracks.get(trackIdx).allBelowCriticalDistance();

                    // Despite the max prefix, these flags are true when the track has fewer slices
                    // or trackspots than the required minimum. For example, with minNoSlices 3 a
                    // track spanning 2 slices is flagged.
                    boolean maxSlices = nSlices < minNoSlices;
                    boolean maxTrackspots = nTrackspots < minNoTrackspots;

                    trackSpot.filteredTrack = FNTDtrackSpot.FILTERED_TRACK_NO;
                    if (maxTrackspots)
                        trackSpot.filteredTrack |= FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS;
                    if (maxSlices)
                        trackSpot.filteredTrack |= FNTDtrackSpot.FILTERED_TRACK_YES_MAX_SLICES;
                    if (allBelowCrit)
                        trackSpot.filteredTrack |= FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT;
                } else {
                    trackSpot.filteredTrack = FNTDtrackSpot.FILTERED_TRACK_NOT_APPLICABLE;
                }
            }
        }
    }

    private boolean arrayInitilized() {
        return (trackspots != null);
    }

    /**
     * Checks bounds first, so a null is only reported for an index that exists in the grid.
     */
    private boolean memberInitilized(int channelIdx, int frameIdx, int sliceIdx) {
        if (withinBounds(channelIdx, frameIdx, sliceIdx))
            return (trackspots[channelIdx][frameIdx][sliceIdx] != null);
        else
            return false;
    }

    /**
     * The sizes come from the first channel and frame. This holds because each constructor builds
     * a rectangular grid.
     */
    private boolean withinBounds(int channelIdx, int frameIdx, int sliceIdx) {
        int nSlices = getNSlices();
        int nFrames = getNFrames();
        int nChannels = getNChannels();

        return (sliceIdx >= 0 && sliceIdx < nSlices && frameIdx >= 0 && frameIdx < nFrames &&
                channelIdx >= 0 && channelIdx < nChannels);
    }


    /**
     * Sums the spot counts of all channels and frames. It returns 0 when the grid is null.
     */
    public int getNTrackSpots() {
        int totalNumberOfTrackSpots = 0;

        if (arrayInitilized()) {
            for (int channelIdx = 0; channelIdx < getNChannels(); channelIdx++) {
                for (int frameIdx = 0; frameIdx < getNFrames(); frameIdx++) {
                    totalNumberOfTrackSpots += getNTrackSpots(channelIdx, frameIdx);
                }
            }
        }
        return totalNumberOfTrackSpots;
    }


    /**
     * Sums over the slices of one channel and frame. Out-of-range indices give 0; slice 0 is used
     * only for the bounds check.
     */
    public int getNTrackSpots(int channelIdx, int frameIdx) {
        int numberOfTrackSpots = 0;

        if (arrayInitilized() && withinBounds(channelIdx, frameIdx, 0)) {
            for (int sliceIdx = 0; sliceIdx < getNSlices(); sliceIdx++) {
                numberOfTrackSpots += getNTrackSpots(channelIdx, frameIdx, sliceIdx);
            }
        }
        return numberOfTrackSpots;

    }

    /**
     * Out-of-range indices or a null grid give 0 rather than an exception.
     */
    public int getNTrackSpots(int channelIdx, int frameIdx, int sliceIdx) {
        int numberOfTrackSpots = 0;

        if (arrayInitilized() && withinBounds(channelIdx, frameIdx, sliceIdx)) {
            numberOfTrackSpots += trackspots[channelIdx][frameIdx][sliceIdx].size();
        }
        return numberOfTrackSpots;
    }


    /**
     * Read from channel 0 and frame 0, so the grid must have at least one channel and one frame
     * once it is set.
     */
    public int getNSlices() {
        if (arrayInitilized()) {
            return trackspots[0][0].length;
        } else {
            return 0;
        }
    }


    public int getNFrames() {
        if (arrayInitilized()) {
            return trackspots[0].length;
        } else {
            return 0;
        }
    }

    public int getNChannels() {
        if (arrayInitilized()) {
            return trackspots.length;
        } else {
            return 0;
        }

    }

    /**
     * Returns the live list held in the grid, not a copy, so callers that change it change this
     * instance. It returns null for a null grid or indices out of range.
     */
    private ArrayList<FNTDtrackSpot> getTrackSpots(int channelIdx, int frameIdx, int sliceIdx) {
        if (arrayInitilized() && withinBounds(channelIdx, frameIdx, sliceIdx)) {
            return trackspots[channelIdx][frameIdx][sliceIdx];
        } else {
            return null;
        }
    }


    /**
     * Groups the spots of one channel and frame by track number across all slices, in order of
     * first appearance by slice and then by list position. Spots with track number 0 or less
     * belong to no track. The result is built from scratch on every call.
     */
    private TrackReturnValues toTracks(int channelIdx, int frameIdx) {
        TrackReturnValues trv = new TrackReturnValues();

        for (int sliceIdx = 0; sliceIdx < getNSlices(); sliceIdx++) {
            for (FNTDtrackSpot p : trackspots[channelIdx][frameIdx][sliceIdx]) {

                if (p.trackNo > 0) {

                    // indexOf is a linear search, so grouping costs time proportional to the
                    // number of spots times the number of tracks.
                    if (!trv.trackNos.contains(p.trackNo)) {
                        trv.trackNos.add(p.trackNo);
                        trv.tracks.add(new FNTDtrack(p.trackNo));
                    }

                    trv.tracks.get(trv.trackNos.indexOf(p.trackNo)).addParticle(p);
                }
            }
        }
        return trv;
    }

    /**
     * Each call rebuilds the groups, so the returned list is new each time while the spot objects
     * inside it are shared with the grid.
     */
    public ArrayList<FNTDtrack> getTracks(int channelIdx, int frameIdx) {
        TrackReturnValues trv = toTracks(channelIdx, frameIdx);
        return trv.tracks;
    }

    /**
     * Total over all channels and frames. Tracks are counted per channel and frame, so equal track
     * numbers in different frames count separately.
     */
    public int getNTracks() {
        int totalNumberOfTracks = 0;
        if (arrayInitilized()) {
            for (int channelIdx = 0; channelIdx < getNChannels(); channelIdx++) {
                for (int frameIdx = 0; frameIdx < getNFrames(); frameIdx++) {
                    totalNumberOfTracks += getNTracks(channelIdx, frameIdx);
                }
            }
        }
        return totalNumberOfTracks;
    }

    public int getNTracks(int channelIdx, int frameIdx) {
        TrackReturnValues trv = toTracks(channelIdx, frameIdx);
        return trv.tracks.size();
    }

    public ArrayList<Integer> getTrackNos(int channelIdx, int frameIdx) {
        TrackReturnValues trv = toTracks(channelIdx, frameIdx);
        return trv.trackNos;
    }

    /**
     * Returns a grid of circle ROI lists shaped like the spot grid, or null when the grid is null.
     */
    public ArrayList[][][] toROIs(double radius) {
        if (!arrayInitilized()) {
            return null;
        }

        int nSlices = getNSlices();
        int nFrames = getNFrames();
        int nChannels = getNChannels();

        @SuppressWarnings("unchecked")
        ArrayList<Roi>[][][] rois = new ArrayList[nChannels][nFrames][nSlices];

        for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
            for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                    rois[channelIdx][frameIdx][sliceIdx] = toROIs(channelIdx, frameIdx, sliceIdx, radius);
                }
            }
        }
        return rois;
    }

    /**
     * Gives exactly one ROI per spot, in spot order, so ROI l belongs to spot l. A circle of
     * diameter 2 × radius is centred on the spot, for example radius 2 at (10, 7) gives bounds (8,
     * 5, 4, 4). A spot with either coordinate exactly 0 gets an empty oval at the origin instead,
     * which keeps the list aligned with the spots.
     */
    public ArrayList<Roi> toROIs(int channelIdx, int frameIdx, int sliceIdx, double radius) {
        ArrayList<Roi> rois = new ArrayList<>();

        if (arrayInitilized() && withinBounds(channelIdx, frameIdx, sliceIdx)) {
            ArrayList<FNTDtrackSpot> pp = getTrackSpots(channelIdx, frameIdx, sliceIdx);

            for (int n = 0; n < pp.size(); n++) {
                FNTDtrackSpot p = pp.get(n);
                double x = p.iX;
                double y = p.iY;

                if (x != 0 && y != 0) {
                    rois.add(new OvalRoi(x - radius, y - radius, 2 * radius, 2 * radius));
                } else {
                    rois.add(new OvalRoi(0, 0, 0, 0));
                }
            }
        }
        return rois;
    }

    /**
     * Computes the property matrix of one slice. It reads the spots through the enclosing instance
     * and measures them in its own image copy. setLatch must be called before run, since run
     * counts the latch down in its finally block.
     */
    public class PropertiesUnit implements Runnable {
        private final int channelIdx, frameIdx, sliceIdx;
        private final FNTDtrackSpots ft;
        private final FNTDoptions fo;
        private CountDownLatch latch;
        /**
         * Stays null when no image is given, and run then leaves every image-derived row at 0.
         */
        private ImageProcessor ip = null;
        private final boolean doGaussFits, gaussWithOffset;
        /**
         * Rows are properties (NCOLS_TOTAL of them) and columns are the spots of this slice in
         * list order. A slice with no spots gets zero columns.
         */
        double curProperties[][] = null;

        public double[][] getResultingProperties() {
            return curProperties;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public PropertiesUnit(int orgChannelIdx, int orgFrameIdx, int orgSliceIdx, ImageProcessor orgIp,
                              FNTDtrackSpots orgFt, FNTDoptions orgFo, boolean orgDoGaussFits, boolean orgGaussWithOffset) {
            this.channelIdx = orgChannelIdx;
            this.frameIdx = orgFrameIdx;
            this.sliceIdx = orgSliceIdx;
            // A duplicate gives the unit its own pixel copy. The later setPosition calls for other
            // slices then do not change the plane it measures, and its setRoi calls do not touch
            // the shared processor.
            if (orgIp != null)
                this.ip = orgIp.duplicate();
            this.ft = orgFt;
            this.fo = orgFo;
            this.doGaussFits = orgDoGaussFits;
            this.gaussWithOffset = orgGaussWithOffset;
            // Sized on the calling thread from the current spot count of this slice. The spot list
            // must not grow before run, or the column indices would run past the end.
            curProperties = new double[NCOLS_TOTAL][FNTDtrackSpots.this.getNTrackSpots(channelIdx, frameIdx, sliceIdx)];
        }

        @Override
        public void run() {
            try {
                // Despite its name, trackIdx is the spot's column. Both passes reset it to 0 and
                // step it once per spot, so the general and image rows of a spot share a column.
                int trackIdx = 0;
                ArrayList<FNTDtrackSpot> pp = FNTDtrackSpots.this.getTrackSpots(channelIdx, frameIdx, sliceIdx);
                for (int l = 0; l < pp.size(); l++) {
                    FNTDtrackSpot p = pp.get(l);

                    curProperties[CHANNEL_NO][trackIdx] = p.channelIdx + 1;
                    curProperties[FRAME_NO][trackIdx] = p.frameIdx + 1;
                    curProperties[SLICE_NO][trackIdx] = p.sliceIdx + 1;
                    curProperties[TRACK_NO][trackIdx] = p.trackNo;
                    curProperties[TRACKSPOT_NO][trackIdx] = p.trackSpotId + 1;
                    curProperties[BELOW_DIST][trackIdx] = p.belowCriticalDistance;
                    curProperties[FILTERED_TRACKSPOT][trackIdx] = p.filteredTrackspot;
                    curProperties[FILTERED_TRACK][trackIdx] = p.filteredTrack;
                    curProperties[VALID_TRACK][trackIdx] = p.isInValidTrack() ? 1 : 0;
                    curProperties[X][trackIdx] = p.iX;
                    curProperties[Y][trackIdx] = p.iY;
                    curProperties[M0][trackIdx] = p.m0;
                    curProperties[M2][trackIdx] = p.m2;
                    curProperties[NP][trackIdx] = p.nonParticleDiscriminationScore;
                    curProperties[N_CHANNELS][trackIdx] = FNTDtrackSpots.this.getNChannels();
                    curProperties[N_FRAMES][trackIdx] = FNTDtrackSpots.this.getNFrames();
                    curProperties[N_SLICES][trackIdx] = FNTDtrackSpots.this.getNSlices();
                    // Records whether the first image slice was dropped: 2 if so, otherwise 1.
                    curProperties[FIRST_SLICE_NO][trackIdx] = fo.processingOptions.removeFirstSlice ? 2 : 1;
                    trackIdx++;
                }

                if (ip != null) {
                    trackIdx = 0;
                    // ROIs come in spot order with empty placeholders, so ROI l and column
                    // trackIdx refer to the same spot.
                    ArrayList<Roi> rois = FNTDtrackSpots.this.toROIs(channelIdx, frameIdx, sliceIdx, fo.processingOptions.evaluationRadius);

                    int nFits = 0, nFitFails = 0;
                    if (!rois.isEmpty()) {
                        for (int l = 0; l < rois.size(); l++) {

                            Roi roi = rois.get(l);
                            // With the ROI set, getStatistics and the mask below cover only this
                            // circle.
                            ip.setRoi(roi);

                            curProperties[N_PIXELS_X][trackIdx] = ip.getWidth();
                            curProperties[N_PIXELS_Y][trackIdx] = ip.getHeight();

                            ImageStatistics imageStatistics = ip.getStatistics();

                            // The mean is stored first and turned into a sum by the later
                            // multiplication by area. For example, a mean of 20 over 13 pixels
                            // gives a SUM of 260.
                            curProperties[SUM][trackIdx] = imageStatistics.mean;
                            curProperties[MAX][trackIdx] = imageStatistics.max;
                            curProperties[MIN][trackIdx] = imageStatistics.min;

                            Rectangle r = roi.getBounds();
                            // The centre of the bounding box is rounded to the nearest pixel.
                            // Bounds (8, 5, 4, 4) give centre (10, 7), and CENTER holds that
                            // pixel's value.
                            int[] center = {(int) Math.round(r.getCenterX()), (int) Math.round(r.getCenterY())};
                            curProperties[CENTER][trackIdx] = ip.getPixelValue(center[0], center[1]);

                            curProperties[AREA][trackIdx] = imageStatistics.area;

                            curProperties[SUM][trackIdx] *= curProperties[AREA][trackIdx];

                            ImageProcessor mask = roi.getMask();
                            ArrayList<Double> xFitList = new ArrayList<Double>();
                            ArrayList<Double> yFitList = new ArrayList<Double>();
                            ArrayList<Double> valueFitList = new ArrayList<Double>();

                            double M00 = 0.0;
                            double M10 = 0.0;
                            double M01 = 0.0;
                            double m11 = 0.0;
                            double m20 = 0.0;
                            double m02 = 0.0;

                            // Collects the pixels where the mask is set and whose image coordinate
                            // lies inside the image, so a circle crossing the border uses only its
                            // inside part. The raw zeroth and first intensity moments are summed
                            // on the way.
                            for (int m = 0; m < r.height; m++) {
                                for (int n = 0; n < r.width; n++) {
                                    if (mask.getPixel(m, n) != 0
                                            && (m + r.x >= 0) && (m + r.x < ip.getWidth())
                                            && (n + r.y >= 0) && (n + r.y < ip.getHeight())) {
                                        xFitList.add((double) m + r.x);
                                        yFitList.add((double) n + r.y);
                                        valueFitList.add((double) ip.getPixelValue(m + r.x, n + r.y));

                                        int idx = valueFitList.size() - 1;

                                        M00 += valueFitList.get(idx);
                                        M10 += xFitList.get(idx) * valueFitList.get(idx);
                                        M01 += yFitList.get(idx) * valueFitList.get(idx);
                                    }
                                }
                            }
                            // Dividing by the total intensity gives the intensity-weighted
                            // centroid. Values 1 and 3 at x = 10 and 12 give (10 + 36) / 4 = 11.5.
                            // If the collected pixels sum to 0, these divisions and the ones for
                            // the widths give NaN or infinity.
                            M10 /= M00;
                            M01 /= M00;

                            curProperties[X0][trackIdx] = M10;
                            curProperties[Y0][trackIdx] = M01;

                            // Central second moments about the centroid, weighted by intensity.
                            // Dividing by M00 turns them into variances and a covariance. Values 1
                            // and 1 at x = 10 and 12 give m20 = (1 + 1) / 2 = 1, so WX = 1.
                            for (int m = 0; m < xFitList.size(); m++) {
                                m11 += (xFitList.get(m) - M10) * (yFitList.get(m) - M01) * valueFitList.get(m);
                                m20 += (xFitList.get(m) - M10) * (xFitList.get(m) - M10) * valueFitList.get(m);
                                m02 += (yFitList.get(m) - M01) * (yFitList.get(m) - M01) * valueFitList.get(m);
                            }
                            m20 /= M00;
                            m02 /= M00;
                            m11 /= M00;

                            curProperties[WX][trackIdx] = Math.sqrt(m20);
                            curProperties[WY][trackIdx] = Math.sqrt(m02);
                            curProperties[COVXY][trackIdx] = m11;


                            // At least six pixels are needed because the two-dimensional fit has
                            // six parameters. Fewer pixels, or fits switched off, give the zero
                            // block below.
                            if (xFitList.size() >= 6 && doGaussFits) {
                                boolean gauss1D = false;
                                if (gauss1D) {
                                    Gauss1Dfit gauss1Dfit = new Gauss1Dfit(xFitList, yFitList, curProperties[X0][trackIdx],
                                            curProperties[Y0][trackIdx],
                                            valueFitList, gaussWithOffset);
                                    double sigma_approx = Math.sqrt(curProperties[WX][trackIdx] * curProperties[WY][trackIdx]);
                                    double amp_approx = curProperties[MAX][trackIdx];

                                    gauss1Dfit.doFit(amp_approx, sigma_approx, 0.0);

                                    curProperties[GAUSS_VOL][trackIdx] = gauss1Dfit.vol;
                                    curProperties[GAUSS_X0][trackIdx] = gauss1Dfit.x0;
                                    curProperties[GAUSS_Y0][trackIdx] = gauss1Dfit.y0;
                                    curProperties[GAUSS_WX][trackIdx] = gauss1Dfit.sigmaX;
                                    curProperties[GAUSS_WY][trackIdx] = gauss1Dfit.sigmaY;
                                    curProperties[GAUSS_OFFSET][trackIdx] = gauss1Dfit.offset;
                                    curProperties[GAUSS_AMP][trackIdx] = gauss1Dfit.amp;
                                    curProperties[GAUSS_VOLOFF][trackIdx] = curProperties[GAUSS_OFFSET][trackIdx] *
                                            curProperties[AREA][trackIdx];
                                } else {
                                    // The fit takes primitive arrays, so the boxed lists are
                                    // unpacked in the same order.
                                    double[] x = new double[xFitList.size()];
                                    double[] y = new double[yFitList.size()];
                                    double[] value = new double[valueFitList.size()];

                                    for (int i = 0; i < x.length; i++) {
                                        x[i] = xFitList.get(i);
                                        y[i] = yFitList.get(i);
                                        value[i] = valueFitList.get(i);
                                    }
                                    int[] optimParam = {1000, 1000};
                                    // Start values: the peak from MAX, the centre from the moment
                                    // centroid, the widths from the moment widths, and an offset
                                    // of 0.
                                    double[] initParams = new double[6];
                                    initParams[0] = curProperties[MAX][trackIdx];
                                    initParams[1] = curProperties[X0][trackIdx];
                                    initParams[2] = curProperties[Y0][trackIdx];
                                    initParams[3] = curProperties[WX][trackIdx];
                                    initParams[4] = curProperties[WY][trackIdx];
                                    initParams[5] = 0.0;


                                    RealVector bestParam = null;
                                    TwoDGaussian tdg = new TwoDGaussian(x, y, value, initParams, optimParam, gaussWithOffset);
                                    // A fit is counted before it runs, so nFits includes the ones
                                    // that fail.
                                    nFits++;
                                    try {
                                        LeastSquaresOptimizer.Optimum opt = tdg.doFit();
                                        bestParam = opt.getPoint();
                                    } catch (MaxCountExceededException | ConvergenceException e) {
                                        nFitFails++;
                                        bestParam = new ArrayRealVector(6);
                                        bestParam.setEntry(0, GAUSS_FIT_FAILED);
                                        bestParam.setEntry(1, GAUSS_FIT_FAILED);
                                        bestParam.setEntry(2, GAUSS_FIT_FAILED);
                                        bestParam.setEntry(3, GAUSS_FIT_FAILED);
                                        bestParam.setEntry(4, GAUSS_FIT_FAILED);
                                        bestParam.setEntry(5, GAUSS_FIT_FAILED);
                                    }

                                    curProperties[GAUSS_VOL][trackIdx] = bestParam.getEntry(0);
                                    curProperties[GAUSS_X0][trackIdx] = bestParam.getEntry(1);
                                    curProperties[GAUSS_Y0][trackIdx] = bestParam.getEntry(2);
                                    // Widths are stored as magnitudes, so a negative fitted width
                                    // reads as positive. After a failure this makes both widths 1,
                                    // and GAUSS_AMP becomes −1 / (2π) ≈ −0.159.
                                    curProperties[GAUSS_WX][trackIdx] = Math.abs(bestParam.getEntry(3));
                                    curProperties[GAUSS_WY][trackIdx] = Math.abs(bestParam.getEntry(4));
                                    curProperties[GAUSS_OFFSET][trackIdx] = bestParam.getEntry(5);
                                    // Amplitude follows from the volume of a two-dimensional
                                    // Gaussian, amp = vol / (2π · wx · wy). A volume of 62.83 with
                                    // wx = wy = 1 gives about 10.
                                    curProperties[GAUSS_AMP][trackIdx] = curProperties[GAUSS_VOL][trackIdx] /
                                            (2.0 * Math.PI * curProperties[GAUSS_WX][trackIdx] * curProperties[GAUSS_WY][trackIdx]);
                                    // The offset spread over the whole ROI area is the background
                                    // volume. An offset of 2 over 13 pixels gives 26.
                                    curProperties[GAUSS_VOLOFF][trackIdx] = curProperties[GAUSS_OFFSET][trackIdx] *
                                            curProperties[AREA][trackIdx];
                                }
                            } else {
                                curProperties[GAUSS_VOL][trackIdx] = 0.0;
                                curProperties[GAUSS_X0][trackIdx] = 0.0;
                                curProperties[GAUSS_Y0][trackIdx] = 0.0;
                                curProperties[GAUSS_WX][trackIdx] = 0.0;
                                curProperties[GAUSS_WY][trackIdx] = 0.0;
                                curProperties[GAUSS_OFFSET][trackIdx] = 0.0;
                                curProperties[GAUSS_AMP][trackIdx] = 0.0;
                                curProperties[GAUSS_VOLOFF][trackIdx] = 0.0;
                            }
                            trackIdx++;
                        }

                        // One warning per slice, and only when at least one fit in it failed.
                        if (nFits > 0 && nFitFails > 0) {
                            FNTDoutput.warning("Warning: " + nFitFails + " out of " + nFits + " Gaussian fit failed for frame.");
                        }
                    }
                }

                FNTDoutput.message("Properties done for " + "(C " + (channelIdx + 1) + " | F " + (frameIdx + 1) + " | S " + (sliceIdx + 1) + ").", 2);
            } finally {
                latch.countDown(); // also when a computation fails, so that the waiting caller goes on
            }
        }
    }
    /*
    get x0, y0, covxy, wx, wy welche als properties ausgeben
    */

    public double[][] getProperties(FNTDoptions options, ImagePlus img, boolean doGaussFits, boolean gaussWithOffset) throws InterruptedException {
        // Builds the full property table: rows are the NCOLS_TOTAL properties and columns are all
        // spots, ordered by channel, then frame, then slice, then spot. A null img leaves the
        // image rows at 0. It returns null for a null grid.
        double[][] properties = null;

        if (!arrayInitilized()) {
            return properties;
        }

        final int nFrames = getNFrames();
        final int nChannels = getNChannels();
        final int nSlices = getNSlices();

        // One unit per cell of the grid. For example, 2 channels × 3 frames × 4 slices give 24
        // units and a latch count of 24.
        final int totalSlices = nFrames * nChannels * nSlices;
        double[][][] allResultingProperties = new double[nFrames * nChannels * nSlices][][];
        boolean parallel = true;

        if (parallel) {
            // keep one core free, but always use at least one worker thread
            ExecutorService exec = Executors.newFixedThreadPool(
                    Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

            CountDownLatch latch = new CountDownLatch(totalSlices);
            final PropertiesUnit[] runnables = new PropertiesUnit[totalSlices];

            // Units are built on the calling thread and one at a time, because setPosition and
            // getProcessor change the shared image. Each unit takes its pixel copy at
            // construction, before the next position is set.
            int rIndex = 0;
            for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                        ImageProcessor ip = null;
                        if (img != null) {
                            img.setPosition(channelIdx + 1, sliceIdx + 1 + img.getNSlices() - nSlices, frameIdx + 1); // the original image may still hold the removed first slice
                            ip = img.getProcessor();
                        }
                        runnables[rIndex++] = new PropertiesUnit(channelIdx, frameIdx, sliceIdx, ip, this, options, doGaussFits, gaussWithOffset);
                    }
                }
            }

            FNTDoutput fp = new FNTDoutput();

            // The progress thread is handed the same latch, so it can follow how many units have
            // finished.
            fp.startProgressThread(latch, totalSlices);

            // The latch is attached before a unit is submitted, since run counts it down in its
            // finally block.
            for (PropertiesUnit r : runnables) {
                r.setLatch(latch);
                exec.execute(r);
            }

            // Blocks until every unit has counted down, including units that threw. An interrupt
            // ends the wait with InterruptedException, which is passed on to the caller.
            latch.await();
            exec.shutdown();

            fp.stopProgressThread();

            rIndex = 0;
            for (int i = 0; i < nChannels; i++) {
                for (int j = 0; j < nFrames; j++) {
                    for (int k = 0; k < nSlices; k++) {
                        // The array index on the left is evaluated before rIndex++ runs on the
                        // right, so both sides use the same index. Results are taken in the order
                        // the units were built.
                        allResultingProperties[rIndex] = runnables[rIndex++].getResultingProperties();
                    }
                }
            }
        } else {
            int rIndex = 0;
            for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {

                        Executor exec;

                        exec = Executors.newSingleThreadExecutor();
                        ImageProcessor ip = null;
                        if (img != null) {
                            img.setPosition(channelIdx + 1, sliceIdx + 1 + img.getNSlices() - nSlices, frameIdx + 1); // the original image may still hold the removed first slice
                            ip = img.getProcessor();
                        }

                        PropertiesUnit runnable = new PropertiesUnit(channelIdx, frameIdx, sliceIdx, ip, this, options, doGaussFits,
                                gaussWithOffset);
                        CountDownLatch latch = new CountDownLatch(1);
                        runnable.setLatch(latch);

                        exec.execute(runnable);
                        latch.await();

                        allResultingProperties[rIndex++] = runnable.getResultingProperties();
                    }
                }
            }
        }


        // Row 0 of each block has one entry per spot of its slice, so its length is that slice's
        // column count. A slice with no spots gives 0.
        int[] arrayLengths = new int[allResultingProperties.length];
        int totalLength = 0;
        for (int i = 0; i < allResultingProperties.length; i++) {
            arrayLengths[i] = allResultingProperties[i][0].length;
            totalLength += arrayLengths[i];
        }
        // Every block has NCOLS_TOTAL rows, so the first block's row count serves for all.
        properties = new double[allResultingProperties[0].length][totalLength];

        int arrayIdx = 0;
        for (int i = 0; i < allResultingProperties.length; i++) {
            // Each block goes in at the running column offset. Slices with 3, 0 and 5 spots land
            // at offsets 0, 3 and 3, for 8 columns in total.
            ArrayCalc.copy2DArrayByRow(allResultingProperties[i], 0, arrayLengths[i], properties, arrayIdx);
            arrayIdx += arrayLengths[i];
        }


        return properties;
    }
}

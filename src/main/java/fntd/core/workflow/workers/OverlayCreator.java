/*
 * Builds display overlays from trackspot results. doInBackground creates one OverlayUnit for each
 * channel and frame pair and runs the units on a fixed thread pool. Each unit reads the shared
 * TrackspotResults and writes only its own Overlays, filling it with polyline ROIs for tracks and
 * box or oval ROIs for trackspots. The worker then waits on a shared CountDownLatch and merges the
 * per-unit overlays in the order the units were created. Every ROI is added twice: once with its
 * full channel, slice and frame position under "Regular", and once as a clone placed by a single
 * frame index under "Average".
 */
package fntd.core.workflow.workers;

import Commons.ArrayCasting;

import fntd.core.display.Overlays;
import fntd.core.display.RoiInfo;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.TrackspotResults;

import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class OverlayCreator extends FNTDswingWorker {

	/**
	 * Shared by every OverlayUnit, which read it concurrently from pool threads.
	 */
	final TrackspotResults ts;
	/**
	 * Replaced by a new instance on each doInBackground call, so it is null until the worker has
	 * run.
	 */
	Overlays overlays;

	public OverlayCreator(final TrackspotResults ts) {

		this.ts = ts;

	}

	/**
	 * Only meaningful after doInBackground has returned; before that it returns null or a partly
	 * built result.
	 */
	public Overlays getOverlays() {

		return overlays;

	}

	@Override
	public Integer doInBackground() throws InterruptedException {

		FNTDoutput.startMessage("Creating overlay...");

		overlays = new Overlays();

		final int nChannels = ts.getNChannels();
		final int nFrames = ts.getNFrames();

		// One unit per channel and frame pair, e.g. 2 channels and 5 frames give 10 units and a
		// latch count of 10.
		final int nTotalFrames = nChannels * nFrames;

		publish(new FNTDworkerPublish(1, "Creating slice overlays..."));

		// Leaves one processor free for the caller, e.g. 8 processors give 7 threads, and never
		// goes below one thread.
		exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
		final CountDownLatch latch = new CountDownLatch(nTotalFrames);

		// Units are stored channel-major, so index = channelIdx * nFrames + frameIdx, e.g. channel
		// 1, frame 2 with 5 frames is index 7; the collecting loop below depends on this same
		// order.
		OverlayUnit[] ous = new OverlayUnit[nTotalFrames];

		int rIndex = 0;

		for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
			for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
				ous[rIndex++] = new OverlayUnit(channelIdx, frameIdx, ts);

		fp = new FNTDoutput();
		// The progress thread is handed the same latch and unit count that the units count down.
		fp.startProgressThread(latch, nTotalFrames, this);

		for (OverlayUnit ou : ous) {

			// The latch must be set before execute, because run counts it down in its finally
			// block.
			ou.setLatch(latch);
			exec.execute(ou);

		}

		// await blocks until every unit has counted down; if it is interrupted, the exception
		// leaves doInBackground, but the pool is still shut down and progress reporting is still
		// stopped.
		try {
			latch.await();
		} finally { // also when the worker is cancelled while waiting
			exec.shutdown();
			fp.stopProgressThread();
		}

		// collecting results
		for (rIndex = 0; rIndex < nTotalFrames; rIndex++)
			overlays.add(ous[rIndex].getFrameOverlays());

		setProgress(100);

		return FNTDworkerReturn.ALL_OK;

	}

	/**
	 * Work item for one channel and frame; its only output is frameOverlays, read after the latch
	 * has reached zero.
	 */
	private class OverlayUnit implements Runnable {

		final TrackspotResults ts;
		final int channelIdx;
		final int frameIdx;
		private CountDownLatch latch;
		/**
		 * Created with the unit, so getFrameOverlays never returns null; if run throws partway,
		 * whatever was added before the throw is still collected.
		 */
		Overlays frameOverlays = new Overlays();

		public OverlayUnit(final int channelIdx, final int frameIdx, final TrackspotResults ts) {

			this.channelIdx = channelIdx;
			this.frameIdx = frameIdx;
			this.ts = ts;

		}

		@Override
		public void run() {
			try {

				// paint tracks
				int[] trackNos = ts.getUniqueTrackNos(channelIdx, frameIdx);

				// A frame with no tracks skips straight to painting its trackspots.
				if (trackNos.length > 0) {

					for (int trackIdx = 0; trackIdx < trackNos.length; trackIdx++) {

						int curTrackNo = trackNos[trackIdx];

						// Rows are selected through the X, Y and VALID_TRACK constants; each
						// column holds one value per trackspot of this track.
						double[][] curTrackspotsResults = ts.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);

						float[] x = ArrayCasting.arrayCastToFloat(curTrackspotsResults[TrackspotResults.X]);
						float[] y = ArrayCasting.arrayCastToFloat(curTrackspotsResults[TrackspotResults.Y]);
						boolean[] validTrack = ArrayCasting.arrayCastToBool(curTrackspotsResults[TrackspotResults.VALID_TRACK]);

						Color curColor;

						// Only the first trackspot's validity flag decides colour, stroke width
						// and group for the whole track.
						if (validTrack[0])
							curColor = Overlays.sampleValidTrackColor();
						else
							curColor = Overlays.sampleInvalidTrackColor();

						// An open polyline through the trackspot coordinates in the order they
						// were returned.
						Roi curRoi = new PolygonRoi(x, y, Roi.POLYLINE);

						curRoi.setStrokeColor(curColor);

						if (validTrack[0])
							curRoi.setStrokeWidth(2.0F);
						else
							curRoi.setStrokeWidth(1.5);

						curRoi.setName(RoiInfo.composeRoiName(RoiInfo.TYPE_TRACK, curTrackNo));
						// Slice 0 is ImageJ's way of showing the track on every slice of this
						// channel and frame.
						curRoi.setPosition(channelIdx + 1, 0, frameIdx + 1); // public void setPosition(int channel, int slice, int frame)

						// A clone is needed so that the Average ROI can take a different position
						// without moving the Regular one.
						Roi curAvgRoi = (Roi) curRoi.clone();
						// The single-index position is the 1-based frame, e.g. frameIdx 3 becomes
						// position 4.
						curAvgRoi.setPosition(frameIdx + 1);

						if (validTrack[0]) {

							frameOverlays.addRoi(curRoi, "Regular", "Tracks", "Valid");
							frameOverlays.addRoi(curAvgRoi, "Average", "Tracks", "Valid");

						} else {

							frameOverlays.addRoi(curRoi, "Regular", "Tracks", "Invalid");
							frameOverlays.addRoi(curAvgRoi, "Average", "Tracks", "Invalid");

						}

					}

				}

				// paint Trackspots
				for (int sliceIdx = 0; sliceIdx < ts.getNSlices(); sliceIdx++) {

					// Columns are fetched per slice; all six arrays are indexed by the same
					// trackspot index j.
					double[] x = ts.getColumnForChannelFrameSlice(TrackspotResults.X, channelIdx, frameIdx, sliceIdx);
					double[] y = ts.getColumnForChannelFrameSlice(TrackspotResults.Y, channelIdx, frameIdx, sliceIdx);

					int[] trackNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TrackspotResults.TRACK_NO, channelIdx, frameIdx, sliceIdx));
					int[] trackspotNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TrackspotResults.TRACKSPOT_NO, channelIdx, frameIdx,
							sliceIdx));
					int[] belowCriticalDistance = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TrackspotResults.BELOW_DIST,
							channelIdx, frameIdx, sliceIdx));
					boolean[] isTrackspotInValidTrack = ArrayCasting.arrayCastToBool(ts.getColumnForChannelFrameSlice(
							TrackspotResults.VALID_TRACK, channelIdx, frameIdx, sliceIdx));

					// A null X column means this slice has no trackspots, so the slice is skipped.
					if (x == null)
						continue;

					for (int j = 0; j < x.length; j++) {

						Roi curPointRoi;

						// Both shapes are centred on the spot: untracked spots get an 8x8 oval and
						// tracked spots get a 10x10 box, e.g. x = 20 gives 16..24 for the oval and
						// 15..25 for the box.
						if (trackNo[j] == FNTDtrackSpot.NO_TRACK_ASSIGNED) // not a part of a track
							curPointRoi = new OvalRoi(x[j] - 4.0, y[j] - 4.0, 8.0, 8.0);
						else
							curPointRoi = new Roi(x[j] - 4.0 - 1.0, y[j] - 4.0 - 1.0, 10.0, 10.0);

						curPointRoi.setStrokeWidth(1.5);

						// Default colour for the valid, above-distance case; the three checks
						// below override it for the other three combinations of validity and
						// critical distance.
						curPointRoi.setStrokeColor(Overlays.VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);

						if (isTrackspotInValidTrack[j] && (belowCriticalDistance[j] == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES))
							curPointRoi.setStrokeColor(Overlays.VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);

						if (!isTrackspotInValidTrack[j] && (belowCriticalDistance[j] != FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES))
							curPointRoi.setStrokeColor(Overlays.INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);

						if (!isTrackspotInValidTrack[j] && (belowCriticalDistance[j] == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES))
							curPointRoi.setStrokeColor(Overlays.INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);

						curPointRoi.setName(RoiInfo.composeRoiName(RoiInfo.TYPE_TRACKSPOT, trackspotNo[j]));

						// public void setPosition(int channel, int slice, int frame)
						curPointRoi.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);

						// Cloned for the same reason as the track ROI; the Average copy keeps only
						// the frame index.
						Roi curAvgRoi = (Roi) curPointRoi.clone();
						curAvgRoi.setPosition(frameIdx + 1);

						if (isTrackspotInValidTrack[j]) {

							frameOverlays.addRoi(curPointRoi, "Regular", "Trackspots", "Valid");
							frameOverlays.addRoi(curAvgRoi, "Average", "Trackspots", "Valid");

						} else {
							frameOverlays.addRoi(curPointRoi, "Regular", "Trackspots", "Invalid");
							frameOverlays.addRoi(curAvgRoi, "Average", "Trackspots", "Invalid");
						}

					}

				}

			} finally {
				latch.countDown(); // also when a unit fails, so that the worker goes on
			}

		}

		/**
		 * Must be called before the unit is run.
		 */
		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		public int getChannelIdx() {
			return channelIdx;
		}

		public int getFrameIdx() {
			return frameIdx;
		}

		public Overlays getFrameOverlays() {
			return frameOverlays;
		}

	}

}

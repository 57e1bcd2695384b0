/*
 * Detects trackspots in every channel, frame and slice plane of a hyperstack. track() copies each
 * plane into a TrackUnit, runs the units on a thread pool that counts down a shared latch, and
 * gathers each unit's MyFrame into a channel by frame by slice array. From that array it builds
 * ftAll, the full set of trackspots. doInBackground then derives the filtered set ft from ftAll.
 * Finally it restores the image's displayed position, which track() moves while it copies the
 * planes.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;

public class TrackProcessor extends FNTDswingWorker {

	final ImagePlus img;
	final FNTDoptions options;
	/**
	 * ft holds the filtered trackspots and ftAll the unfiltered ones; both start empty, so the
	 * getters return non-null objects even before the worker runs.
	 */
	FNTDtrackSpots ft;
	FNTDtrackSpots ftAll;

	public TrackProcessor(ImagePlus img, FNTDoptions options) {

		this.img = img;
		this.options = options;
		ft = new FNTDtrackSpots();
		ftAll = new FNTDtrackSpots();

	}

	public FNTDtrackSpots getAllTrackspots() {
		return ftAll;
	}

	public FNTDtrackSpots getTrackspots() {
		return ft;
	}

	@Override
	public Integer doInBackground() throws Exception {

		publish(new FNTDworkerPublish(1, "Finding trackspots..."));
		FNTDoutput.startMessage("Finding trackspots...");

		// The current position is saved because track() calls setPosition on every plane.
		final int channelNo = img.getChannel();
		final int frameNo = img.getFrame();
		final int sliceNo = img.getSlice();

		track();

		FNTDoutput.finishMessage(true);
		FNTDoutput.message("Total number of trackspots found: " + ftAll.getNTrackSpots(), 0);

		// A filtered copy built from ftAll; ftAll itself stays unfiltered for getAllTrackspots.
		ft = new FNTDtrackSpots(ftAll, true);
		FNTDoutput.message("Total number of trackspots after filtering: " + ft.getNTrackSpots(), 0);

		// ImageJ's order is channel, slice, frame, which differs from the order in which the
		// values were read.
		img.setPosition(channelNo, sliceNo, frameNo);
		setProgress(100);

		return FNTDworkerReturn.ALL_OK;

	}

	private void track() throws InterruptedException {

		final int nFrames = img.getNFrames();
		final int nChannels = img.getNChannels();
		final int nSlices = img.getNSlices();
		// One unit per plane, e.g. 2 channels, 3 frames and 4 slices give 24 units.
		final int totalSlices = nFrames * nChannels * nSlices;

		final MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];

		// exec thread(s)
		final boolean parallel = true;

		if (parallel) {

			exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
			final CountDownLatch latch = new CountDownLatch(totalSlices);
			final TrackUnit[] runnables = new TrackUnit[totalSlices];
			int rIndex = 0;

			for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
				for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
					for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
						// Planes are selected on this thread before any unit runs, because the
						// position is state of the shared image; each unit copies the processor,
						// so later moves do not change its data.
						img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
						runnables[rIndex++] = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(), options);
					}

			fp = new FNTDoutput();
			fp.startProgressThread(latch, totalSlices, this);

			for (TrackUnit r : runnables) {
				r.setLatch(latch);
				exec.execute(r);
			}

			latch.await();
			exec.shutdown();
			fp.stopProgressThread();

			// Results are read back in the same channel, frame, slice order in which the units
			// were created.
			rIndex = 0;
			for (int i = 0; i < nChannels; i++)
				for (int j = 0; j < nFrames; j++)
					for (int k = 0; k < nSlices; k++)
						myFrames[i][j][k] = runnables[rIndex++].getResultingTracks();

		} else // slow mode for debug
		{

			for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
				for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
					for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {

						// In this branch the planes are processed one at a time: each unit gets
						// its own executor and a latch of one, and the loop waits for it before
						// moving on.
						exec = Executors.newSingleThreadExecutor();
						img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
						final TrackUnit runnable = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(), options);
						final CountDownLatch latch = new CountDownLatch(1);
						runnable.setLatch(latch);
						exec.execute(runnable);
						latch.await();

						myFrames[channelIdx][frameIdx][sliceIdx] = runnable.getResultingTracks();

					}
			}

		}

		// Trackspots for all channels, frames and slices found

		ftAll = new FNTDtrackSpots(myFrames, options);

	}

	/**
	 * Detects feature points in one plane; the result is read through getResultingTracks after the
	 * unit has counted down its latch.
	 */
	public class TrackUnit implements Runnable {

		private final int sliceNo;
		private final int channelNo;
		private final int frameNo;
		private CountDownLatch latch;
		private final ImageStack curSlice;
		private final FNTDoptions fo;
		private MyFrame resultingFrame;

		public TrackUnit(final int orgChannelNo, final int orgFrameNo, final int orgSliceNo, final ImageProcessor orgIp, final FNTDoptions orgFo) {

			channelNo = orgChannelNo;
			frameNo = orgFrameNo;
			sliceNo = orgSliceNo;
			fo = orgFo;
			// The detector takes an ImageStack, so the duplicated plane is wrapped as the only
			// slice of a new stack.
			curSlice = new ImageStack(orgIp.getWidth(), orgIp.getHeight());
			curSlice.addSlice(orgIp.duplicate());

		}

		public MyFrame getResultingTracks() {
			return resultingFrame;
		}

		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void run() {

			// The plane's own minimum and maximum are passed to the detector, with the maximum
			// first.
			final float imageMin = (float) curSlice.getProcessor(1).getMin();
			final float imageMax = (float) curSlice.getProcessor(1).getMax();
			final FeaturePointDetector fpd = new FeaturePointDetector(imageMax, imageMin);

			// With an absolute threshold, the option value goes in the fourth argument and the
			// second is 0; otherwise threshold / 100 goes in the second, e.g. 5 becomes 0.05, and
			// the fourth is 0.
			if (fo.trackerOptions.absoluteThreshold)
				fpd.setDetectionParameters((float) fo.trackerOptions.cut, 0.0f, fo.trackerOptions.rad, (float) fo.trackerOptions.threshold, true); // use absolute
																																					// threshold
			else
				fpd.setDetectionParameters((float) fo.trackerOptions.cut, (float) fo.trackerOptions.threshold / 100.0f, fo.trackerOptions.rad, 0.0f, false);

			resultingFrame = new MyFrame(1);
			resultingFrame.setParticles(fpd.featurePointDetection(curSlice));

			// Indices are shown 1-based, matching ImageJ positions.
			FNTDoutput.message("No of particles in " + "(C " + (channelNo + 1) + " | F " + (frameNo + 1) + " | S " + (sliceNo + 1) + "): "
					+ resultingFrame.getParticles().size(), 1);

			// Counting down is what lets track() proceed past latch.await once every unit has
			// finished.
			latch.countDown();

		}

	}

}

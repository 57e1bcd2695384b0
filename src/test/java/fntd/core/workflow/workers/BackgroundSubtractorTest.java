/*
 * Runs BackgroundSubtractor on a synthetic stack and checks the net and background images it hands
 * back; doInBackground is called directly, so the work runs on the test thread. The Mosaic method
 * must keep the spot peak in the net image over a near-zero median and put the flat background
 * level into the background image. None and Gauss must leave the mean of the checked slice
 * unchanged and give an all-zero background slice.
 */
package fntd.core.workflow.workers;

import static fntd.SyntheticStack.*;
import static org.junit.Assert.assertEquals;

import fntd.SyntheticStack;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;

import org.junit.Test;

public class BackgroundSubtractorTest {

	@Test
	public void mosaicSeparatesBackgroundAndSpotsOtherMethodsLeaveTheImage() {
		ImagePlus img = SyntheticStack.create(4);
		FNTDoptions options = new FNTDoptions();
		options.correctionOptions.correctionBackground = "Mosaic";
		options.correctionOptions.backgroundWindowSize = 20;
		BackgroundSubtractor bs = new BackgroundSubtractor(img, options);
		bs.doInBackground();
		ImagePlus net = bs.getProcessedImage();
		ImagePlus bkg = bs.getBackgroundImage();
		assertEquals(N_SLICES, net.getNSlices());
		assertEquals(N_FRAMES, bkg.getNFrames());
		double[] track = TRACKS[0];
		net.setPosition(1, 1, 1);
		bkg.setPosition(1, 1, 1);
		// Both pixels are read at the first drawn track's start, in slice 1 of frame 1; a
		// tolerance of 4 NOISE covers the noise on a single pixel.
		assertEquals(AMPLITUDE, net.getProcessor().getPixelValue((int) track[0], (int) track[1]), 4 * NOISE);
		assertEquals(BACKGROUND, bkg.getProcessor().getPixelValue((int) track[0], (int) track[1]), 4 * NOISE);
		assertEquals(0, net.getProcessor().getStatistics().median, 2 * NOISE);

		for (String method : new String[] { "None", "Gauss" }) {
			options.correctionOptions.correctionBackground = method;
			bs = new BackgroundSubtractor(img, options);
			bs.doInBackground();
			img.setPosition(1, 2, 3);
			bs.getProcessedImage().setPosition(1, 2, 3);
			bs.getBackgroundImage().setPosition(1, 2, 3);
			assertEquals(img.getProcessor().getStatistics().mean, bs.getProcessedImage().getProcessor().getStatistics().mean, 0);
			assertEquals(0, bs.getBackgroundImage().getProcessor().getStatistics().max, 0);
		}
	}
}

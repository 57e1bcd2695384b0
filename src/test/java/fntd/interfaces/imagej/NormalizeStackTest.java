/*
 * Darkens the synthetic stack with depth, saves it as a 16-bit TIFF and checks that
 * NormalizeStack_.frameNormalization gives every slice of a frame the same mean. With refSliceNo 3
 * that mean is the reference slice's; with 0 it is the average of all slice means.
 */
package fntd.interfaces.imagej;

import static org.junit.Assert.assertEquals;

import fntd.Fixture;
import fntd.SyntheticStack;

import ij.ImagePlus;

import java.io.File;

import org.junit.Test;

public class NormalizeStackTest {

	static double mean(ImagePlus imp, int slice, int frame) {
		imp.setPosition(1, slice, frame);
		return imp.getProcessor().getStatistics().mean;
	}

	@Test
	public void slicesGetTheMeanOfTheReferenceSliceOrOfTheStack() throws Exception {
		ImagePlus imp = SyntheticStack.create(2);
		// intensity falling with depth
		for (int t = 1; t <= imp.getNFrames(); t++) {
			for (int z = 1; z <= imp.getNSlices(); z++) {
				imp.setPosition(1, z, t);
				// Slice z is scaled by 1 − 0.1 z, so slice 1 is scaled by 0.9 and slice 3 by 0.7.
				imp.getProcessor().multiply(1.0 - 0.1 * z);
			}
		}
		// a one-channel 16-bit hyperstack, as ImageJ opens it from a TIFF file
		imp = SyntheticStack.as16bitTIFF(imp, new File(Fixture.dir("normalize"), "N.tif"));
		assertEquals(16, imp.getBitDepth());
		for (int refSliceNo : new int[] { 3, 0 }) {
			ImagePlus res = NormalizeStack_.frameNormalization(imp, refSliceNo);
			for (int t = 1; t <= imp.getNFrames(); t++) {
				double expected = 0;
				for (int z = 1; z <= imp.getNSlices(); z++) {
					// The expected means come from the 16-bit image, so its rounding is already
					// included.
					expected += mean(imp, z, t) / imp.getNSlices();
				}
				if (refSliceNo > 0) {
					expected = mean(imp, refSliceNo, t);
				}
				for (int z = 1; z <= imp.getNSlices(); z++) {
					assertEquals(expected, mean(res, z, t), 1e-4 * expected);
				}
			}
		}
	}
}

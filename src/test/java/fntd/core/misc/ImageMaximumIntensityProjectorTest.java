/*
 * Projects a numbered stack of 2 channels, 3 slices and 2 frames, saved and reopened as 16-bit
 * TIFF, and checks that each channel and frame keeps its own maximum.
 */
package fntd.core.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.Fixture;
import fntd.SyntheticStack;

import ij.ImagePlus;

import java.io.File;

import org.junit.Test;

/**
 * The maximum intensity image of the workflow window.
 */
public class ImageMaximumIntensityProjectorTest {

	@Test
	public void eachChannelAndFrameIsProjectedOverItsOwnSlices() throws Exception {
		ImagePlus image = SyntheticStack.as16bitTIFF(SyntheticStack.numbered(2, 3, 2), new File(Fixture.dir("maxInt"), "stack.tif"));

		ImagePlus projection = ImageMaximumIntensityProjector.getImage(image);
		// getDimensions gives width, height, channels, slices, frames, so the three slices must
		// collapse to one.
		assertArrayEquals(new int[] { 4, 4, 2, 1, 2 }, projection.getDimensions());
		for (int t = 1; t <= 2; t++) {
			for (int c = 1; c <= 2; c++) {
				projection.setPosition(c, 1, t);
				// Pixels hold 100 * frame + 10 * slice + channel, so the maximum is the slice-3
				// value, e.g. 231 for frame 2, channel 1.
				assertEquals(100 * t + 30 + c, projection.getProcessor().getPixelValue(1, 1), 0);
			}
		}
	}
}

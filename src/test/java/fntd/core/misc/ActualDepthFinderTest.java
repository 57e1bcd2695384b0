/*
 * Checks ActualDepthFinder.getActualDepths_um in two optical setups: equal refractive indices,
 * where depth grows linearly with slice number, and n2 = 1.5 at a very small numerical aperture.
 */
package fntd.core.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.core.options.FNTDoptions;

import org.junit.Test;

public class ActualDepthFinderTest {

	@Test
	public void depthIsNominalWithoutRefractionAndScaledByTheParaxialRatioAtSmallApertures() {
		FNTDoptions options = new FNTDoptions();
		options.sampleOptions.voxelSize_z_um = 5;
		options.sampleOptions.surfaceParam_imageOffset_um = 2;
		options.sampleOptions.surfaceParam_zOffset_um = 1;
		options.sampleOptions.opticalParam_n1 = 1;
		options.sampleOptions.opticalParam_n2 = 1;
		options.sampleOptions.opticalParam_NumAp = 1;
		double[] sliceNo = { 0.5, 1, 2.5 };
		double[] xy = new double[3];
		// With n1 = n2 the expected values fit depth = 5 * sliceNo - 1.5: 0.5 gives 1, 1 gives
		// 3.5, 2.5 gives 11; all x and y are zero.
		assertArrayEquals(new double[] { 1, 3.5, 11 }, ActualDepthFinder.getActualDepths_um(sliceNo, xy, xy, options), 1e-12);

		options.sampleOptions.opticalParam_n2 = 1.5;
		options.sampleOptions.opticalParam_NumAp = 0.01;
		// At NumAp 0.01 the depth of slice 2.5 must be 1.5 times the 11 found with n2 = 1, that is
		// 16.5, within 1e-3.
		assertEquals(1.5 * 11, ActualDepthFinder.getActualDepths_um(sliceNo, xy, xy, options)[2], 1e-3);
	}
}

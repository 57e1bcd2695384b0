package fntd.core.misc;

import fntd.core.options.FNTDoptions;
import fntd.core.options.SampleOptions;

/**
 * Converts slice numbers into depths below the detector surface.
 *
 * The nominal depth is the focus movement: (sliceNo - 0.5) * voxelSize_z + imageOffset - zOffset,
 * slice n covering the depths (n - 1) * voxelSize_z to n * voxelSize_z below the first image.
 * Focusing from a medium of refractive index n1 (immersion) into the detector (n2) with numerical
 * aperture NumAp moves the focus by the factor (n1 - sqrt(n1^2 - NA^2)) / (n2 - sqrt(n2^2 - NA^2)),
 * which is n2/n1 for small apertures and 1 for n1 = n2 (e.g. n1 = n2 = NumAp = 1: nominal depth).
 * The surface is taken as parallel to the image planes, so the depth does not vary with x and y.
 */
public class ActualDepthFinder {

	/**
	 * Returns the actual depths of (possibly fractional) slice numbers.
	 *
	 * @param sliceNo slice numbers (one-based)
	 * @param x_um x coordinates in um
	 * @param y_um y coordinates in um
	 * @param options options holding voxel size, surface and optical parameters
	 * @return depths in um
	 */
	public static double[] getActualDepths_um(double[] sliceNo, double[] x_um, double[] y_um, FNTDoptions options) {

		SampleOptions so = options.sampleOptions;
		double n1 = so.opticalParam_n1;
		double n2 = so.opticalParam_n2;
		double na = so.opticalParam_NumAp;
		double factor = (n1 - Math.sqrt(n1 * n1 - na * na)) / (n2 - Math.sqrt(n2 * n2 - na * na));

		double[] depth = new double[sliceNo.length];
		for (int i = 0; i < sliceNo.length; i++) {
			double nominal = (sliceNo[i] - 0.5) * so.voxelSize_z_um + so.surfaceParam_imageOffset_um - so.surfaceParam_zOffset_um;
			depth[i] = factor * nominal;
		}
		return depth;
	}
}

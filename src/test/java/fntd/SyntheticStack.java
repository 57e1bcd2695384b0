package fntd;

import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;

import java.io.File;
import java.util.Random;

/**
 * Test data: a hyperstack of 1 channel, 4 frames (a 2x2 grid), 6 slices of 100x100 px, with a noisy
 * background and Gaussian trackspots that move a known number of pixels from slice to slice.
 */
public class SyntheticStack {

	public static final int SIZE = 100;
	public static final int N_SLICES = 6;
	public static final int N_FRAMES = 4;
	public static final double SIGMA = 1.5;
	public static final double AMPLITUDE = 500;
	public static final double BACKGROUND = 100;
	public static final double NOISE = 5;

	/** per track through all slices: x and y in slice 1 (px), shift in x and y per slice (px) */
	public static final double[][] TRACKS = {
		{ 20, 20, 0, 0 }, { 60, 18, 1, 0 }, { 25, 75, 0, -1 },
		{ 70, 70, 1, 1 }, { 45, 45, 0, 0 }, { 82, 40, -1, 0 } };

	/** a short track, in the first SHORT_TRACK_SLICES slices only: x and y (px) */
	public static final double[] SHORT_TRACK = { 55, 85 };
	public static final int SHORT_TRACK_SLICES = 2;

	/** lateral offset of the tracks in frame f (zero-based), in px */
	public static double frameOffset(int frameIdx) {
		return 2.0 * frameIdx;
	}

	/** intensity of the tracks in frame f (zero-based), relative to AMPLITUDE */
	public static double frameGain(int frameIdx) {
		return 1.0 + 0.1 * frameIdx;
	}

	public static ImagePlus create(long seed) {
		Random random = new Random(seed);
		ImageStack stack = new ImageStack(SIZE, SIZE);
		for (int frameIdx = 0; frameIdx < N_FRAMES; frameIdx++) {
			for (int sliceIdx = 0; sliceIdx < N_SLICES; sliceIdx++) {
				float[] pixels = new float[SIZE * SIZE];
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = (float) (BACKGROUND + NOISE * random.nextGaussian());
				}
				for (double[] track : TRACKS) {
					addSpot(pixels, track[0] + frameOffset(frameIdx) + track[2] * sliceIdx,
							track[1] + frameOffset(frameIdx) + track[3] * sliceIdx, AMPLITUDE * frameGain(frameIdx));
				}
				if (sliceIdx < SHORT_TRACK_SLICES) {
					addSpot(pixels, SHORT_TRACK[0] + frameOffset(frameIdx), SHORT_TRACK[1] + frameOffset(frameIdx), AMPLITUDE * frameGain(frameIdx));
				}
				stack.addSlice("f" + (frameIdx + 1) + "s" + (sliceIdx + 1), new FloatProcessor(SIZE, SIZE, pixels));
			}
		}
		ImagePlus imp = new ImagePlus("synthetic", stack);
		imp.setDimensions(1, N_SLICES, N_FRAMES);
		imp.setOpenAsHyperStack(true);
		return imp;
	}

	/** a 4x4 px hyperstack whose pixels hold 100 * frame + 10 * slice + channel (one-based) */
	public static ImagePlus numbered(int nChannels, int nSlices, int nFrames) {
		ImageStack stack = new ImageStack(4, 4);
		for (int t = 1; t <= nFrames; t++) {
			for (int z = 1; z <= nSlices; z++) {
				for (int c = 1; c <= nChannels; c++) {
					FloatProcessor fp = new FloatProcessor(4, 4);
					fp.set(100 * t + 10 * z + c);
					stack.addSlice(fp);
				}
			}
		}
		ImagePlus imp = new ImagePlus("numbered", stack);
		imp.setDimensions(nChannels, nSlices, nFrames);
		return imp;
	}

	/** the stack as users' images come: 16-bit (values rounded, not scaled), written as TIFF and opened again */
	public static ImagePlus as16bitTIFF(ImagePlus imp, File file) throws Exception {
		ImageConverter.setDoScaling(false);
		new ImageConverter(imp).convertToGray16();
		ImageConverter.setDoScaling(true);
		SaveImage.saveTIFF(imp, file.getPath());
		return OpenImage.open(file.getPath());
	}

	private static void addSpot(float[] pixels, double x0, double y0, double amplitude) {
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				double r2 = (x - x0) * (x - x0) + (y - y0) * (y - y0);
				pixels[y * SIZE + x] += (float) (amplitude * Math.exp(-r2 / (2 * SIGMA * SIGMA)));
			}
		}
	}
}

package fntd.core.misc;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Extracts a square subset of frames from an image whose frames lie in a square grid,
 * numbered row by row (see TrackResults.FrameCoordinates).
 */
public class SubstackExtractor {

	final ImagePlus img;

	public SubstackExtractor(ImagePlus img) {
		this.img = img;
	}

	/**
	 * Returns the frames whose grid column and grid row both lie within start..end (one-based),
	 * with all channels and slices, as a hyperstack.
	 *
	 * @param start first frame in x and y
	 * @param end last frame in x and y
	 * @return the subset image
	 */
	public ImagePlus getSubstrack(int start, int end) {

		int nChannels = img.getNChannels();
		int nSlices = img.getNSlices();
		int nFrames = img.getNFrames();
		int nFramesX = (int) Math.sqrt(nFrames);

		ImageStack stack = img.getStack();
		ImageStack res = new ImageStack(img.getWidth(), img.getHeight());
		int nResFrames = 0;

		for (int frameNo = 1; frameNo <= nFrames; frameNo++) {
			int frameNoY = (int) Math.ceil((double) frameNo / nFramesX);
			int frameNoX = frameNo - (frameNoY - 1) * nFramesX;
			if (frameNoX < start || frameNoX > end || frameNoY < start || frameNoY > end)
				continue;

			for (int sliceNo = 1; sliceNo <= nSlices; sliceNo++) {
				for (int channelNo = 1; channelNo <= nChannels; channelNo++) {
					int idx = img.getStackIndex(channelNo, sliceNo, frameNo);
					res.addSlice(stack.getSliceLabel(idx), stack.getProcessor(idx).duplicate());
				}
			}
			nResFrames++;
		}

		ImagePlus resImp = new ImagePlus(img.getTitle() + " - subset", res);
		resImp.setDimensions(nChannels, nSlices, nResFrames);
		resImp.setOpenAsHyperStack(true);
		resImp.setCalibration(img.getCalibration());
		return resImp;
	}
}

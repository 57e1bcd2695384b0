package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.BackgroundSubtracter;
import ij.process.Blitter;
import ij.process.ImageProcessor;

/**
 * Separates the image into net image and background image (both 32-bit, of the input's dimensions),
 * according to the chosen background correction:
 * "Mosaic" estimates the background per slice with a rolling ball spanning backgroundWindowSize pixels
 * and subtracts it; "None" and "Gauss" (background taken from the Gaussian fits of the trackspots later)
 * leave the image as it is, with a zero background.
 */
public class BackgroundSubtractor extends FNTDswingWorker {

	final ImagePlus img;
	final FNTDoptions options;
	ImagePlus nimg;
	ImagePlus bimg;

	public BackgroundSubtractor(ImagePlus img, FNTDoptions options) {
		this.img = img;
		this.options = options;
	}

	public ImagePlus getProcessedImage() {
		return nimg;
	}

	public ImagePlus getBackgroundImage() {
		return bimg;
	}

	@Override
	public Integer doInBackground() {

		publish(new FNTDworkerPublish(1, "Subtracting background..."));
		FNTDoutput.startMessage("Subtracting background (" + options.correctionOptions.correctionBackground + ")...");

		ImageStack stack = img.getStack();
		ImageStack netStack = new ImageStack(img.getWidth(), img.getHeight());
		ImageStack bkgStack = new ImageStack(img.getWidth(), img.getHeight());
		boolean subtract = options.correctionOptions.correctionBackground.equalsIgnoreCase("Mosaic");
		BackgroundSubtracter bs = new BackgroundSubtracter();

		for (int i = 1; i <= stack.getSize(); i++) {
			ImageProcessor net = stack.getProcessor(i).convertToFloat().duplicate();
			ImageProcessor bkg = subtract ? net.duplicate() : net.createProcessor(net.getWidth(), net.getHeight());
			if (subtract) {
				bs.rollingBallBackground(bkg, options.correctionOptions.backgroundWindowSize / 2.0, true, false, false, true, true);
				net.copyBits(bkg, 0, 0, Blitter.SUBTRACT);
			}
			net.resetMinAndMax();
			bkg.resetMinAndMax();
			netStack.addSlice(stack.getSliceLabel(i), net);
			bkgStack.addSlice(stack.getSliceLabel(i), bkg);
			setProgress(100 * i / stack.getSize());
		}

		nimg = createImage(img.getTitle() + " - net", netStack);
		bimg = createImage(img.getTitle() + " - background", bkgStack);

		FNTDoutput.finishMessage(false);
		return FNTDworkerReturn.ALL_OK;
	}

	private ImagePlus createImage(String title, ImageStack stack) {
		ImagePlus res = new ImagePlus(title, stack);
		res.setDimensions(img.getNChannels(), img.getNSlices(), img.getNFrames());
		res.setOpenAsHyperStack(img.isHyperStack());
		return res;
	}
}

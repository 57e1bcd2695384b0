package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.plugin.Duplicator;
import ij.process.ImageConverter;

/**
 * Creates the image to be processed: a 32-bit copy of the original image,
 * without the first slice if the processing options say so.
 */
public class ImagePreProcessor extends FNTDswingWorker {

	final ImagePlus img;
	final FNTDoptions options;
	ImagePlus pimg;

	public ImagePreProcessor(ImagePlus img, FNTDoptions options) {
		this.img = img;
		this.options = options;
	}

	public ImagePlus getProcessedImage() {
		return pimg;
	}

	@Override
	protected Integer doInBackground() {

		publish(new FNTDworkerPublish(1, "Pre-processing image..."));
		FNTDoutput.startMessage("Pre-processing image...");

		int firstSliceNo = options.processingOptions.removeFirstSlice ? 2 : 1;
		pimg = new Duplicator().run(img, 1, img.getNChannels(), firstSliceNo, img.getNSlices(), 1, img.getNFrames());
		new ImageConverter(pimg).convertToGray32();
		pimg.setTitle(img.getTitle() + " - processed");

		FNTDoutput.finishMessage(false);
		setProgress(100);

		return FNTDworkerReturn.ALL_OK;
	}
}

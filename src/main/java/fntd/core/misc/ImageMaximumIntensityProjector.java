package fntd.core.misc;

import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ZProjector;

public class ImageMaximumIntensityProjector {

	private ImagePlus img; 
	
	public ImageMaximumIntensityProjector() {
		
	}
	
	/*
	 * Create the class
	 */
	public ImageMaximumIntensityProjector(ImagePlus img) {
		
		this.img = img;
		
	}
	
	/**
	 * Create a max_int projection form a given image 
	 * @param orgImg the source image
	 * @return the projected image
	 */
	public static ImagePlus getImage(ImagePlus orgImg) {
		
		FNTDoutput.startMessage("Creating average intensity image...");
		
		//create the avi image class and run it 
		ImageMaximumIntensityProjector avi = new ImageMaximumIntensityProjector(orgImg.duplicate());
		avi.getImage();
		
		FNTDoutput.finishMessage(false);
		
		return avi.img;
	}
	
	/**
	 * create the image 
	 *
	 */
	public void getImage() {

		// get dimensions
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();
		int nSlices = img.getNSlices();
		int nImages = nFrames*nChannels;
		
		// get old stack
		ImageStack oldStack = img.getStack();
		ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());

		// calculate max int images
		for(int i = 0; i < nImages; i++){

			//create sub stack fom orgimage that is easier to use with ZProjector class
			ImageStack tmpStack = new ImageStack(img.getWidth(), img.getHeight());
			for (int j = 0; j < nSlices; j++) {
				
				tmpStack.addSlice(oldStack.getProcessor(img.getStackIndex(i % nChannels + 1, j + 1, i / nChannels + 1))); // channels vary fastest in the stack
			}
		
			//get projection 
			ZProjector zp = new ZProjector(new ImagePlus("tmp", tmpStack));
			zp.setMethod(ZProjector.MAX_METHOD);
			zp.doProjection();
			
			//add it to the main stack 
			stack.addSlice(zp.getProjection().getProcessor());
		}

		// update image
		img.setTitle(img.getTitle() + " - max int");
		img.setOpenAsHyperStack(true);
		img.setStack(stack, nChannels, 1, nFrames);
	}
}

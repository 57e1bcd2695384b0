package fntd.interfaces.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.Duplicator;
import ij.plugin.PlugIn;
import ij.process.ImageConverter;

public class NormalizeStack_ implements PlugIn {

	@Override
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		int refSliceNo = 0;

		GenericDialog gd = new GenericDialog("Normalize stack");
		gd.addMessage(
				"Compensates inensity variation with depth by normalization.");
		gd.addNumericField("Reference slice no (0 for none)", refSliceNo, 0);

		gd.showDialog();

		if ( gd.wasCanceled() ){
			return;
		}

		refSliceNo = (int) gd.getNextNumber();

		ImagePlus resImp = frameNormalization(imp, refSliceNo);
		resImp.show();
	}

	/**
	 * Normalize an stack of images. The mean intensity value of each slice
	 * is compared to a reference or to the total mean intensity. The images
	 * in the stack are multiplied by a factor such that the mean value of
	 * the normalized images equals the reference or total mean value of the
	 * original stack.
	 *  
	 * A copy to the input image will be create and returned.
	 *
	 * @param imp
	 *            input image
	 * @param refSliceNo
	 *            no of reference slice, 0 means that all values of the stack
	 *            will bes used as reference.
	 * @return ImagePlus
	 * 			copy of the processed input image
	 */
	public static ImagePlus frameNormalization(final ImagePlus imp,
			int refSliceNo) {
		if (refSliceNo < 0 || refSliceNo > imp.getNSlices())
			refSliceNo = 0;

		boolean silent = (IJ.getInstance() == null);

		Duplicator dp = new Duplicator();
		ImagePlus resImp = dp.run(imp);
		ImageConverter ic = new ImageConverter(resImp);
		ic.convertToGray32();

		final int nChannels = resImp.getNChannels();
		final int nFrames = resImp.getNFrames();
		final int nSlices = resImp.getNSlices();

		for (int k = 0; k < nChannels; k++) {
			for (int j = 0; j < nFrames; j++) {
				if (!silent) {
					IJ.showStatus("Processing stack " + (k * nFrames + j + 1)
							+ " of " + (nChannels * nFrames));
				}
				double stackMean;
				if (refSliceNo == 0) {
					stackMean = 0d;
					for (int i = 0; i < nSlices; i++) {
						resImp.setPosition(k + 1, i + 1, j + 1);
						stackMean += resImp.getProcessor().getStatistics().mean;
					}
					stackMean /= nSlices;
				} else {
					resImp.setPosition(k + 1, refSliceNo, j + 1);
					stackMean = resImp.getProcessor().getStatistics().mean;
				}

				for (int i = 0; i < nSlices; i++) {
					resImp.setPosition(k + 1, i + 1, j + 1);
					final double sliceMean = resImp.getProcessor().getStatistics().mean;
					if (sliceMean != 0)
						resImp.getProcessor().multiply(stackMean / sliceMean);
				}
			}
		}
		resImp.setTitle(imp.getTitle() + " - normalized");
		return resImp;
	}
	
}

package fntd.core.misc;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;

import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.util.Arrays;

public class ImageAdaptor {

	FNTDworkflow wf;
	ImagePlus adpImage;
	
	ImagePlus[] fovCorrImages = new ImagePlus[6];
	ImagePlus[] sensCorrImages = new ImagePlus[6];

	/**
	 * Initialize the adaptor before use
	 */
	public ImageAdaptor(FNTDworkflow wf) {

		// status bit 0x40: track evaluation done
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) == 0) {
			FNTDoutput.warning("No track evaluation present, aborting");
			return;
		}

		this.wf = wf;
		adpImage = wf.getProcessedImage().duplicate();
		adpImage.setTitle(adpImage.getTitle() + " - adapted");
	}

	public void run(boolean createCorrImages) {

		if (wf == null) // the constructor aborted: no track evaluation
			return;

		// sphab abb correction
		FNTDoutput.message("Applying spherical abberation correction", 0);

		switch (wf.getOptions().correctionOptions.correctionSpherAbb) {

		case "Bartz2014": {

			int nSlices = wf.getTrackspotResults().getNSlices();
			double[] sphAbbCorrFactor = new double[nSlices];

			// must take column as this is slice dependent not frame
			for (int i = 0; i < nSlices; i++) {
				sphAbbCorrFactor[i] = wf.getTrackspotResults()
						.getColumnForChannelFrameSlice(TrackspotResults.SPH_ABBERATION_CORR_FACTOR, 0, 0, i)[0]; // TODO dont
																		// take samzcorr
			}

			// multiply images
			for (int channelIdx = 0; channelIdx < adpImage.getNChannels(); channelIdx++) {

				for (int frameIdx = 0; frameIdx < adpImage.getNFrames(); frameIdx++) {

					for (int sliceIdx = 0; sliceIdx < adpImage.getNSlices(); sliceIdx++) {

						adpImage.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);

						adpImage.getProcessor().multiply(sphAbbCorrFactor[sliceIdx]);
					}
				}
			}
			break;
		}

		case "None":
		default:
			break;
		}

		// FOV correction
		FNTDoutput.message("Applying FOV correction", 0);

		switch (wf.getOptions().correctionOptions.correctionFOVuniform) {
		case "Bartz2014": {

			// set up absolute x, y
			int nX = wf.getTrackspotResults().getNPixelsX();
			int nY = wf.getTrackspotResults().getNPixelsY();

			double[] xPixel = new double[nX * nY];
			double[] yPixel = new double[nX * nY];

			int k = 0;
			for (int j = 0; j < nY; j++) {

				for (int i = 0; i < nX; i++) {

					xPixel[k] = i + 0.5;
					yPixel[k++] = j + 0.5;
				}
			}		

			// the initial correction factor is 1 (no correction)
			double[] corrFactorFOV = new double[xPixel.length];
			Arrays.fill(corrFactorFOV, 1.0);

			// apply the correction methods 
			for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFOVuniform; nIter++) {

				double[] curCorrFactorFOV = getPolynomialCorrFactor(2,
						wf.getParametersFOVcorr()[nIter], xPixel, yPixel);

				// accumulate the correction = multiply by the factors
				ArrayCalc.multArrays(corrFactorFOV, curCorrFactorFOV, corrFactorFOV);

				if (createCorrImages) {
					fovCorrImages[nIter] = new ImagePlus("FOV correction factors, Iteration " + (nIter+1),
							new FloatProcessor(nX, nY, curCorrFactorFOV));
				}
			}	
			
			if (createCorrImages) {
				fovCorrImages[5] = new ImagePlus("FOV correction factors",
						new FloatProcessor(nX, nY, corrFactorFOV));
			}

			// multiply images 
			for (int channelIdx = 0; channelIdx < adpImage.getNChannels(); channelIdx++) {

				for (int frameIdx = 0; frameIdx < adpImage.getNFrames(); frameIdx++) {
					
					for (int sliceIdx = 0; sliceIdx < adpImage.getNSlices(); sliceIdx++) {

						adpImage.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);

						float[] pixels = ((float[]) adpImage.getProcessor().getPixels());
						
						ArrayCalc.multArrays(pixels, corrFactorFOV, pixels);

						adpImage.getProcessor().setPixels(pixels);
					}
				}
			}
			break;
		}

		case "None":
		default:
			break;
		}

		// Sensitivity correction
		FNTDoutput.message("Applying sensitivity correction", 0);

		switch (wf.getOptions().correctionOptions.correctionFluctuation) {

		case "Bartz2014": {

			// set up frames, absolute x, y, and frame number
			int nFrames = wf.getTrackspotResults().getNFrames();
			int nX = wf.getTrackspotResults().getNPixelsX();
			int nY = wf.getTrackspotResults().getNPixelsY();

			int[] frameNo = new int[nX*nY*nFrames];
			double[] x = new double[nX * nY*nFrames];
			double[] y = new double[nX * nY*nFrames];

			int k = 0;
			for (int l = 0; l < nFrames; l++) {
				
				for (int j = 0; j < nY; j++) {

					for (int i = 0; i < nX; i++) {

						frameNo[k] = l + 1;
						x[k] = i + 0.5;
						y[k++] = j + 0.5;
					}
				}
			}
			
			//get absolute coords
			TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(nFrames, nX, nY);
			fc.getAbsCoordinates(x, y, frameNo);
			
			double[] xAbs = fc.absX;
			double[] yAbs = fc.absY;
			
			if (createCorrImages) {
				
				double[] xAbsImage = new double[nX * nY*nFrames];
				double[] yAbsImage = new double[nX * nY*nFrames];
				
				k = 0;
				for (int j = 0; j < nY*fc.nFramesY; j++) {

					for (int i = 0; i < nX*fc.nFramesX; i++) {

						xAbsImage[k] = i + 0.5;
						yAbsImage[k++] = j + 0.5;
					}
				}	
				
				// the initial correction factor is 1 (no correction)
				double[] corrFactorSens = new double[xAbsImage.length];
				Arrays.fill(corrFactorSens, 1.0);
				
				for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFluctuation; nIter++) {

					double[] curCorrFactorSens = getPolynomialCorrFactor(
							3, wf
									.getParametersSensCorr()[nIter], 
									xAbsImage, yAbsImage);

					// accumulate the correction = multiply by the factors
					ArrayCalc.multArrays(corrFactorSens, curCorrFactorSens, corrFactorSens);

					sensCorrImages[nIter] = new ImagePlus("Sensitivity correction factors, Iteration " + (nIter+1),
							new FloatProcessor(nX*fc.nFramesX, nY*fc.nFramesY, curCorrFactorSens));
				}
				
				sensCorrImages[5] = new ImagePlus("Sensitivity correction factors",
						new FloatProcessor(nX*fc.nFramesX, nY*fc.nFramesY, corrFactorSens));
			}
			
			//correction factors of all frames, normalised over all frames as the factor image
			double[] corrFactorSensAll = new double[xAbs.length];
			Arrays.fill(corrFactorSensAll, 1.0);
			for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFluctuation; nIter++) {

				double[] curCorrFactorSens = getPolynomialCorrFactor(
						3, wf
								.getParametersSensCorr()[nIter], 
								xAbs, yAbs);

				// accumulate the correction = multiply by the factors
				ArrayCalc.multArrays(corrFactorSensAll, curCorrFactorSens, corrFactorSensAll);
			}
				
			//run through channel frame 
			for (int channelIdx = 0; channelIdx < adpImage.getNChannels(); channelIdx++) {

				for (int frameIdx = 0; frameIdx < adpImage.getNFrames(); frameIdx++) {
					
					//correction factors for a single frame
					int[] indicesForFrame = ArrayIndexing.getIndices(frameIdx+1, frameNo, true); //+1 as indcies start at 0, frames at 1
					double[] corrFactorSens = ArrayIndexing.getSubArray(corrFactorSensAll, indicesForFrame);
					
					//multiply this frame 
					for (int sliceIdx = 0; sliceIdx < adpImage.getNSlices(); sliceIdx++) {

						adpImage.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);

						float[] pixels = ((float[]) adpImage.getProcessor().getPixels());
						
						ArrayCalc.multArrays(pixels, corrFactorSens, pixels);

						adpImage.getProcessor().setPixels(pixels);
					}
				}
			}			
			break;
		}

		case "None":
		default:
			break;
		}
	}

	/**
	 * Returns the corrected image
	 * 
	 * @return the corrected image
	 */
	public ImagePlus getAdpImage() {
		return adpImage;
	}

	/**
	 * Returns a polynomial correction factor defined by parameters evaluated at x
	 * and y coordinates
	 * 
	 * @param degree polynomial degree
	 * @param parameters polynomial parameters
	 * @param x x coordinates
	 * @param y y coordinates
	 * @return correction factors, normalized to the mean prediction
	 */
	public static double[] getPolynomialCorrFactor(int degree, double[] parameters, double[] x, double[] y) {

		double[] corrFactors = new double[x.length];

		// get polynomial

		TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(x,y,degree);
		double[] predict = tdpf.retMVF().value(parameters);

		double meanPredict = ArrayCalc.getMeanValue(predict);

		// take inverted
		for (int i = 0; i < predict.length; i++) {
			corrFactors[i] = 1 / (predict[i] / meanPredict);
		}

		return corrFactors;
	}

	public ImagePlus[] getFovCorrImages() {
		return fovCorrImages;
	}

	public ImagePlus[] getSensCorrImages() {
		return sensCorrImages;
	}
}

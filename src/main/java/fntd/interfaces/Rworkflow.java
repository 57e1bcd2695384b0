package fntd.interfaces;

import Commons.ArrayCalc;

import fntd.About;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.misc.ImageAdaptor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;

import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.BasicConfigurator;

/**
 * Static routines to run the FNTD workflow and query its results.
 *
 */
public class Rworkflow  {
	
	public static int test(int a, int b) {
		int c = a+b;
		System.out.println("Result: "+a+" + "+b+" = "+c+".");
		return c;
	}
	
	/**
	 * Does complete processing for one sample (running analysis, optionally saving results in separate file).
	 * 
	 * @param sampleID
	 * 			ID for sample used as name for results file
	 * @param imageFilePath
	 * 			Path of image file (TIFF)
	 * @param optionsFilePath
	 * 			Path of options file (XML)
	 * @param saveResults
	 * 			Whether to write the results to a fntd file
	 * @return
	 * 			The finished workflow
	 * @throws Exception
	 */
	public static FNTDworkflow process(String sampleID,
										String imageFilePath,
										String optionsFilePath,
										boolean saveResults) throws Exception {
		
		About.printVersionStatement();
		BasicConfigurator.configure();
		FNTDoutput.startMessage("Loading image...");
		ImagePlus imp = OpenImage.open(imageFilePath);
		FNTDoutput.finishMessage(false);
		
		FNTDoptions options = new FNTDoptions(optionsFilePath);
		
		FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp);
		wf.startWithoutGUI();
				
		// wait until finished
		while (wf.getParametersSensCorr() == null) {
			Thread.sleep(500);
		}

		if (saveResults) {
			FNTDresultsWriter rw = new FNTDresultsWriter(wf, sampleID + ".fntd");
			rw.doInBackground();
		}
		
		return wf;
	}
	
	/**
	 * Load a previously calculated results file.
	 * 
	 * @param fntdFilePath
	 * 			Path of results file (fntd)
	 * @return
	 * 			The workflow holding the loaded results
	 * @throws InterruptedException
	 */
	public static FNTDworkflow loadResultsFile(String fntdFilePath) throws InterruptedException {
		FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
		while (!wf.curActionIsFinished()) Thread.sleep(500);
		return(wf);
	}
	
	/**
	 * Get options as String (XML)
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 */
	public static String getOptions(FNTDworkflow wf) throws TransformerConfigurationException, ParserConfigurationException, TransformerException {
		return(wf.getOptions().asXML());
	}
	
	/**
	 * Get track results as double[][]
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 */
	public static double[][] getTrackResultsData(FNTDworkflow wf) {
		return wf.getTrackResults().getProperties();
	}
	
	/**
	 * Get track results column names
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 */
	public static String[] getTrackResultsColNames(FNTDworkflow wf) {
		return TrackResults.getColumnNames();
	}
	
	/**
	 * Get trackspot results as double[][]
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 */
	public static double[][] getTrackspotResultsData(FNTDworkflow wf) {
		return wf.getTrackspotResults().getProperties();
	}
	
	/**
	 * Get trackspot results (raw) as double[][]
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 */
	public static double[][] getTrackspotResultsRawData(FNTDworkflow wf) {
		return wf.getTrackspotResultsRaw().getProperties();
	}
	
	/**
	 * Get trackspot results column names
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 */
	public static String[] getTrackspotResultsColNames(FNTDworkflow wf) {
		return TrackspotResults.getColumnNames();
	}
	
	/**
	 * Get FOV correction result for given pixel position(s).
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 * @param xPixel	
	 *			x-position of pixel in image
	 * @param yPixel	
	 *			y-position of pixel in image
	 * @return
	 * 			Correction factors per cycle; row 5 holds the combined factor
	 */
	public static double[][] getFOVcorrection(FNTDworkflow wf, double[] xPixel, double[] yPixel) {
		double[][] corrFactorFOV = new double[6][xPixel.length];
		for (int i = 0; i < 6; i++) {
			Arrays.fill(corrFactorFOV[i], 1);
		}
    	
    	for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFOVuniform; nIter++) {
    		corrFactorFOV[nIter] = ImageAdaptor.getPolynomialCorrFactor(2, wf.getParametersFOVcorr()[nIter], xPixel, yPixel);
    		ArrayCalc.multArrays(corrFactorFOV[nIter], corrFactorFOV[5], corrFactorFOV[5]);
    	}       	
    	
    	return corrFactorFOV;
	}
	
	/**
	 * Get sensitivity/spatial variation correction result for given pixel position(s).
	 * 
	 * @param wf
	 * 			FNTDworkflow contains results, options etc.
	 * @param xPixel	
	 *			x-position of pixel in image
	 * @param yPixel	
	 *			y-position of pixel in image
	 * @return
	 * 			Correction factors per cycle; row 5 holds the combined factor
	 */
	public static double[][] getSensCorrection(FNTDworkflow wf, double[] xPixel, double[] yPixel) {
		double[][] corrFactorSens = new double[6][xPixel.length];
		for (int i = 0; i < 6; i++) {
    		Arrays.fill(corrFactorSens[i], 1);
    	}
    	
    	for (int nIter = 0; nIter < wf.getOptions().correctionOptions.nCyclesFluctuation; nIter++) {
    		corrFactorSens[nIter] = ImageAdaptor.getPolynomialCorrFactor(3, wf.getParametersSensCorr()[nIter], xPixel, yPixel);
    		ArrayCalc.multArrays(corrFactorSens[nIter], corrFactorSens[5], corrFactorSens[5]);
    	}       	
    	
    	return corrFactorSens;
	}

}

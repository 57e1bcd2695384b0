/*
 * Runs a spot detection and tracking pipeline end to end on one image file. It sets options,
 * subtracts the background and saves the net and background TIFFs. It then detects feature points
 * with the mosaic detector, using the net image's min and max, and tracks them as a single frame.
 * Finally it writes the results to CSV, shows the image with overlays recoloured red and opens
 * ImageJ's Brightness/Contrast tool.
 */
package fntd;

import fntd.core.display.FNTDdisplay;
import fntd.core.display.Overlays;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.OverlayCreator;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;

import java.awt.Color;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;

public class TrackingTest {

	public static void main ( String[] args ) throws Exception {
		int radius = 3;
		float percentile = 3f;
		float cutoff = 0f;

		// The option fields are set before the workers are built, because the options object is
		// handed to each of them.
		FNTDoptions options = new FNTDoptions();
		options.processingOptions.criticalDistance = 1000d;
		options.trackerOptions.m0Threshold = 0d;
		options.trackerOptions.m2Threshold = 2.8d;
		options.correctionOptions.correctionBackground = "Mosaic";
		options.correctionOptions.backgroundWindowSize = 100;

		ImagePlus img = OpenImage.open ( "lu3008_frame3_slice1.tif" );

		BackgroundSubtractor bs = new BackgroundSubtractor ( img, options );
		// doInBackground is called directly, so it runs on this thread and both result images are
		// ready on the following lines.
		bs.doInBackground();
		ImagePlus nimg = bs.getProcessedImage();
		ImagePlus bimg = bs.getBackgroundImage();

		SaveImage.saveTIFF ( nimg, "lu3008_frame3_slice1_net.tif" );
		SaveImage.saveTIFF ( bimg, "lu3008_frame3_slice1_bkg.tif" );

		float imageMin = (float)nimg.getProcessor().getMin();
		float imageMax = (float)nimg.getProcessor().getMax();

		FeaturePointDetector fpd = new FeaturePointDetector ( imageMax, imageMin );
		// percentile/100f turns 3 into the fraction 0.03.
		fpd.setDetectionParameters ( cutoff, percentile/100f, radius, 0, false );

		// The tracker takes a three-level frame array, so a 1×1×1 array holds the one frame
		// numbered 1 with the detected particles.
		MyFrame[][][] resFrames = new MyFrame[1][1][1];
		resFrames[0][0][0] = new MyFrame ( 1 );
		resFrames[0][0][0].setParticles( fpd.featurePointDetection( nimg.getImageStack() ) );

		FNTDtrackSpots ftAll = new FNTDtrackSpots( resFrames, options );
		FNTDtrackSpots ft = new FNTDtrackSpots( ftAll, true );

		// The results combine the tracked spots with the original, net and background images
		// before being exported.
		TrackspotResults ts = new TrackspotResults ( ft, options, img, nimg, bimg );
        ts.saveToCSV ( "Test.csv" );

		OverlayCreator oc = new OverlayCreator ( ts );
		oc.doInBackground();
		Overlays ov = oc.getOverlays();

		FNTDdisplay fd = new FNTDdisplay( nimg, false );
		fd.show();
		fd.setOverlays ( ov, true, true );
		Overlay oo = fd.img.getOverlay();
		// After setOverlays, every overlay element gets a red stroke.
		for ( int i = 0; i < oo.size(); i++ ) {
			oo.get(i).setStrokeColor( Color.RED );
		}
		IJ.run("Brightness/Contrast...");

	}
}

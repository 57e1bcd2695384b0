/*
 * Saves a workflow's state to one Java-serialized file as a background worker. It writes a type
 * tag, a version and the sample ID, then one image with its dimensions, each plane and a status
 * code. Next come the options, followed by the tracking results and correction parameters packed
 * in a gzip-compressed byte array. FNTDresultsReader reads the same sequence back, so any change
 * in order or type here must be made there too.
 */
package fntd.core.io;

import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

public class FNTDresultsWriter extends FNTDswingWorker {
	
	/**
	 * Both strings are the first two objects in the file, and the reader checks the type and
	 * parses the version as three integers.
	 */
	public static final String FILE_TYPE = "FNTD Results File";
	public static final String FILE_VERSION = "2.3.0";
	public static final String FILE_ENDING_SUBSET_IMAGE = "_subsetImage.tif";
	public static final String FILE_ENDING_TRACKSPOT_RESULTS_RAW = "_TrackspotsRaw.csv";
	public static final String FILE_ENDING_TRACKSPOT_RESULTS = "_Trackspots.csv";
	public static final String FILE_ENDING_PROCESSED_IMAGE = "_processedImage.tif";
	public static final String FILE_ENDING_TRACK_RESULTS = "_Tracks.csv";
	
	/**
	 * These codes record which image was stored, so a reader can tell a placeholder from real
	 * data.
	 */
	public static final int IMAGE_STATUS_NONE = -1;
	public static final int IMAGE_STATUS_ORIGINAL = 0;
	public static final int IMAGE_STATUS_PROCESSED = 1;
	
	final String filename;
	FNTDworkflow wf;


	public FNTDresultsWriter(final FNTDworkflow wf, final String filename) {
		this.filename = filename;
		this.wf = wf;
	}


	@Override
	public Integer doInBackground() throws Exception {
		
		FNTDoutput.startMessage("Writing FNTD file...");

		FileOutputStream f = new FileOutputStream(filename);
		ObjectOutputStream objectOut = new ObjectOutputStream(f);
		

		objectOut.writeObject(FNTDresultsWriter.FILE_TYPE);
		objectOut.writeObject(FNTDresultsWriter.FILE_VERSION);
		objectOut.writeObject(wf.getSampleID());

		ImagePlus image = null;
		// Preference is processed image, then original, then a placeholder, and the status is set
		// to match.
		int imageStatus = IMAGE_STATUS_PROCESSED;
		
		if (wf.getProcessedImage() != null) {	
			image = wf.getProcessedImage();
		} else if (wf.getOriginalImage() != null) {
			image = wf.getOriginalImage();
			imageStatus = IMAGE_STATUS_ORIGINAL;
		} else {
			image = new ImagePlus("Empty", new FloatProcessor(1, 1)); // one pixel, so that the image data can be written as for any image
			imageStatus = IMAGE_STATUS_NONE;
		}

		FNTDoutput.message("   ...image data", 0);
		objectOut.writeObject(image.getTitle());
		int nChannels = image.getNChannels();
		int nFrames = image.getNFrames();
		int nSlices = image.getNSlices();
		int nPixelsX = image.getWidth();
		int nPixelsY = image.getHeight();
		objectOut.writeObject(nChannels);
		objectOut.writeObject(nFrames);
		objectOut.writeObject(nSlices);
		objectOut.writeObject(nPixelsX);
		objectOut.writeObject(nPixelsY);
		// setPosition(i+1) walks the linear stack index 1..n. The float[] cast requires a 32-bit
		// image; other bit depths throw ClassCastException out of this method.
		int nProcessors = nChannels*nFrames*nSlices;
		for (int i=0;i<nProcessors;i++) {
			image.setPosition(i+1);
			objectOut.writeObject((float[]) image.getProcessor().getPixels());
			
			FNTDoutput.updateProgress((double) i/(double) nProcessors, i%4+1);
		}
		objectOut.writeObject(imageStatus);
		FNTDoutput.finishProgress();
		
		
		FNTDoutput.message("\n   ...options", 0);
		objectOut.writeObject(wf.getOptions());
		
		FNTDoutput.message("\n   ...results", 0);
		// The results are serialized into memory through gzip and then written as one byte array
		// in the outer stream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
		ObjectOutputStream zippedObjectOut = new ObjectOutputStream(gzipOut);
		zippedObjectOut.writeObject(wf.getTrackspots());
		zippedObjectOut.writeObject(wf.getTrackspotsAll());
		zippedObjectOut.writeObject(wf.getTrackspotResultsAll());
		zippedObjectOut.writeObject(wf.getTrackspotResultsRaw());
		zippedObjectOut.writeObject(wf.getTrackspotResults());
		zippedObjectOut.writeObject(wf.getTrackResults());
		zippedObjectOut.writeObject(wf.getParametersFOVcorr());
		zippedObjectOut.writeObject(wf.getParametersSensCorr());
		// Closing finishes the gzip stream and writes its trailer. Without it, toByteArray would
		// return incomplete data that the reader cannot decompress.
		zippedObjectOut.close();
		objectOut.writeObject(baos.toByteArray());
		
		// An exception before this point skips the closes and propagates out of doInBackground.
		objectOut.close();
		f.close();

		FNTDoutput.finishMessage(true);
		return FNTDworkerReturn.ALL_OK;
	}
}

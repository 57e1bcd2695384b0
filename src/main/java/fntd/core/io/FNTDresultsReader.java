/*
 * Loads a results file written by FNTDresultsWriter as a background worker. doInBackground reads
 * the objects in exactly the order the writer wrote them and stores each in a field. It rebuilds
 * the image plane by plane, then unpacks a gzip-compressed block that holds the tracking results.
 * Both object streams use ResultsInputStream, so any class outside its list stops the read. The
 * getters hand the fields to callers once the worker has finished.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;

public class FNTDresultsReader extends FNTDswingWorker {
	
	/** reads only the classes an FNTD file holds (see FNTDresultsWriter), and arrays of them or of primitives */
	static class ResultsInputStream extends ObjectInputStream {

		ResultsInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1"); // an object array: its element class
			// Accepted names are primitive arrays, names made of word characters directly under
			// fntd.core.options or fntd.core.tracking, Particle, ArrayList and four java.lang
			// types. An object array passes when its element class does. Anything else raises
			// InvalidClassException, an IOException, which ends the whole read in the catch below.
			if (!name.matches("\\[+[ZBCSIJFD]|fntd\\.core\\.(options|tracking)\\.\\w+|mosaic\\.core\\.detection\\.Particle"
					+ "|java\\.util\\.ArrayList|java\\.lang\\.(Integer|Number|String|Object)")) {
				throw new InvalidClassException(desc.getName(), "not a class of an FNTD file");
			}
			return super.resolveClass(desc);
		}
	}

	final String filename;
	String sampleID;
	
	ImagePlus image;
	int imageStatus;
	FNTDtrackSpots ft;
	FNTDtrackSpots ftAll;
	TrackspotResults dfTrackspotsAll;
	TrackspotResults dfTrackspotsRaw;
	TrackspotResults dfTrackspots;
	TrackResults dfTracks;
	FNTDoptions options;
	
	double[][] parametersFOVcorr;
	double[][] parametersSensCorr;


	public FNTDresultsReader(final String filename) {
		this.filename = filename;
	}

	//this is where the read is done 

	@Override
	public Integer doInBackground() {

		FNTDoutput.startMessage("Reading fntd file...");
		
		publish(new FNTDworkerPublish(1, "Reading FNTD results file..."));
		publish(new FNTDworkerPublish(32));
		setProgress(0);

		try (FileInputStream f = new FileInputStream(filename);
			ObjectInputStream objectIn = new ResultsInputStream(f)) {

			//checks
			String fileType = (String) objectIn.readObject();
			// A mismatch is reported through FNTDoutput.error. The reads below follow it in this
			// method.
			if (!fileType.equals(FNTDresultsWriter.FILE_TYPE)) {
				FNTDoutput.error("Is not an FNTD file: " + filename);
			}
			
			String version = (String) objectIn.readObject();
			// The three dot-separated parts must be integers, for example "2.3.0" gives 2, 3 and
			// 0, and the parsed values are not kept. Fewer parts throw
			// ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException,
			// both caught below.
			Integer.parseInt(version.split("\\.")[0]);
			Integer.parseInt(version.split("\\.")[1]);
			Integer.parseInt(version.split("\\.")[2]);
				
			sampleID = (String) objectIn.readObject();

			setProgress(5);
			FNTDoutput.message("...image", 0);
			String title = (String) objectIn.readObject();
			int nChannels = (Integer) objectIn.readObject();
			int nFrames = (Integer) objectIn.readObject();
			int nSlices = (Integer) objectIn.readObject();
			int nPixelsX = (Integer) objectIn.readObject();
			int nPixelsY = (Integer) objectIn.readObject();

			// One float array follows per plane, for example 2 channels × 3 frames × 4 slices
			// gives 24 arrays, added in the writer's linear stack order.
			int nProcessors = nChannels*nFrames*nSlices;
			ImageStack is = new ImageStack(nPixelsX, nPixelsY);
			for (int i=0;i<nProcessors;i++) {
				is.addSlice(new FloatProcessor(nPixelsX, nPixelsY, ((float[]) objectIn.readObject())));
				
				FNTDoutput.updateProgress((double) i/(double) nProcessors, i%4+1);
			}	
			image = new ImagePlus(title, is);
			// setDimensions takes channels, slices, frames, an order that differs from the order
			// the counts were read in.
			image.setDimensions(nChannels, nSlices, nFrames);
			image.setOpenAsHyperStack(true);
			// The status code comes after the pixel data, as in the writer.
			imageStatus = (Integer) objectIn.readObject();
			FNTDoutput.finishProgress();

			setProgress(75);
			FNTDoutput.message("\n   ...options", 0);
			options = (FNTDoptions) objectIn.readObject();
			
			FNTDoutput.message("\n   ...results", 0);
			// The results are a gzip-compressed byte array holding a second serialized stream. It
			// is read through another ResultsInputStream so the same class list applies.
			byte[] resultArray = (byte[]) objectIn.readObject();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(resultArray);
			GZIPInputStream gzipIn = new GZIPInputStream(bais);
			ObjectInputStream zippedObjectIn = new ResultsInputStream(gzipIn);
			
			// The order must match the writer's eight writeObject calls on its zipped stream.
			ft = (FNTDtrackSpots) zippedObjectIn.readObject();
			ftAll = (FNTDtrackSpots) zippedObjectIn.readObject();
			dfTrackspotsAll = (TrackspotResults) zippedObjectIn.readObject();
			dfTrackspotsRaw = (TrackspotResults) zippedObjectIn.readObject();
			dfTrackspots = (TrackspotResults) zippedObjectIn.readObject();
			dfTracks = (TrackResults) zippedObjectIn.readObject();
			parametersFOVcorr = (double[][]) zippedObjectIn.readObject();
			parametersSensCorr = (double[][]) zippedObjectIn.readObject();
			
			zippedObjectIn.close();
			objectIn.close();
					
		}catch (IOException | ClassNotFoundException | RuntimeException e) { // also a file of another type or version
			FNTDoutput.error("Error while reading results file.");
		}

		FNTDoutput.finishMessage(false);
		// ALL_OK is returned even after a caught error, so fields not yet read keep null or 0.
		return FNTDworkerReturn.ALL_OK;

	}
	
	/**
	 * Valid only after doInBackground has run. imageStatus holds one of FNTDresultsWriter's
	 * IMAGE_STATUS codes.
	 */
	public ImagePlus getImage() {
		return image;
	}
	
	public int getImageStatus() {
		return imageStatus;
	}
	
	public FNTDtrackSpots getTrackspots() {
		return ft;
	}

	public FNTDtrackSpots getTrackspotsAll() {
		return ftAll;
	}
	
	public TrackspotResults getTrackspotsResultsAll() {
		return dfTrackspotsAll;
	}
	
	public TrackspotResults getTrackspotsResultsRaw() {
		return dfTrackspotsRaw;
	}
	
	public TrackspotResults getTrackspotsResults() {
		return dfTrackspots;
	}
	
	public TrackResults getTracksResults() {
		return dfTracks;
	}
	
	public FNTDoptions getOptions() {
		return options;
	}
	
	public String getSampleID() {
		return sampleID;
	}
	
	public double[][] getParametersFOVcorr() {
		return parametersFOVcorr;
	}
	
	public double[][] getParametersSensCorr() {
		return parametersSensCorr;
	}
}

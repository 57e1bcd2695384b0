/*
 * Command-line front end built on picocli: main hands the arguments to a Standalone root command,
 * and each nested class is a subcommand whose call method does one job. Process loads a TIFF and
 * an options XML, runs the workflow with or without a GUI, and writes CSV files, a TIFF or a
 * packed fntd file. Unpack, View and AdaptImage rebuild a workflow from a fntd file; Unpack and
 * AdaptImage poll curActionIsFinished before reading results. Subset, DefaultOptions and
 * EditOptions work on images or option files alone, without a workflow.
 */
package fntd.interfaces;

import fntd.About;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.misc.ImageAdaptor;
import fntd.core.misc.SubstackExtractor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.ImagePlus;

import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.RunLast;

/**
 * Standalone FNTD application
 *
 */
@Command(name = "java -jar FNTD.jar",
	description = "Invokes FNTD standalone application",
	subcommands = {Standalone.Process.class, Standalone.View.class, Standalone.Unpack.class, 
			Standalone.Subset.class, Standalone.EditOptions.class, Standalone.DefaultOptions.class,
			Standalone.AdaptImage.class})
public class Standalone implements Callable<Void> {
	
	// With usageHelp set, picocli prints the usage text when -h or --help is given instead of
	// calling call.
	@Option(names={"-h", "--help"}, usageHelp = true, description = "display this help message" )
	boolean usageHelpRequested;

	public static void main (String[] args) {
    	
    	CommandLine commandLine = new CommandLine(new Standalone());
    	// RunLast executes only the most specific command that was matched, so "process ..." runs
    	// Process.call and not the root call; parse errors and usage problems are printed to
    	// System.err.
    	commandLine.parseWithHandler(new RunLast(), System.err, args);
    }
    
    @Override
	public Void call() {
		System.out.println("No command given... please use --help to display options.");
		return(null);
	}
    
    /**
     * Class with commands to process image.
     */
    @Command(name = "process",
	    sortOptions = false,
	    headerHeading = "Usage:%n%n",
	    synopsisHeading = "%n",
	    descriptionHeading = "%nDescription:%n%n",
	    parameterListHeading = "%nParameters:%n",
	    optionListHeading = "%nOptions:%n", 
    	header = "Process FNTD image",
		description = "This command triggers the identification and evaluation of ion tracks in the given "
			+ "image (2D-4D hyperstack) according to the options specified in an XML file.")
    static class Process implements Callable<Void> {
        /**
         * The three required options make picocli reject the command before call if any of -s, -i
         * or -o is missing.
         */
        @Option(names = { "-s", "--sampleID"}, required = true, description = "Sample ID")
        private String sampleID;
    	
        @Option(names = { "-i", "--image"}, required = true, description = "Input image file path (Tiff)")
        private String imageFilePath;
        
        @Option(names = { "-o", "--options"}, required = true, description = "Options file path")
        private String optionsFilePath;
        
        /**
         * Arity 0..1 lets the flag stand alone (meaning true) or take an explicit true or false
         * value.
         */
        @Option(names = { "-u", "--unpacked"}, arity = "0..1", description = "Write unpacked results (i.e. human-readable csv files instead of binary fntd file).")
        private boolean unpacked;
        
        @Option(names = { "-U", "--unpackedAll"}, arity = "0..1", description = "Write unpacked results PLUS processed image (as TIFF).")
        private boolean unpackedAll;
        
        @Option(names = { "-x", "--interactive"}, arity = "0..1", description = "Run with GUI.")
        private boolean interactive;

        @Override
        public Void call() throws Exception {
    		// The log4j basic configuration has to be set before the workflow classes are created
    		// so that their logging has an appender.
    		About.printVersionStatement();
        	BasicConfigurator.configure();
    		FNTDoutput.startMessage("Loading image...");
    		ImagePlus imp = OpenImage.open(imageFilePath);
    		FNTDoutput.finishMessage(false);
    		
    		FNTDoptions options = new FNTDoptions(optionsFilePath);
    		
    		FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp);
    		
    		if (interactive) {
    			wf.startWithGUI(WorkflowDialog.START_SHOW_ORIGINAL_IMAGE); 
    		} else {
        		wf.startWithoutGUI();
        				
        		// wait until finished
        		while (wf.getParametersSensCorr() == null) {
        			Thread.sleep(500);
        		}

        		// Output choice: -u writes the three CSV files, -U writes them plus the processed
        		// TIFF, and neither writes one packed fntd file; giving both -u and -U acts like
        		// -U alone.
        		if (unpacked || unpackedAll) {
        			wf.getTrackspotResultsRaw().saveToCSV(sampleID + "_TrackspotsRaw.csv");
        	        wf.getTrackspotResults().saveToCSV(sampleID + "_Trackspots.csv");
        	        wf.getTrackResults().saveToCSV(sampleID + "_Tracks.csv");
        		}
        		if (unpackedAll) {
        			SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + "_processedImage.tif");
        		}
        		if (!unpacked && !unpackedAll) {
        			FNTDresultsWriter rw = new FNTDresultsWriter(wf, sampleID + ".fntd");
        			// doInBackground is invoked directly on this thread, before the exit further
        			// down.
        			rw.doInBackground();
        		}
    		}
            
    		// In interactive mode the method returns right after the GUI is started, without
    		// waiting for any results.
    		if (!interactive) System.exit(0); // the window ends the program when it closes
            return null;
        }
    }
    
    /**
     * Class with commands to view processing results.
     */
    @Command(name = "view",
        	description = "View results of FNTD processing. Either a single fntd file or the unpacked, human-readable files "
        			+ "can be given (must be all of them in the latter case)",
    		headerHeading = "Demonstration Usage:%n%n")
	static class View implements Callable<Void> {
    	
        @Option(names = { "-f", "--fntd"}, description = "FNTD file path. This option is preferrable for "
        		+ "simplicity (one file only) and speed reasons.")
        private String fntdFilePath;
        
        @Option(names = { "-s", "--sampleID"}, description = "(alternatively) Sample ID")
        private String sampleID;
        
        @Option(names = { "-i", "--image"}, description = "(alternatively) Image file path. "
        		+ "Image file to be read can be both the original or the processed one.")
        private String imageFilePath;
    	
        @Option(names = { "-o", "--options"}, description = "(alternatively) Options file path.")
        private String optionsFilePath;
        
        @Option(names = { "-r", "--results"}, description = "(alternatively) Results file path - ONLY the "
        		+ "first part up to underscore character,"
        		+ "\"_TrackResults.csv\", \"TrackspotResults.csv\", and \"TrackspotResultsRaw.csv\" will be added.")
        private String resultsFilePath;

		@Override
		public Void call() throws Exception {
			
	    	About.printVersionStatement();
			
			// Initialize
			FNTDworkflow wf = null;
			
			// If -f is given, the fntd file alone is used and -s, -i, -o and -r are ignored.
			if (fntdFilePath != null) {
				wf = new FNTDworkflow(fntdFilePath, true, false);
			} else {
				// Without -f, the sample ID and all three paths are needed together.
				if ((imageFilePath == null) || (optionsFilePath == null) || (resultsFilePath == null) || (sampleID == null)) {
					FNTDoutput.error("Please give all file paths for image, options, and results - and a sample ID.");
				}
				wf = new FNTDworkflow(sampleID, imageFilePath, optionsFilePath, resultsFilePath, true, false);
			}
	
			// Returns right after the workflow is constructed, without polling or calling
			// System.exit, unlike unpack and adaptImage.
			return(null);
		}
    }
    
    /**
     * Class with commands to unpack a fntd file. 
     */
    @Command(name = "unpack",
		description = "Unpacks content of fntd file",
		headerHeading = "Demonstration Usage:%n%n")
    static class Unpack implements Callable<Void> {
    	
        @Option(names = {"-f", "--fntd" }, required = true, description = "FNTD file path")
        private String fntdFilePath;
        
        @Option(names = { "-i", "--image"}, arity = "0..1", description = "Unpack image (default: not set)")
        private boolean unpackImage = false;

        @Override
        public Void call() throws Exception {
        	
    		About.printVersionStatement();
    		
    		// Initialize
    		FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
    		
    		// Wait until workflow has finished reading results file
    		while (!wf.curActionIsFinished()) {
    			Thread.sleep(500);
    		}
    		
    		// The sample ID stored in the fntd file, not the file name, is used as the prefix of
    		// every output file.
    		String sampleID = wf.getSampleID();
    		
    		// Options (status bit 0x01)
    		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) > 0) {
    			wf.getOptions().saveAsXML(sampleID + ".xml");
    		}
    		
    		// Track/Trackspots/Tracks (status bit 0x40)
    		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) > 0) {
    			// The CSV names match the ones Process writes with -u, so an unpacked fntd file
    			// gives the same files as a direct unpacked run.
    			wf.getTrackspotResultsRaw().saveToCSV(sampleID + "_TrackspotsRaw.csv");
    	        wf.getTrackspotResults().saveToCSV(sampleID + "_Trackspots.csv");
    	        wf.getTrackResults().saveToCSV(sampleID + "_Tracks.csv");
    		}
    		
    		// Processed image (status bit 0x04)
    		if (unpackImage && (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) > 0) {
    			SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + FNTDresultsWriter.FILE_ENDING_PROCESSED_IMAGE);
    		}
            
            System.exit(0); // the reader's progress window would keep the program running
            return null;
        }
    }
    
    /**
     * Class extracts a subset of frames from a (large image) - e.g. to test analysis options. 
     */
    @Command(name = "subset",
	    description = "Extracts a subset of frames from a (large) image to enable easier and interactive search"
	    		+ " for best processing options, esp. for tracking and linking.",
	    headerHeading = "Demonstration Usage:%n%n")
    static class Subset implements Callable<Void> {
    	
        @Option(names = { "-i", "--image"}, required = true, description = "Image file path.")
        private String imageFilePath;
    	
        @Option(names = { "-o", "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;
        
        /**
         * Positional arguments: index 0 is the first frame and index 1 the last, and both are
         * passed unchanged to the extractor as one-based frame numbers.
         */
        @Parameters(index = "0", paramLabel = "startFrame", description = "First frame in X and Y (one-based index, i.e. 1..N)")
        private int start = 0;
        
        @Parameters(index = "1", paramLabel = "endFrame", description = "Last frame in X and Y (one-based index, i.e. 1..N)")
        private int end = 0;

		@Override
		public Void call() throws Exception {
			
	    	About.printVersionStatement();
			ImagePlus imp = OpenImage.open(imageFilePath);
			SubstackExtractor se = new SubstackExtractor(imp);
			ImagePlus resImp = se.getSubstrack(start, end);
			
			if (outputFilePath == null) {
				// Default output sits next to the input: for "data/scan.tif", removeExtension
				// gives "data/scan", so the subset is saved as "data/scan_subsetImage.tif".
				outputFilePath = FilenameUtils.removeExtension(imageFilePath) + "_subsetImage.tif";
			}
			SaveImage.saveTIFF(resImp, outputFilePath);
	    	
			return(null);
		}
    }
    
    /**
     * Class creates a default option XML file. 
     */
    @Command(name = "defaultOptions",
	    description = "Creates an xml-option file with default settings.",
	    headerHeading = "Demonstration Usage:%n%n")
    static class DefaultOptions implements Callable<Void> {
    	
        @Option(names = { "-o", "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;
        
		@Override
		public Void call() throws Exception {
	    	About.printVersionStatement();
			// The no-argument constructor supplies default settings, unlike the path constructor
			// used elsewhere, which reads an XML file.
			FNTDoptions options = new FNTDoptions();
			
			if (outputFilePath == null) {
				// A relative name, so the file is written to the current working directory.
				outputFilePath = "DefaultOptions.xml";
			}
			options.saveAsXML(outputFilePath);
			FNTDoutput.message("Option file stored as: "+outputFilePath, 0);
	    	
			return(null);
		}
    }
    
    /**
     * Class starts GUI to edit an option XML file. 
     */
    @Command(name = "editOptions",
	    description = "Start GUI to edit xml-option file.",
	    headerHeading = "Demonstration Usage:%n%n")
    static class EditOptions implements Callable<Void> {
    	
        @Option(names = { "-o", "--options"}, required = true, description = "Option file path.")
        private String optionFilePath;
        
		@Override
		public Void call() throws Exception {
	    	About.printVersionStatement();
			FNTDoptions options = new FNTDoptions(optionFilePath);
			
			// A true result from the dialog means it was confirmed; the edited values then
			// overwrite the same file they were read from.
			if (options.getValuesViaDialog()) {
				options.saveAsXML(optionFilePath);
				FNTDoutput.message("Option file stored as: "+optionFilePath, 0);
			} else {
				FNTDoutput.message("Option file not stored since dialog was cancelled.", 0);
			}
	    	
			return(null);
		}
    }
    
    /**
     * Class applies an adaption used during the workflow to an image. 
     */
    @Command(name = "adaptImage",
	    description = "Applies correction used in analysis to image.",
	    headerHeading = "Demonstration Usage:%n%n")
    static class AdaptImage implements Callable<Void> {
    	
        @Option(names = { "-f", "--fntd"}, required = true, description = "FNTD file path.")
        private String fntdFilePath;

		@Override
		public Void call() throws Exception {
			
	    	About.printVersionStatement();
			
			// Initialize
			FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
			
			// Wait until workflow has finished reading results file
			while (!wf.curActionIsFinished()) {
				Thread.sleep(500);
			}
			
			ImageAdaptor ia = new ImageAdaptor(wf);
			ia.run(true);
			
			// Output names are built by appending to the full fntd path, extension included:
			// "run.fntd" gives "run.fntd-adapted.tif".
			SaveImage.saveTIFF(ia.getAdpImage(), fntdFilePath + "-adapted.tif");

			ImagePlus[] fovCorrImages = ia.getFovCorrImages();
			ImagePlus[] sensCorrImages = ia.getSensCorrImages();
			
			// Both arrays must hold at least six images: indices 0 to 4 are saved with one-based
			// cycle numbers 1 to 5, and index 5 is saved below without a cycle number.
			for (int i = 0; i < 5; i++) {
				SaveImage.saveTIFF(fovCorrImages[i], fntdFilePath + "-FOVcorr_cycle_" + (i+1) + ".tif");
				SaveImage.saveTIFF(sensCorrImages[i], fntdFilePath + "-sensCorr_cycle_" + (i+1) + ".tif");
			}
			
			SaveImage.saveTIFF(fovCorrImages[5], fntdFilePath + "-FOVcorr.tif");
			SaveImage.saveTIFF(sensCorrImages[5], fntdFilePath + "-sensCorr.tif");
			
			System.exit(0); // the reader's progress window would keep the program running
			return(null);
		}
    }
}

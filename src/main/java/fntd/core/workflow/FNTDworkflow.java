package fntd.core.workflow;

import fntd.core.display.Overlays;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.misc.ImageAdaptor;
import fntd.core.misc.ImageMaximumIntensityProjector;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.FNTDswingWorker;
import fntd.core.workflow.workers.ImagePreProcessor;
import fntd.core.workflow.workers.LinkProcessor;
import fntd.core.workflow.workers.OverlayCreator;
import fntd.core.workflow.workers.TrackEvaluator;
import fntd.core.workflow.workers.TrackProcessor;
import fntd.interfaces.imagej.NormalizeStack_;

import ij.ImagePlus;
import ij.io.SaveDialog;
import ij.plugin.filter.GaussianBlur;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the main class to processing FNT data.
 * A graphical user interface (GUI) can be attached to this class
 * in order to provide a gui interface.
 * Input parameters ("options") can also be supplied by the calling routine,
 * or read from a previously saved options file.
 *
 * If an image was successfully processed, or a data file containing processing results is loaded,
 * the data is displayed in the GUI, and the user has the option to re-run parts of the
 * workflow.
 *
 * The individual steps run asynchronously; each step continues in the property change listener
 * attached to its worker.
 */
public class FNTDworkflow {
    public static final int WORKFLOW_STATUS_EMPTY = 0;
    public static final int WORKFLOW_STATUS_OPTIONS_PRESENT = 1;
    public static final int WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT = 2;
    public static final int WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT = 4;
    public static final int WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT = 8;
    public static final int WORKFLOW_STATUS_TRACKED = 16;
    public static final int WORKFLOW_STATUS_LINKED = 32;
    public static final int WORKFLOW_STATUS_EVALUATED = 64;

    int status = WORKFLOW_STATUS_EMPTY; //status - bit field (combination of above flags),
                                               // indicates status of the sample

    //----- main class data objects
    String sampleID = ""; //sample ID (name)
    FNTDoptions options = null; //processing options

    ImagePlus img = null; //the original image
    ImagePlus ximg = null; //processed image
    ImagePlus bimg = null; //background image
    ImagePlus nimg = null; //processed image
    ImagePlus avgImg = null; //the maximal projection of the smoothed image
    ImagePlus adpImg = null; //the adapted image

    //-----track-related data
    Overlays overlays = null; //overlays displaying the tracks
    Overlays averagedImageOverlays = null;

    FNTDtrackSpots ftAll; //fntDtrackSpots -> all trackspots
    FNTDtrackSpots ft; //fntDtrackSpots -> valid trackspots

    TrackspotResults dfTrackspotsAll; //trackspots dataframe of all tracked trackspots
    TrackspotResults dfTrackspotsRaw;//trackspots dataframe for evaluated data:  results of tracked (not linked!) trackspots
    TrackspotResults dfTrackspots; //trackspots dataframe for evaluated data:  results of tracked and linked trackspots
    TrackResults dfTracks; //tracks dataframe for evaluated data

    WorkflowDialog mainDialog; //gui dialog connected to this processor
    ProgressCommunicator pc; //handles external and internal progress reporting

    TracksEditDialog ted; //reference to the track edit dialog


    /**
     * Processors
     */
    ImagePreProcessor ipp; //calculates the processed image -> sets ximg
    BackgroundSubtractor bs;
    TrackProcessor tp; //looks for trackspots (raw tracking), requires
                        // previous processing and subtraction
    LinkProcessor lp;  //links trackspots into tracks
    OverlayCreator oc; //for visualization of results
    TrackEvaluator te; //evaluates the tracks stored in "ft"


    //-----utility classes
    FNTDresultsReader rr; //reads workflow state from a saved file
    FNTDresultsWriter rw; //writes workflow state to a file


    // !! this flag is set to false on start of a workflow run without dialog,
    // and set to true as soon as the evaluation is done. It can only be checked in a polling fashion.
    volatile boolean currentActionfinished = false;

    // correction parameters (field of view and sensitivity), as obtained from the track evaluation
    double [][] parametersFOVcorr;
    double [][] parametersSensCorr;


    /**
     * Creates a workflow from a sample ID, options and an (original) image.
     */
    public FNTDworkflow (String sampleID, FNTDoptions options, ImagePlus img){
        this.sampleID = sampleID;
        this.img = img;
        this.options = new FNTDoptions(options);

        status = WORKFLOW_STATUS_OPTIONS_PRESENT | WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
    }


    /**
     * Starts a workflow from a previously saved result file - reads all stored data, displays GUI
     */
    public FNTDworkflow (String filename, boolean startGUI, boolean fromImageJ){

        FNTDoutput.message("Loading results: "+filename,0);
        rr = new FNTDresultsReader (filename);

        //this class reads the results file asynchronously. Attach a progress communicator and property change listener
        // to the reader.
        pc = new ProgressCommunicatorFactory().progressCommunicator("Loading results...",mainDialog, rr);
        rr.addPropertyChangeListener(new RRPropertyChangeListener (startGUI,fromImageJ,mainDialog,this,pc,rr,false));
        rr.execute();

        // the actions continues in  RRPropertyChangeListener.doneAction
    }

    /**
     * This constructor creates a workflow from given image, options and results files
     */
     public FNTDworkflow (String sampleID, String imageFilePath, String optionsFilePath, String resultsFilePath, boolean startGUI, boolean fromImageJ){

        this.sampleID = sampleID;
        int startUpOptions = (fromImageJ)? WorkflowDialog.START_FROM_IMAGEJ: WorkflowDialog.START_NO_OPTIONS;


        try {
           FNTDoutput.message("### Reading image...",0);
           nimg = OpenImage.open(imageFilePath);
           img = nimg;

           status = status | WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
           startUpOptions |= WorkflowDialog.START_SHOW_PROCESSED_IMAGE;
        }catch (Exception ex){
            FNTDoutput.error("Cannot open image (wrong file name?).");
        }

        try {

            options = new FNTDoptions (optionsFilePath);
            status = status | WORKFLOW_STATUS_OPTIONS_PRESENT;

        } catch (IOException ex){
            FNTDoutput.error("Cannot open options (wrong file name?).");
        }

        try {
            FNTDoutput.message ("\n### Reading results...",0);

            FNTDoutput.updateProgress(0.0);
            dfTrackspotsRaw = new TrackspotResults(resultsFilePath+"_TrackspotsRaw.csv", options);

            FNTDoutput.updateProgress(0.33);
            dfTrackspots = new TrackspotResults(resultsFilePath+"_Trackspots.csv", options);

            FNTDoutput.updateProgress(0.66);
            dfTracks = new TrackResults(resultsFilePath+"_Tracks.csv",options);

            startUpOptions |= WorkflowDialog.START_SHOW_TRACK_RESULTS;
            FNTDoutput.finishProgress();

        }  catch (Exception ex){
            FNTDoutput.error("Cannot open results (wrong file name or file(s) missing?).");
        }

        status = status | WORKFLOW_STATUS_EVALUATED;

        if (startGUI)
            try {
                startWithGUI(startUpOptions);
                mainDialog.processStartOptions(startUpOptions);
                mainDialog.displayTrackResults(true);
            } catch (InterruptedException ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }
    }



     /**
     * Creates a smoothed image from the processed image
     */
    void createBlurredImage (){

        GaussianBlur gb = new GaussianBlur();
        ximg = nimg.duplicate();
        ximg.setTitle(nimg.getTitle() + " - blurred");

        for (int c = 0; c< ximg.getNChannels(); ++c)
            for (int t = 0; t< ximg.getNFrames(); ++t)
                for (int z = 0; z< ximg.getNSlices(); ++z){
                    ximg.setPosition(c+1, z+1, t+1);
                    gb.blurGaussian(ximg.getProcessor(), 2.0);
                }
    }

    /**
     * Creates the maximal intensity image from the smoothed image
     */
    void createMaximumIntensityImage(){
        avgImg = ImageMaximumIntensityProjector.getImage(ximg);
    }


    /**
      Updates result tables in the main dialogs.
      */
     public void fillResultsTables(){
        if ((status & WORKFLOW_STATUS_TRACKED)!= 0)
            mainDialog.trackspotsAllResults = dfTrackspotsAll.getResultsTable();


         if ((status & WORKFLOW_STATUS_LINKED)!= 0)
             mainDialog.tracksResults = dfTracks.getResultsTable();

         if ((status & WORKFLOW_STATUS_EVALUATED)!= 0){
             mainDialog.trackspotsRawResults = dfTrackspotsRaw.getResultsTable();
             mainDialog.trackspotsResults = dfTrackspots.getResultsTable();
         }

     }


    //----- get methods --------------------------------
    /**
     * Get the ID of the sample to be processed.
     */
    public String getSampleID(){
        return sampleID;
    }

    /**
     * Get the current workflow status as a bit-coded flag.
     */
    public int getStatus(){
        return status;
    }


    /**
     * Get the options of the current sample.
     */
    public FNTDoptions getOptions(){
        return options;
    }

    public void setOptions (FNTDoptions newOptions){
        this.options = newOptions;
    }


    /**
     * Get the (original) image of the current sample.
     */
    public ImagePlus getOriginalImage(){
        return img;
    }


    /**
     * Get the processed image of the current sample.
     */
     public ImagePlus getProcessedImage(){
        return nimg;
    }

      public ImagePlus getBackgroundImage(){
        return bimg;
    }


    /**
     * Get the evaluated tracking results of the linked trackspots, as a trackspot dataframe.
     */
    public TrackspotResults getTrackspotResults(){
        return dfTrackspots;
    }

    /**
     * Evaluated results of the tracked (not linked) trackspots.
     */
    public TrackspotResults getTrackspotResultsRaw(){
        return dfTrackspotsRaw;
    }
  /**
     * Get the tracking results corresponding to all trackspots,
     * as a trackspot dataframe.
     */
    public TrackspotResults getTrackspotResultsAll(){
        return dfTrackspotsAll;
    }


    /**
     * Get the evaluated tracking results, as tracks dataframe.
     */
    public TrackResults getTrackResults(){
        return dfTracks;
    }





    //####################################################################################################
    // start
    //####################################################################################################





    /**
     * Starts the analysis process without GUI. The first step is started asynchronously;
     * each following step is started when the previous one is done.
     */
    public void startWithoutGUI () throws IOException, InterruptedException, Exception {

        currentActionfinished = false;

        //create and run ImagePreProcessor
        runProcessImage(true);

        //continues in propertyEvent
    }

    /**
     * Starts the GUI given the flags stored in "wdStartOptions" and displays the available data.
     * @return always false
     */
    public boolean startWithGUI (int wdStartOptions) throws InterruptedException {

        boolean fromImageJ = ((wdStartOptions & WorkflowDialog.START_FROM_IMAGEJ) != 0);
        mainDialog = new WorkflowDialogFactory().workflowDialog(this, fromImageJ);

        //show all images in the gui
        if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0)
            mainDialog.displayOriginalImage(true,true,true);

        if ((status & WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0)
            mainDialog.displayBackgroundImage(true,false,false);


        if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0){
            mainDialog.displayProcessedImage(true,false,false);
            createBlurredImage();
            createMaximumIntensityImage();
            mainDialog.displayAvgIntImage(true,false,false);
        }

        //update all tables
        fillResultsTables();

        //show the parent dialog
        mainDialog.setVisible(true);

        //process available data
        if ((status & WORKFLOW_STATUS_TRACKED)!= 0 ){

            //create overlay
            oc = new OverlayCreator (dfTrackspotsRaw); //@todo implement overlay creation method using newly fitted profiles, dfTrackspots
                                                     // (since non-fitted profiles should not be used as a starting point for dialog box parameter adjustments)
            pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...",mainDialog,oc);
            oc.addPropertyChangeListener(new OCPropertyChangeListener(true, wdStartOptions, mainDialog,this,pc,oc,false));

            oc.execute();
        }

        return false;
    }

   /**
     * Runs the whole workflow, starting with the image processing step.
     */
    public void doAllWithGUI (int wdStartOptions) throws InterruptedException, Exception {

        currentActionfinished = false;
        runProcessImage(true);

    }
   /**
     * Starts the image processing step.
     */
    public void runProcessImage(boolean doAll){

        //creates and runs an ImagePreProcessor in a separate thread
        if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) !=0)
            FNTDoutput.warning("Previously processed image will be overriden.");

        if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) ==0)
            FNTDoutput.error("Cannot pre-process image: no (original) image present.");

         if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) ==0)
            FNTDoutput.error("Cannot pre-process image: no options present.");

        ipp = new ImagePreProcessor (img, options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...",mainDialog, ipp);
        ipp.addPropertyChangeListener(new IPPPropertyChangeListener(mainDialog, this, pc, ipp, doAll));
        ipp.execute();
    }

    //----------------------------------------------------------------------------------------------
 /**
     * Starts the image subtraction step using the BackgroundSubtractor class and its thread environment.
     */
    public void runSubtractBackground (ImagePlus theImage, boolean doAll) throws InterruptedException{

        bs = new BackgroundSubtractor (theImage,options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...",mainDialog,bs);
        bs.addPropertyChangeListener(new BSPropertyChangeListener (mainDialog, this, pc, bs, doAll));
        bs.execute();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Starts the tracking step using the TrackProcessor class and its thread environment.
     */
    public void runTracking (boolean createOverlays, boolean addOverlays, boolean doAll) throws InterruptedException, Exception{

        if ((status & (WORKFLOW_STATUS_TRACKED)) !=0)
            FNTDoutput.warning("Overriding previous tracking data.");

        if ((status & (WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)) == 0)
            FNTDoutput.error("Cannot track: no processed image present");

         if ((status & (WORKFLOW_STATUS_OPTIONS_PRESENT)) == 0)
            FNTDoutput.error("Cannot track: no options present");

        tp = new TrackProcessor (ximg,options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Identifying tracks...",mainDialog, tp);
        tp.addPropertyChangeListener(new TPPropertyChangeListener (createOverlays,addOverlays,mainDialog,this,pc, tp, doAll));
        tp.execute();
    }

    public void runOverlayCreation (boolean addOverlays, int startUpOptions, boolean doAll){
         if ((status & WORKFLOW_STATUS_TRACKED) == 0){
            FNTDoutput.error("No track information.");
        }
        oc = new OverlayCreator (dfTrackspotsRaw); //@todo implement overlay creation method using newly fitted profiles, dfTrackspots
                                                     // (since non-fitted profiles should not be used as a starting point for dialog box parameter adjustments)

        pc = new ProgressCommunicatorFactory().progressCommunicator("Creating overlays...",mainDialog,oc);
        oc.addPropertyChangeListener(new  OCPropertyChangeListener(addOverlays, startUpOptions, mainDialog,this,pc,oc,doAll));
          oc.execute();

    }


    public void runLinking (boolean createOverlays, boolean addOverlays, boolean doAll) throws InterruptedException, Exception{


         if ((status & WORKFLOW_STATUS_LINKED) !=0)
            FNTDoutput.warning("Overriding previous linking data.");

        if ((status & (WORKFLOW_STATUS_TRACKED)) == 0)
            FNTDoutput.error("Cannot track: no trackspot present");

         if ((status & (WORKFLOW_STATUS_OPTIONS_PRESENT)) == 0)
            FNTDoutput.error("Cannot track: no options present");

        lp = new LinkProcessor (ft,options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Linking tracks...",mainDialog, lp);
        lp.addPropertyChangeListener(new LPPropertyChangeListener (createOverlays,addOverlays,mainDialog,this,pc, lp, doAll));
        lp.execute();
    }


     public void runEvaluation (boolean doAll) throws InterruptedException, IOException{

        if ((status & WORKFLOW_STATUS_LINKED) == 0)
            FNTDoutput.error("No track data present, cannot evaluate.");

        if ((status & (WORKFLOW_STATUS_EVALUATED)) !=0)
            FNTDoutput.warning("Overriding previous tracking data.");

         te = new TrackEvaluator (ft, options, img, bimg, nimg);
         pc = new ProgressCommunicatorFactory().progressCommunicator("Evaluating tracks...",mainDialog, te);
         te.addPropertyChangeListener(new TEPropertyChangeListener (mainDialog, this, pc, te, doAll));
         te.execute();
    }

     //----------------------------------------------------------------------------------------------

    public void runSaveResults (boolean exitAfter){
     SaveDialog sd = new SaveDialog("Save results file",getSampleID(),".fntd");
        if (sd.getFileName() == null) // cancelled
            return;
        String fullPath = Paths.get(sd.getDirectory(),sd.getFileName()).toAbsolutePath().toString();
        FNTDoutput.message("Saving options to: "+fullPath,0);

        rw = new FNTDresultsWriter (this,fullPath);
        pc =  new ProgressCommunicatorFactory().progressCommunicator("Saving results...",mainDialog,rw);
        rw.addPropertyChangeListener(new RWPropertyChangeListener (exitAfter,mainDialog,this,pc,rw,false));
        rw.execute();
    }


    public FNTDtrackSpots getTrackspots(){
        return ft;
    }

    public FNTDtrackSpots getTrackspotsAll(){
        return ftAll;
    }

    void createAdaptedImage(){

        ImageAdaptor ia = new ImageAdaptor (this);

        ia.run(false);

        adpImg = ia.getAdpImage();
    }


//-------------------------------------------------------------------------------------
//  property change listeners for individual actions
//-------------------------------------------------------------------------------------
    //image processing ... -----------------------------------------------
    class IPPPropertyChangeListener extends WorkflowProperyChangeListener {

        public IPPPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
        }


        @Override
        public void doneAction() {
             ximg = ipp.getProcessedImage();

                if (mainDialog != null || doAll)
                    try {
                        runSubtractBackground(ximg, doAll);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                    }
        }
    };

 //-------------------------------------------------------------------------------------

    //background subtraction
    class BSPropertyChangeListener extends WorkflowProperyChangeListener {

        public BSPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
        }
        @Override
        public void doneAction() {

            nimg = bs.getProcessedImage();
            bimg = bs.getBackgroundImage();
            status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
            status |= WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT;

            //normalize the image
            FNTDoutput.startMessage("Normalizing net image...");
            int refSliceNo = (options.processingOptions.removeFirstSlice)?
                    options.correctionOptions.referenceSliceNo - 1: options.correctionOptions.referenceSliceNo;
            nimg = NormalizeStack_.frameNormalization(nimg,refSliceNo);
            FNTDoutput.finishMessage (false);

            //smooth the processed image
            FNTDoutput.startMessage("Smoothing tracking image");
            createBlurredImage();
            ximg.show();
            FNTDoutput.finishMessage (false);

            //calculate the maximal intensity image
            FNTDoutput.startMessage("Generate maximum intensity image...");
            createMaximumIntensityImage();
            FNTDoutput.finishMessage (false);

            if (mainDialog != null){
                mainDialog.updateStatus();
                mainDialog.displayOriginalImage(true,false, false);

                mainDialog.displayBackgroundImage(true,false,false);
                mainDialog.displayProcessedImage(true,false,false);
                mainDialog.displayAvgIntImage(true,false,false);

                if (!mainDialog.displayPane.processedImageCheckBox.isSelected()) //update new image(s) in imgdisplaypanels
                    mainDialog.displayPane.processedImageCheckBox.doClick();

           }

            if (doAll){
                try{
                    wf.runTracking(wd!=null,wd!=null,doAll);
                }catch (Exception ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }

            }
        }
    }

 //-------------------------------------------------------------------------------------

    //track spot tracking
    class TPPropertyChangeListener extends WorkflowProperyChangeListener {

        final boolean createOverlays; //set to true by the main workflow before tracking when overlays are desired as soon as tracking is finished
        final boolean addOverlays;


        public TPPropertyChangeListener(boolean createOverlays, boolean addOverlays, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
            this.createOverlays = createOverlays;
            this.addOverlays = addOverlays;
        }

         @Override
        public void doneAction() {
            
            ft = tp.getTrackspots();
            ftAll = tp.getAllTrackspots();
            try {
                dfTrackspotsAll = new TrackspotResults(ftAll, options, null, null, null);
            } catch (InterruptedException ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (mainDialog != null){

                //update results
                fillResultsTables();
                mainDialog.updateStatus();
            }
            status |= WORKFLOW_STATUS_TRACKED;


        if (mainDialog!=null && !doAll){
              if (!mainDialog.displayPane.processedImageCheckBox.isSelected())
                    mainDialog.displayPane.processedImageCheckBox.doClick();
              }



        if (createOverlays && !doAll){
            oc = new OverlayCreator (dfTrackspotsAll); //@todo implement overlay creation method using newly fitted profiles, dfTrackspots
                                                         // (since non-fitted profiles should not be used as a starting point for dialog box parameter adjustments)
            pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...",mainDialog, oc);
            oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays,WorkflowDialog.START_NO_OPTIONS, mainDialog,wf,pc,oc,doAll));
              oc.execute();
            }

        if (doAll){
            try{
               runLinking(createOverlays, addOverlays, doAll);

            } catch (InterruptedException | IOException ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        }
    };


     //-------------------------------------------------------------------------------------

     //create track spot overlays

     /**
      * Stores the created overlays and sets them to the image displays of the dialog.
      */
     class OCPropertyChangeListener extends WorkflowProperyChangeListener {


        final boolean addOverlays; //set to true when the overlays are to be set to the image displays
        final int startUpOptions;

        public OCPropertyChangeListener(boolean addOverlays, int startUpOptions, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
             this.addOverlays = addOverlays;
             this.startUpOptions = startUpOptions;
        }

         /**
          * For now, overlays are stored in the workflow.
          */
         @Override
        public void doneAction() {
            overlays = oc.getOverlays();

            if (addOverlays){
                if (mainDialog.imgDisplay != null)
                    mainDialog.imgDisplay.setOverlays(overlays,mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());

                 if (mainDialog.bimgDisplay != null)
                    mainDialog.bimgDisplay.setOverlays(overlays,mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());

                 if (mainDialog.nimgDisplay != null)
                    mainDialog.nimgDisplay.setOverlays(overlays,mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());

                 if (mainDialog.maxIntImgDisplay!= null)
                    mainDialog.maxIntImgDisplay.setOverlays(overlays,mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());


                 //update the image panes that the overlays are shown
                if (!mainDialog.displayPane.showOverlayCheckBox.isSelected())
                    mainDialog.displayPane.showOverlayCheckBox.doClick();

                //if the tracks were not yet linked, check track spots
                if ((status & WORKFLOW_STATUS_LINKED ) == 0 && (!mainDialog.displayPane.showTrackspotsCheckBox.isSelected()))
                    mainDialog.displayPane.showTrackspotsCheckBox.doClick();

                //if the tracks were not yet linked, show invalid tracks too
                if ((status & WORKFLOW_STATUS_LINKED ) == 0 && (!mainDialog.displayPane.showInvalidTracksCheckBox.isSelected()))
                    mainDialog.displayPane.showInvalidTracksCheckBox.doClick();
            }

            if (doAll){
                try {
 
                    runEvaluation (doAll);
                } catch (InterruptedException  | IOException ex) {
                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else
                    mainDialog.processStartOptions(startUpOptions);
        }
    };


    //-------------------------------------------------------------------------------------

    class LPPropertyChangeListener extends WorkflowProperyChangeListener {


        final boolean createOverlays; //set to true by the main workflow before linking when overlays are desired as soon as linking is finished
        final boolean addOverlays;

        public LPPropertyChangeListener(boolean createOverlays, boolean addOverlays, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
             this.createOverlays = createOverlays;
             this.addOverlays = addOverlays;
        }


        //------
         @Override
        public void doneAction() {
            
            ft = lp.getTrackspots();

            if (mainDialog != null){

                // create trackspots data
                try {
                    
                    dfTrackspotsRaw = new TrackspotResults(ft, options, null, null, null);
                    dfTracks = new TrackResults(new TrackspotResults(dfTrackspotsRaw, true), options);
                    
                    //update results
                    fillResultsTables();
                        mainDialog.updateStatus();
                } catch (InterruptedException ex) {
                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            status |= WORKFLOW_STATUS_LINKED;


        if (mainDialog!=null && !doAll){
              if (!mainDialog.displayPane.processedImageCheckBox.isSelected())
                    mainDialog.displayPane.processedImageCheckBox.doClick();
              }



        if (createOverlays){
            oc = new OverlayCreator (dfTrackspotsRaw);//@todo re-implement overlay creation using curved tracks:
                                                      //in the current implementation, does not conserve z-positions
                                                      //should construct dfTracks from linked tracks dfTrackspots
                                                         // (since non-fitted profiles should not be used as a starting point for dialog box parameter adjustments)

            pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...",mainDialog,oc);
            oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays,WorkflowDialog.START_NO_OPTIONS, mainDialog,wf,pc,oc,doAll));
              oc.execute();
            }

        if (doAll && !createOverlays){ // with overlays, the evaluation starts when they are done
            try {

                runEvaluation (doAll);
            } catch (InterruptedException | IOException ex) {
            Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        }
    };


//-------------------------------------------------------------------------------------
    /**
     * ends the track evaluation process, fills in the tables of the workflowdialog.
     */
     //after track evaluation
    class TEPropertyChangeListener extends WorkflowProperyChangeListener {

      public TEPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
        }

        @Override
        public void doneAction(){

            //fill in and set results tables

            status |= WORKFLOW_STATUS_EVALUATED;

            dfTrackspotsRaw = te.getdfTrackspotsRaw();

            dfTrackspots = te.getdfTrackspots();
            
            dfTracks = te.getdfTracks();

            parametersFOVcorr = te.getParametersFOVcorr();
            parametersSensCorr = te.getParametersSensCorr();

            if (mainDialog != null){
                fillResultsTables();
                mainDialog.updateStatus();

                if (mainDialog.displayPane.trackResultsCheckBox.isSelected()) // close the previous table first
                    mainDialog.displayPane.trackResultsCheckBox.doClick();
                mainDialog.displayPane.trackResultsCheckBox.doClick();
            }
            else
                currentActionfinished = true;

        }
      };


      //-------------------------------------------------------------------------------------------

    /**
     * Ends the saving of the results; closes the dialog if requested.
     */
    public class RWPropertyChangeListener extends WorkflowProperyChangeListener {


        boolean exitAfter;
        boolean fromImageJ;

        public RWPropertyChangeListener(boolean exitAfter, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
            this.exitAfter = exitAfter;
            this.fromImageJ = fromImageJ;
        }

        @Override
        public void doneAction(){
             if (exitAfter)
                wd.dispose();
        }

    };


    //-------------------------------------------------------------------------------------------

    /**
     * Reads data from a result file
     */
    public class RRPropertyChangeListener extends WorkflowProperyChangeListener {

        boolean startGUI;
        int startUpOptions;

        public RRPropertyChangeListener(boolean startGUI, boolean fromImageJ, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll){
            super (wd, wf, pc, sw, doAll);
            this.startGUI = startGUI;
            this.startUpOptions = (fromImageJ)? WorkflowDialog.START_FROM_IMAGEJ:WorkflowDialog.START_NO_OPTIONS;
        }

        //after having read the file, store stuff in wf, then call gui (if so)
        public void doneAction(){

            status = WORKFLOW_STATUS_EMPTY;
            //store data as stored in the rr object

            //ID
            sampleID = rr.getSampleID();

            //image: 0 - original image, 1 - processed image
            switch (rr.getImageStatus()){
                case FNTDresultsWriter.IMAGE_STATUS_ORIGINAL:
                    img = rr.getImage();
                    status |= WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
                    startUpOptions |= WorkflowDialog.START_SHOW_ORIGINAL_IMAGE;
                    break;

                case FNTDresultsWriter.IMAGE_STATUS_PROCESSED:
                    nimg = rr.getImage();
                    img = nimg; // as for unpacked results: the only image, also used by a new evaluation
                    status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
                    startUpOptions |= WorkflowDialog.START_SHOW_PROCESSED_IMAGE;
                    break;

                default:
                    break;
            }

            //options
            options = rr.getOptions();
            if (options!=null)
                status |= WORKFLOW_STATUS_OPTIONS_PRESENT;

            //trackspot all
            ft = rr.getTrackspots();
            if (ft != null){
                status |= WORKFLOW_STATUS_TRACKED;
                startUpOptions |= WorkflowDialog.START_SHOW_TRACKS;

                ftAll = rr.getTrackspotsAll();
            }

            //trackspot and track results
            dfTrackspotsAll = rr.getTrackspotsResultsAll();
            dfTrackspotsRaw = rr.getTrackspotsResultsRaw();
            dfTrackspots = rr.getTrackspotsResults();
            dfTracks = rr.getTracksResults();

            //parameters for field of view and sensitivity corrections
            parametersFOVcorr = rr.getParametersFOVcorr();
            parametersSensCorr = rr.getParametersSensCorr();

            if (dfTrackspotsRaw != null && dfTrackspots != null && dfTracks != null){

                status |= WORKFLOW_STATUS_EVALUATED | WORKFLOW_STATUS_LINKED | WORKFLOW_STATUS_TRACKED;
                startUpOptions |= WorkflowDialog.START_SHOW_TRACK_RESULTS | WorkflowDialog.START_SHOW_TRACKS;
        }


            if (startGUI)
                try {
                    //run gui
            startWithGUI(startUpOptions);

            } catch (InterruptedException ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };

    public boolean curActionIsFinished(){
        return currentActionfinished;
    }

    public double [][] getParametersFOVcorr(){
        return parametersFOVcorr;
    }

    public double [][] getParametersSensCorr(){
        return parametersSensCorr;
    }
}

package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to handle the processing options
 */
public class ProcessingOptions implements Serializable
{

    /* Methods for the trackspot amplitude, the index is the amplitude method ID */
    public String amplitudeMethod;
    static final String[] amplitudeMethodChoices = new String[]
    {
        "Maximum", "Sum", "Gauss.amplitude", "Gauss.volume"
    };

    /* Methods for the trackspot width */
    public String widthMethod;
    static final String[] widthMethodChoices = new String[]
    {
        "Average", "x", "y", "min"
    };

    /* Minimum distance between trackspots in one slice (px) */
    public double criticalDistance;

    /* Radius of the disc evaluated around each trackspot (px) */
    public double evaluationRadius;

    /* Tracks with fewer trackspots or slices are filtered */
    public int minNoTrackspots, minNoSlices;

    public boolean removeFirstSlice;

    /**
     * Default constructor with default values
     */
    public ProcessingOptions()
    {
        amplitudeMethod = amplitudeMethodChoices[0];
        widthMethod = widthMethodChoices[0];
        criticalDistance = 5.0;
        evaluationRadius = 3.0;
        minNoTrackspots = 3;
        minNoSlices = 3;
        removeFirstSlice = false;
    }

    /**
     * Copy constructor
     *
     * @param org Original
     */
    public ProcessingOptions(ProcessingOptions org)
    {
        this.amplitudeMethod = org.amplitudeMethod;
        this.widthMethod = org.widthMethod;
        this.criticalDistance = org.criticalDistance;
        this.evaluationRadius = org.evaluationRadius;
        this.minNoTrackspots = org.minNoTrackspots;
        this.minNoSlices = org.minNoSlices;
        this.removeFirstSlice = org.removeFirstSlice;
    }

    /**
     * Constructor with option to read out the values from the Prefs file (System.getProperty("user.home") +
     * "/.IJ_Prefs.txt")
     *
     * @param fromPrefs use stored Prefs parameters
     */
    public ProcessingOptions(boolean fromPrefs)
    {
        this();

        if (fromPrefs) {
            amplitudeMethod = Prefs.getString(".FNTD.amplitudeMethod", amplitudeMethod);
            widthMethod = Prefs.getString(".FNTD.widthMethod", widthMethod);
            criticalDistance = Prefs.getDouble(".FNTD.criticalDistance", criticalDistance);
            evaluationRadius = Prefs.getDouble(".FNTD.evaluationRadius", evaluationRadius);
            minNoTrackspots = Prefs.getInt(".FNTD.minNoTrackspots", minNoTrackspots);
            minNoSlices = Prefs.getInt(".FNTD.minNoSlices", minNoSlices);
            removeFirstSlice = Prefs.getBoolean(".FNTD.removeFirstSlice", removeFirstSlice);
        }
    }

    /**
     * Save preferences to .IJ_Prefs.txt
     */
    public void toPrefs()
    {
        Prefs.set("FNTD.amplitudeMethod", amplitudeMethod);
        Prefs.set("FNTD.widthMethod", widthMethod);
        Prefs.set("FNTD.criticalDistance", criticalDistance);
        Prefs.set("FNTD.evaluationRadius", evaluationRadius);
        Prefs.set("FNTD.minNoTrackspots", minNoTrackspots);
        Prefs.set("FNTD.minNoSlices", minNoSlices);
        Prefs.set("FNTD.removeFirstSlice", removeFirstSlice);

        Prefs.savePreferences();
    }

    /**
     * Parse sub-options from read-in XML file
     *
     * @param optionXML option file markup language
     */
    public ProcessingOptions(ReadXML optionXML)
    {
        this();
        amplitudeMethod = optionXML.getValue("Processing", "AmplitudeMethod", amplitudeMethod);
        widthMethod = optionXML.getValue("Processing", "WidthMethod", widthMethod);
        criticalDistance = optionXML.getValue("Processing", "CriticalDistance", criticalDistance);
        evaluationRadius = optionXML.getValue("Processing", "EvaluationRadius", evaluationRadius);
        minNoTrackspots = optionXML.getValue("Processing", "MinNoTrackspots", minNoTrackspots);
        minNoSlices = optionXML.getValue("Processing", "MinNoSlices", minNoSlices);
        removeFirstSlice = optionXML.getValue("Processing", "RemoveFirstSlice", removeFirstSlice);
    }

    /**
     * Add as xml element to the document
     * <p>
     * @param doc current xml document for adding the parameters
     * @return processingOps xml element
     */
    public Element toXML(Document doc)
    {
        Element processingOps = doc.createElement("Processing");

        processingOps.setAttribute("AmplitudeMethod", amplitudeMethod);
        processingOps.setAttribute("WidthMethod", widthMethod);
        processingOps.setAttribute("CriticalDistance", String.valueOf(criticalDistance));
        processingOps.setAttribute("EvaluationRadius", String.valueOf(evaluationRadius));
        processingOps.setAttribute("MinNoTrackspots", String.valueOf(minNoTrackspots));
        processingOps.setAttribute("MinNoSlices", String.valueOf(minNoSlices));
        processingOps.setAttribute("RemoveFirstSlice", String.valueOf(removeFirstSlice));

        return processingOps;
    }

    /**
     * Numeric code of an amplitude method (0 Maximum, 1 Sum, 2 Gauss.amplitude, 3 Gauss.volume)
     *
     * @param method name of the amplitude method (case-insensitive)
     * @return index of the method, -1 if unknown
     */
    public static int getAmplitudeMethodID(String method)
    {
        for (int i = 0; i < amplitudeMethodChoices.length; i++) {
            if (amplitudeMethodChoices[i].equalsIgnoreCase(method)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Show dialog to get values from the user
     */
    public void getValuesViaDialog()
    {
        GenericDialog gd = new GenericDialog("FNTD Processing Options");

        gd.addChoice("Amplitude method", amplitudeMethodChoices, amplitudeMethod);
        gd.addChoice("Width method", widthMethodChoices, widthMethod);
        gd.addNumericField("Critical distance (px)", criticalDistance, 2);
        gd.addNumericField("Evaluation radius (px)", evaluationRadius, 2);
        gd.addNumericField("Min. number of trackspots per track", minNoTrackspots, 0);
        gd.addNumericField("Min. number of slices per track", minNoSlices, 0);
        gd.addCheckbox("Remove first slice", removeFirstSlice);

        gd.showDialog();

        if (gd.wasCanceled()) {
            return;
        }

        amplitudeMethod = gd.getNextChoice();
        widthMethod = gd.getNextChoice();
        criticalDistance = gd.getNextNumber();
        evaluationRadius = gd.getNextNumber();
        minNoTrackspots = (int) gd.getNextNumber();
        minNoSlices = (int) gd.getNextNumber();
        removeFirstSlice = gd.getNextBoolean();
    }

}

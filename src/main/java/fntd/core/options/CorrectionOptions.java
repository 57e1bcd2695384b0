/*
 * Holds the correction settings: background correction with its window size, three choice-based
 * corrections with percentile bands and cycle counts, a reference slice, and the angular
 * correction. An object is filled from defaults, a copy, ImageJ preferences, the first Correction
 * element of an options XML file, or a dialog. Each loading constructor first calls the default
 * constructor, so any value the source lacks keeps its default. toXML writes the same attribute
 * names the XML constructor reads, so a written element can be read back. The angular value is
 * later read by AngularDependencyCorrector, which lowercases it before matching.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to handle the correction options
 */
public class CorrectionOptions implements Serializable
{

    /* Background correction and its window size (px) */
    public String correctionBackground;
    /**
     * Choices offered in the dialog; the first entry is the default. Being static, the array is
     * shared by all instances and is not part of the serialized state.
     */
    static final String[] backgroundChoices = new String[]
    {
        "None", "Mosaic", "Gauss"
    };
    public int backgroundWindowSize;

    /* Spherical aberration, FOV non-uniformity and sensitivity fluctuation corrections */
    public String correctionSpherAbb, correctionFOVuniform, correctionFluctuation;
    /**
     * One choice list shared by the spherical aberration, FOV non-uniformity and fluctuation
     * corrections; "None" as the first entry is their default.
     */
    static final String[] bartzChoices = new String[]
    {
        "None", "Bartz2014"
    };

    /* Percentiles (fractions 0..1) of the intensities used by the corrections */
    public double lowerPercentileSpherAbb, upperPercentileSpherAbb;
    public double lowerPercentileFOVuniform, upperPercentileFOVuniform;
    public double lowerPercentileFluctuation, upperPercentileFluctuation;

    /* Number of correction cycles (1..5) */
    public int nCyclesFOVuniform, nCyclesFluctuation;

    /* Reference slice number, 0 = all slices */
    public int referenceSliceNo;

    /* Angular dependency correction, "Cosine" multiplies the track intensity by cos(polar angle) */
    public String correctionAngular;
    /**
     * AngularDependencyCorrector lowercases the stored value and matches "none" (factor 1) or
     * "cosine"; any other string makes it report an error.
     */
    static final String[] angularChoices = new String[]
    {
        "None", "Cosine"
    };

    /**
     * Default constructor with default values
     */
    public CorrectionOptions()
    {
        // The first entry of every choice list is "None", so by default no correction is selected.
        correctionBackground = backgroundChoices[0];
        backgroundWindowSize = 100;

        correctionSpherAbb = bartzChoices[0];
        correctionFOVuniform = bartzChoices[0];
        correctionFluctuation = bartzChoices[0];

        // Default bands keep the intensities between the 10th and 90th percentile for each
        // correction.
        lowerPercentileSpherAbb = 0.1;
        upperPercentileSpherAbb = 0.9;
        lowerPercentileFOVuniform = 0.1;
        upperPercentileFOVuniform = 0.9;
        lowerPercentileFluctuation = 0.1;
        upperPercentileFluctuation = 0.9;

        nCyclesFOVuniform = 1;
        nCyclesFluctuation = 1;

        referenceSliceNo = 0;

        correctionAngular = angularChoices[0];
    }

    /**
     * Copy constructor
     *
     * @param org Original
     */
    public CorrectionOptions(CorrectionOptions org)
    {
        // Every field is copied; the String fields are immutable, so later changes to either
        // object do not affect the other.
        this.correctionBackground = org.correctionBackground;
        this.backgroundWindowSize = org.backgroundWindowSize;
        this.correctionSpherAbb = org.correctionSpherAbb;
        this.correctionFOVuniform = org.correctionFOVuniform;
        this.correctionFluctuation = org.correctionFluctuation;
        this.lowerPercentileSpherAbb = org.lowerPercentileSpherAbb;
        this.upperPercentileSpherAbb = org.upperPercentileSpherAbb;
        this.lowerPercentileFOVuniform = org.lowerPercentileFOVuniform;
        this.upperPercentileFOVuniform = org.upperPercentileFOVuniform;
        this.lowerPercentileFluctuation = org.lowerPercentileFluctuation;
        this.upperPercentileFluctuation = org.upperPercentileFluctuation;
        this.nCyclesFOVuniform = org.nCyclesFOVuniform;
        this.nCyclesFluctuation = org.nCyclesFluctuation;
        this.referenceSliceNo = org.referenceSliceNo;
        this.correctionAngular = org.correctionAngular;
    }

    /**
     * Constructor with option to read out the values from the Prefs file (System.getProperty("user.home") +
     * "/.IJ_Prefs.txt")
     *
     * @param fromPrefs use stored Prefs parameters
     */
    public CorrectionOptions(boolean fromPrefs)
    {
        // Defaults are set first so that each Prefs lookup below has the current field as its
        // fallback when the key is absent.
        this();

        if (fromPrefs) {
            correctionBackground = Prefs.getString(".FNTD.correctionBackground", correctionBackground);
            backgroundWindowSize = Prefs.getInt(".FNTD.backgroundWindowSize", backgroundWindowSize);

            correctionSpherAbb = Prefs.getString(".FNTD.correctionSpherAbb", correctionSpherAbb);
            correctionFOVuniform = Prefs.getString(".FNTD.correctionFOVuniform", correctionFOVuniform);
            correctionFluctuation = Prefs.getString(".FNTD.correctionFluctuation", correctionFluctuation);

            lowerPercentileSpherAbb = Prefs.getDouble(".FNTD.lowerPercentileSpherAbb", lowerPercentileSpherAbb);
            upperPercentileSpherAbb = Prefs.getDouble(".FNTD.upperPercentileSpherAbb", upperPercentileSpherAbb);
            lowerPercentileFOVuniform = Prefs.getDouble(".FNTD.lowerPercentileFOVuniform", lowerPercentileFOVuniform);
            upperPercentileFOVuniform = Prefs.getDouble(".FNTD.upperPercentileFOVuniform", upperPercentileFOVuniform);
            lowerPercentileFluctuation = Prefs.getDouble(".FNTD.lowerPercentileFluctuation", lowerPercentileFluctuation);
            upperPercentileFluctuation = Prefs.getDouble(".FNTD.upperPercentileFluctuation", upperPercentileFluctuation);

            nCyclesFOVuniform = Prefs.getInt(".FNTD.nCyclesFOVuniform", nCyclesFOVuniform);
            nCyclesFluctuation = Prefs.getInt(".FNTD.nCyclesFluctuation", nCyclesFluctuation);

            referenceSliceNo = Prefs.getInt(".FNTD.referenceSliceNo", referenceSliceNo);

            correctionAngular = Prefs.getString(".FNTD.correctionAngular", correctionAngular);
        }
    }

    /**
     * Save preferences to .IJ_Prefs.txt
     */
    public void toPrefs()
    {
        // Prefs.set only stores the values in memory; savePreferences at the end writes them to
        // the preferences file.
        Prefs.set("FNTD.correctionBackground", correctionBackground);
        Prefs.set("FNTD.backgroundWindowSize", backgroundWindowSize);

        Prefs.set("FNTD.correctionSpherAbb", correctionSpherAbb);
        Prefs.set("FNTD.correctionFOVuniform", correctionFOVuniform);
        Prefs.set("FNTD.correctionFluctuation", correctionFluctuation);

        Prefs.set("FNTD.lowerPercentileSpherAbb", lowerPercentileSpherAbb);
        Prefs.set("FNTD.upperPercentileSpherAbb", upperPercentileSpherAbb);
        Prefs.set("FNTD.lowerPercentileFOVuniform", lowerPercentileFOVuniform);
        Prefs.set("FNTD.upperPercentileFOVuniform", upperPercentileFOVuniform);
        Prefs.set("FNTD.lowerPercentileFluctuation", lowerPercentileFluctuation);
        Prefs.set("FNTD.upperPercentileFluctuation", upperPercentileFluctuation);

        Prefs.set("FNTD.nCyclesFOVuniform", nCyclesFOVuniform);
        Prefs.set("FNTD.nCyclesFluctuation", nCyclesFluctuation);

        Prefs.set("FNTD.referenceSliceNo", referenceSliceNo);

        Prefs.set("FNTD.correctionAngular", correctionAngular);

        // Writes all stored ImageJ preferences, including those set by other code, to the file.
        Prefs.savePreferences();
    }

    /**
     * Parse sub-options from read-in XML file
     *
     * @param optionXML option file markup language
     */
    public CorrectionOptions(ReadXML optionXML)
    {
        // Defaults first: ReadXML.getValue returns the passed default when there is no Correction
        // element or the attribute is missing or empty.
        this();
        correctionBackground = optionXML.getValue("Correction", "Background", correctionBackground);
        // Integer attributes go through Integer.parseInt, so "100" is read but "100.0" throws
        // NumberFormatException; toXML writes ints with String.valueOf(int), so its own output
        // parses.
        backgroundWindowSize = optionXML.getValue("Correction", "BackgroundWindowSize", backgroundWindowSize);

        correctionSpherAbb = optionXML.getValue("Correction", "SpherAbb", correctionSpherAbb);
        // Double attributes go through Double.parseDouble, so toXML's output such as "0.1" is read
        // back exactly.
        lowerPercentileSpherAbb = optionXML.getValue("Correction", "SpherAbbLowerPercentile", lowerPercentileSpherAbb);
        upperPercentileSpherAbb = optionXML.getValue("Correction", "SpherAbbUpperPercentile", upperPercentileSpherAbb);

        correctionFOVuniform = optionXML.getValue("Correction", "FOVuniform", correctionFOVuniform);
        lowerPercentileFOVuniform = optionXML.getValue("Correction", "FOVuniformLowerPercentile", lowerPercentileFOVuniform);
        upperPercentileFOVuniform = optionXML.getValue("Correction", "FOVuniformUpperPercentile", upperPercentileFOVuniform);
        nCyclesFOVuniform = optionXML.getValue("Correction", "FOVuniformCycles", nCyclesFOVuniform);

        correctionFluctuation = optionXML.getValue("Correction", "Fluctuation", correctionFluctuation);
        lowerPercentileFluctuation = optionXML.getValue("Correction", "FluctuationLowerPercentile", lowerPercentileFluctuation);
        upperPercentileFluctuation = optionXML.getValue("Correction", "FluctuationUpperPercentile", upperPercentileFluctuation);
        nCyclesFluctuation = optionXML.getValue("Correction", "FluctuationCycles", nCyclesFluctuation);

        referenceSliceNo = optionXML.getValue("Correction", "ReferenceSliceNo", referenceSliceNo);

        correctionAngular = optionXML.getValue("Correction", "Angular", correctionAngular);
    }

    /**
     * Add as xml element to the document
     * <p>
     * @param doc current xml document for adding the parameters
     * @return correctionOps xml element
     */
    public Element toXML(Document doc)
    {
        // The element name and each attribute name here must match those read by the XML
        // constructor, or saved values fall back to defaults on reading.
        Element correctionOps = doc.createElement("Correction");

        correctionOps.setAttribute("Background", correctionBackground);
        // Numbers are written with String.valueOf, e.g. 100 becomes "100" and 0.9 becomes "0.9".
        correctionOps.setAttribute("BackgroundWindowSize", String.valueOf(backgroundWindowSize));

        correctionOps.setAttribute("SpherAbb", correctionSpherAbb);
        correctionOps.setAttribute("SpherAbbLowerPercentile", String.valueOf(lowerPercentileSpherAbb));
        correctionOps.setAttribute("SpherAbbUpperPercentile", String.valueOf(upperPercentileSpherAbb));

        correctionOps.setAttribute("FOVuniform", correctionFOVuniform);
        correctionOps.setAttribute("FOVuniformLowerPercentile", String.valueOf(lowerPercentileFOVuniform));
        correctionOps.setAttribute("FOVuniformUpperPercentile", String.valueOf(upperPercentileFOVuniform));
        correctionOps.setAttribute("FOVuniformCycles", String.valueOf(nCyclesFOVuniform));

        correctionOps.setAttribute("Fluctuation", correctionFluctuation);
        correctionOps.setAttribute("FluctuationLowerPercentile", String.valueOf(lowerPercentileFluctuation));
        correctionOps.setAttribute("FluctuationUpperPercentile", String.valueOf(upperPercentileFluctuation));
        correctionOps.setAttribute("FluctuationCycles", String.valueOf(nCyclesFluctuation));

        correctionOps.setAttribute("ReferenceSliceNo", String.valueOf(referenceSliceNo));

        correctionOps.setAttribute("Angular", correctionAngular);

        return correctionOps;
    }

    /**
     * Show dialog to get values from the user
     */
    public void getValuesViaDialog()
    {
        // The dialog shows the current field values as defaults, so an unchanged confirm keeps
        // them apart from number rounding and truncation below.
        GenericDialog gd = new GenericDialog("FNTD Correction Options");

        gd.addChoice("Background correction", backgroundChoices, correctionBackground);
        gd.addNumericField("Background window size (px)", backgroundWindowSize, 0);
        // The reference slice is added right after the window size; the read order below follows
        // this same position.
        gd.addNumericField("Reference slice (0 = all slices)", referenceSliceNo, 0);

        gd.addChoice("Spherical aberration correction", bartzChoices, correctionSpherAbb);
        // Percentiles are shown with two decimals, so a stored 0.1234 comes back as 0.12 once the
        // dialog is confirmed.
        gd.addNumericField("Spherical aberration lower percentile", lowerPercentileSpherAbb, 2);
        gd.addNumericField("Spherical aberration upper percentile", upperPercentileSpherAbb, 2);

        gd.addChoice("FOV non-uniformity correction", bartzChoices, correctionFOVuniform);
        gd.addNumericField("FOV non-uniformity lower percentile", lowerPercentileFOVuniform, 2);
        gd.addNumericField("FOV non-uniformity upper percentile", upperPercentileFOVuniform, 2);
        gd.addNumericField("FOV non-uniformity cycles (1-5)", nCyclesFOVuniform, 0);

        gd.addChoice("Sensitivity fluctuation correction", bartzChoices, correctionFluctuation);
        gd.addNumericField("Sensitivity fluctuation lower percentile", lowerPercentileFluctuation, 2);
        gd.addNumericField("Sensitivity fluctuation upper percentile", upperPercentileFluctuation, 2);
        gd.addNumericField("Sensitivity fluctuation cycles (1-5)", nCyclesFluctuation, 0);

        gd.addChoice("Angular dependency correction", angularChoices, correctionAngular);

        // showDialog blocks until the user confirms or cancels.
        gd.showDialog();

        // On cancel no field is changed.
        if (gd.wasCanceled()) {
            return;
        }

        // getNextChoice and getNextNumber return the fields in the order they were added, so each
        // read must keep the exact sequence of the add calls above; reordering one side assigns
        // values to the wrong fields.
        correctionBackground = gd.getNextChoice();
        // The cast truncates, e.g. 99.9 becomes 99; a non-numeric entry makes getNextNumber return
        // NaN, which the cast turns into 0.
        backgroundWindowSize = (int) gd.getNextNumber();
        referenceSliceNo = (int) gd.getNextNumber();

        correctionSpherAbb = gd.getNextChoice();
        lowerPercentileSpherAbb = gd.getNextNumber();
        upperPercentileSpherAbb = gd.getNextNumber();

        correctionFOVuniform = gd.getNextChoice();
        lowerPercentileFOVuniform = gd.getNextNumber();
        upperPercentileFOVuniform = gd.getNextNumber();
        // The 1-5 range appears only in the label text; the number is stored after truncation as
        // entered.
        nCyclesFOVuniform = (int) gd.getNextNumber();

        correctionFluctuation = gd.getNextChoice();
        lowerPercentileFluctuation = gd.getNextNumber();
        upperPercentileFluctuation = gd.getNextNumber();
        nCyclesFluctuation = (int) gd.getNextNumber();

        // The angular choice was added last, so it is read last.
        correctionAngular = gd.getNextChoice();
    }

}

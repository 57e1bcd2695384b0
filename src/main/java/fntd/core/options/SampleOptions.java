/*
 * Holds the sample description, data type, device, voxel size, optical and surface parameters that
 * FNTDoptions bundles, and moves them between defaults, ImageJ Prefs, XML and a dialog. Every
 * constructor except the copy constructor starts from setDefaultValues and then overwrites what
 * its source supplies. toXML and the ReadXML constructor use the same element and attribute names,
 * so values written by one are looked up under the same names by the other. A new field has to be
 * added to the copy constructor, both Prefs methods, the XML reader and the writer, or it is
 * dropped on that path.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to handle the sample options
 */
public class SampleOptions implements Serializable
{

    /* Sample description section */
    public String shortDescription, description, device;
    /**
     * Fixed list offered by the dialog's Device choice; index 0 ("FXR") is the default device.
     */
    final String[] deviceChoices = new String[]
    {
        "FXR", "LSM", "Other"
    };
    public String dataType;
    /**
     * Choices for the Data type dropdown; setDefaultValues picks "Regular" from index 0.
     */
    final String[] dataTypeChoices = new String[]
    {
        "Regular", "Calibration"
    };

    /* Voxel size */
    public double voxelSize_x_um, voxelSize_y_um, voxelSize_z_um;

    /* Optical parameters */
    public double opticalParam_n1, opticalParam_n2, opticalParam_NumAp;

    /* Surface parameters */
    public double surfaceParam_zOffset_um, surfaceParam_imageOffset_um;
    public double surfaceParam_xzSlopeOffset, surfaceParam_yzSlopeOffset;
    public boolean surfaceParam_tiltCorrection;

    /**
     * Default constructor with default values
     */
    public SampleOptions()
    {
        // Gives every field a value, including all four Strings, so a bare instance holds no null
        // text.
        setDefaultValues();
    }

    /**
     * Set defaults (first run or reset)
     */
    private void setDefaultValues()
    {
        // Starting values that the Prefs and XML constructors then overwrite entry by entry.
        shortDescription = "default_options";
        description = "Default option set for ACME FNTD analyses, adopt to your needs";
        device = deviceChoices[0];
        dataType = dataTypeChoices[0];

        voxelSize_x_um = 0.1984126984126984;
        voxelSize_y_um = 0.1984126984126984;
        voxelSize_z_um = 5.0;

        opticalParam_n1 = 1.0;
        opticalParam_n2 = 1.77;
        opticalParam_NumAp = 0.95;

        surfaceParam_zOffset_um = 0.0;
        surfaceParam_imageOffset_um = 0.0;
        surfaceParam_xzSlopeOffset = 0.0;
        surfaceParam_yzSlopeOffset = 0.0;
        surfaceParam_tiltCorrection = true;
    }

    /**
     * Copy constructor
     *
     * @param org Original
     */
    public SampleOptions(SampleOptions org)
    {
        // Copies every field one by one; sharing the String references still leaves the copies
        // independent because Strings cannot change. FNTDoptions uses this to snapshot and restore
        // settings when its dialog is canceled.
        this.description = org.description;
        this.shortDescription = org.shortDescription;
        this.device = org.device;
        this.dataType = org.dataType;
        this.voxelSize_x_um = org.voxelSize_x_um;
        this.voxelSize_y_um = org.voxelSize_y_um;
        this.voxelSize_z_um = org.voxelSize_z_um;
        this.opticalParam_n1 = org.opticalParam_n1;
        this.opticalParam_n2 = org.opticalParam_n2;
        this.opticalParam_NumAp = org.opticalParam_NumAp;
        this.surfaceParam_zOffset_um = org.surfaceParam_zOffset_um;
        this.surfaceParam_imageOffset_um = org.surfaceParam_imageOffset_um;
        this.surfaceParam_xzSlopeOffset = org.surfaceParam_xzSlopeOffset;
        this.surfaceParam_yzSlopeOffset = org.surfaceParam_yzSlopeOffset;
        this.surfaceParam_tiltCorrection = org.surfaceParam_tiltCorrection;
    }

    /**
     * Constructor with option to read out the values from the Prefs file (System.getProperty("user.home") +
     * "/.IJ_Prefs.txt")
     *
     * @param fromPrefs use stored Prefs parameters
     */
    public SampleOptions(boolean fromPrefs)
    {
        // Defaults come first, so any key missing from the Prefs store keeps its default; with
        // fromPrefs false this equals the default constructor.
        this();

        if (fromPrefs) {
            // Keys are read with a leading dot while toPrefs writes them without one; ImageJ's
            // Prefs.set adds that dot itself, so both name the same entries.
            description = Prefs.getString(".FNTD.description", description);
            shortDescription = Prefs.getString(".FNTD.shortDescription", shortDescription);
            device = Prefs.getString(".FNTD.device", device);
            dataType = Prefs.getString(".FNTD.dataType", dataType);

            voxelSize_x_um = Prefs.getDouble(".FNTD.voxelSize_x_um", voxelSize_x_um);
            voxelSize_y_um = Prefs.getDouble(".FNTD.voxelSize_y_um", voxelSize_y_um);
            voxelSize_z_um = Prefs.getDouble(".FNTD.voxelSize_z_um", voxelSize_z_um);

            opticalParam_n1 = Prefs.getDouble(".FNTD.opticalParam_n1", opticalParam_n1);
            opticalParam_n2 = Prefs.getDouble(".FNTD.opticalParam_n2", opticalParam_n2);
            opticalParam_NumAp = Prefs.getDouble(".FNTD.opticalParam_NumAp", opticalParam_NumAp);

            surfaceParam_zOffset_um = Prefs.getDouble(".FNTD.surfaceParam_zOffset_um", surfaceParam_zOffset_um);
            surfaceParam_imageOffset_um = Prefs.getDouble(".FNTD.surfaceParam_imageOffset_um", surfaceParam_imageOffset_um);
            // This Prefs key ends in _um, unlike the XML attribute; toPrefs writes the same key,
            // so a rename must change both places to keep them paired.
            surfaceParam_xzSlopeOffset = Prefs.getDouble(".FNTD.surfaceParam_xzSlopeOffset_um", surfaceParam_xzSlopeOffset);
            surfaceParam_yzSlopeOffset = Prefs.getDouble(".FNTD.surfaceParam_yzSlopeOffset_um", surfaceParam_yzSlopeOffset);
            surfaceParam_tiltCorrection = Prefs.getBoolean(".FNTD.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection);
        }
    }

    /**
     * Save preferences to .IJ_Prefs.txt
     */
    public void toPrefs()
    {
        // Writes all fifteen fields, including the optical and surface parameters that the dialog
        // does not show.
        Prefs.set("FNTD.description", description);
        Prefs.set("FNTD.shortDescription", shortDescription);
        Prefs.set("FNTD.device", device);
        Prefs.set("FNTD.dataType", dataType);

        Prefs.set("FNTD.voxelSize_x_um", voxelSize_x_um);
        Prefs.set("FNTD.voxelSize_y_um", voxelSize_y_um);
        Prefs.set("FNTD.voxelSize_z_um", voxelSize_z_um);

        Prefs.set("FNTD.opticalParam_n1", opticalParam_n1);
        Prefs.set("FNTD.opticalParam_n2", opticalParam_n2);
        Prefs.set("FNTD.opticalParam_NumAp", opticalParam_NumAp);

        Prefs.set("FNTD.surfaceParam_zOffset_um", surfaceParam_zOffset_um);
        Prefs.set("FNTD.surfaceParam_imageOffset_um", surfaceParam_imageOffset_um);
        Prefs.set("FNTD.surfaceParam_xzSlopeOffset_um", surfaceParam_xzSlopeOffset);
        Prefs.set("FNTD.surfaceParam_yzSlopeOffset_um", surfaceParam_yzSlopeOffset);
        Prefs.set("FNTD.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection);

        // Flushes the Prefs store after all keys are set, so one call persists the whole sample
        // section.
        Prefs.savePreferences();
    }

    /**
     * Parse sub-options for "old" style option file
     *
     * @param optionXML The read-in xml with fntdOptions
     */
    public void readOldRstyleXML(ReadXML optionXML)
    {
        // Reads an older layout: descriptions come from FNTD.Processing.Options, device and type
        // from Sample, and voxel sizes and surface offsets use underscores (x_um) instead of the
        // dots the current reader uses. Each lookup gets the current field value as its third
        // argument.
        description = optionXML.getValue("FNTD.Processing.Options", "description", description);
        shortDescription = optionXML.getValue("FNTD.Processing.Options", "short.description", shortDescription);
        device = optionXML.getValue("Sample", "Device", device);
        dataType = optionXML.getValue("Sample", "Type", dataType);
        voxelSize_x_um = optionXML.getValue("VoxelSize", "x_um", voxelSize_x_um);
        voxelSize_y_um = optionXML.getValue("VoxelSize", "y_um", voxelSize_y_um);
        voxelSize_z_um = optionXML.getValue("VoxelSize", "z_um", voxelSize_z_um);
        opticalParam_n1 = optionXML.getValue("OpticalParameters", "n1", opticalParam_n1);
        opticalParam_n2 = optionXML.getValue("OpticalParameters", "n2", opticalParam_n2);
        opticalParam_NumAp = optionXML.getValue("OpticalParameters", "NumAp", opticalParam_NumAp);
        surfaceParam_zOffset_um = optionXML.getValue("SurfaceParameters", "zOffset_um", surfaceParam_zOffset_um);
        surfaceParam_imageOffset_um = optionXML.getValue("SurfaceParameters", "ImageOffset_um", surfaceParam_imageOffset_um);
        surfaceParam_xzSlopeOffset = optionXML.getValue("SurfaceParameters", "xzSlopeOffset", surfaceParam_xzSlopeOffset);
        surfaceParam_yzSlopeOffset = optionXML.getValue("SurfaceParameters", "yzSlopeOffset", surfaceParam_yzSlopeOffset);
        surfaceParam_tiltCorrection = optionXML.getValue("SurfaceParameters", "tiltCorrection", surfaceParam_tiltCorrection);
    }

    /**
     * Parse sub-options from read-in XML file
     *
     * @param optionXML option file markup language
     */
    public SampleOptions(ReadXML optionXML)
    {
        this();
        // Element and attribute names here mirror toXML; changing one side without the other
        // breaks the save and reload round trip.
        shortDescription = optionXML.getValue("Sample", "ShortDescription", shortDescription);
        description = optionXML.getValue("Sample", "description", description);
        // Type and Device sit on the Data child element, not on Sample itself.
        dataType = optionXML.getValue("Data", "Type", dataType);
        device = optionXML.getValue("Data", "Device", device);

        // Attribute names use a dot (x.um), matching what toXML writes.
        voxelSize_x_um = optionXML.getValue("VoxelSize", "x.um", voxelSize_x_um);
        voxelSize_y_um = optionXML.getValue("VoxelSize", "y.um", voxelSize_y_um);
        voxelSize_z_um = optionXML.getValue("VoxelSize", "z.um", voxelSize_z_um);

        opticalParam_n1 = optionXML.getValue("OpticalParameters", "n1", opticalParam_n1);
        opticalParam_n2 = optionXML.getValue("OpticalParameters", "n2", opticalParam_n2);
        opticalParam_NumAp = optionXML.getValue("OpticalParameters", "NumAp", opticalParam_NumAp);

        surfaceParam_zOffset_um = optionXML.getValue("SurfaceParameters", "zOffset.um", surfaceParam_zOffset_um);
        surfaceParam_imageOffset_um = optionXML.getValue("SurfaceParameters", "ImageOffset.um", surfaceParam_imageOffset_um);
        surfaceParam_xzSlopeOffset = optionXML.getValue("SurfaceParameters", "xzSlopeOffset", surfaceParam_xzSlopeOffset);
        surfaceParam_yzSlopeOffset = optionXML.getValue("SurfaceParameters", "yzSlopeOffset", surfaceParam_yzSlopeOffset);
        surfaceParam_tiltCorrection = optionXML.getValue("SurfaceParameters", "tiltCorrection", surfaceParam_tiltCorrection);
    }

    /**
     * Add as xml element to the document
     * <p>
     * @param doc current xml document for adding the parameters
     * @return sampleOpts xml element
     */
    public Element toXML(Document doc)
    {
        // Sample options
        Element sampleOps = doc.createElement("Sample");

        // Both descriptions go on the Sample element itself; the other groups become child
        // elements that the reader finds by section name.
        sampleOps.setAttribute("ShortDescription", shortDescription);
        sampleOps.setAttribute("description", description);

        Element daPar = doc.createElement("Data");
        daPar.setAttribute("Type", dataType);
        daPar.setAttribute("Device", device);
        sampleOps.appendChild(daPar);

        Element voPar = doc.createElement("VoxelSize");
        // String.valueOf writes enough digits to identify the double exactly, so the default
        // 0.1984126984126984 is written in full.
        voPar.setAttribute("x.um", String.valueOf(voxelSize_x_um));
        voPar.setAttribute("y.um", String.valueOf(voxelSize_y_um));
        voPar.setAttribute("z.um", String.valueOf(voxelSize_z_um));
        sampleOps.appendChild(voPar);

        Element opPar = doc.createElement("OpticalParameters");
        opPar.setAttribute("n1", String.valueOf(opticalParam_n1));
        opPar.setAttribute("n2", String.valueOf(opticalParam_n2));
        opPar.setAttribute("NumAp", String.valueOf(opticalParam_NumAp));
        sampleOps.appendChild(opPar);

        Element suPar = doc.createElement("SurfaceParameters");
        suPar.setAttribute("zOffset.um", String.valueOf(surfaceParam_zOffset_um));
        suPar.setAttribute("ImageOffset.um", String.valueOf(surfaceParam_imageOffset_um));
        suPar.setAttribute("xzSlopeOffset", String.valueOf(surfaceParam_xzSlopeOffset));
        suPar.setAttribute("yzSlopeOffset", String.valueOf(surfaceParam_yzSlopeOffset));
        // The boolean is written as the text true or false.
        suPar.setAttribute("tiltCorrection", String.valueOf(surfaceParam_tiltCorrection));
        sampleOps.appendChild(suPar);

        return sampleOps;
    }

    /**
     * Show dialog to get values from the user
     */
    public void getValuesViaDialog()
    {
        // Only descriptions, device, data type and voxel size are editable here; optical and
        // surface parameters change only via Prefs or XML.
        GenericDialog gd = new GenericDialog("Sample Options");

        gd.addStringField("Sample description", description, 0);
        gd.addStringField("Short description", shortDescription, 0);
        gd.addChoice("Device", deviceChoices, device);
        gd.addChoice("Data type", dataTypeChoices, dataType);
        gd.addMessage("Voxel size");
        // Five decimal places are displayed, e.g. 0.19841 for the default x size.
        gd.addNumericField("x / um", voxelSize_x_um, 5);
        gd.addNumericField("y / um", voxelSize_y_um, 5);
        gd.addNumericField("z / um", voxelSize_z_um, 5);

        // Blocks until the user closes the dialog.
        gd.showDialog();

        // On cancel every field keeps its previous value.
        if (gd.wasCanceled()) {
            return;
        }

        // getNext calls return fields in the order they were added, so these reads must follow the
        // add order: two strings, two choices, then three numbers.
        description = gd.getNextString();
        shortDescription = gd.getNextString();
        device = gd.getNextChoice();
        dataType = gd.getNextChoice();
        voxelSize_x_um = gd.getNextNumber();
        voxelSize_y_um = gd.getNextNumber();
        voxelSize_z_um = gd.getNextNumber();

    }

}

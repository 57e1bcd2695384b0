package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to handle the linker options
 */
public class LinkerOptions implements Serializable
{

    /* Largest lateral displacement between two linked trackspots of consecutive slices (px) */
    public double maxDisplacement;

    /* Number of slices a link may reach: 1 = only the next slice, 2 = may skip one slice */
    public int linkRange;

    /**
     * Default constructor with default values
     */
    public LinkerOptions()
    {
        maxDisplacement = 5.0;
        linkRange = 2;
    }

    /**
     * Copy constructor
     *
     * @param org Original
     */
    public LinkerOptions(LinkerOptions org)
    {
        this.maxDisplacement = org.maxDisplacement;
        this.linkRange = org.linkRange;
    }

    /**
     * Constructor with option to read out the values from the Prefs file (System.getProperty("user.home") +
     * "/.IJ_Prefs.txt")
     *
     * @param fromPrefs use stored Prefs parameters
     */
    public LinkerOptions(boolean fromPrefs)
    {
        this();

        if (fromPrefs) {
            maxDisplacement = Prefs.getDouble(".FNTD.maxDisplacement", maxDisplacement);
            linkRange = Prefs.getInt(".FNTD.linkRange", linkRange);
        }
    }

    /**
     * Save preferences to .IJ_Prefs.txt
     */
    public void toPrefs()
    {
        Prefs.set("FNTD.maxDisplacement", maxDisplacement);
        Prefs.set("FNTD.linkRange", linkRange);

        Prefs.savePreferences();
    }

    /**
     * Parse sub-options from read-in XML file
     *
     * @param optionXML option file markup language
     */
    public LinkerOptions(ReadXML optionXML)
    {
        this();
        maxDisplacement = optionXML.getValue("Linker", "MaxDisplacement", maxDisplacement);
        linkRange = optionXML.getValue("Linker", "LinkRange", linkRange);
    }

    /**
     * Add as xml element to the document
     * <p>
     * @param doc current xml document for adding the parameters
     * @return linkerOps xml element
     */
    public Element toXML(Document doc)
    {
        Element linkerOps = doc.createElement("Linker");

        linkerOps.setAttribute("MaxDisplacement", String.valueOf(maxDisplacement));
        linkerOps.setAttribute("LinkRange", String.valueOf(linkRange));

        return linkerOps;
    }

    /**
     * Show dialog to get values from the user
     */
    public void getValuesViaDialog()
    {
        GenericDialog gd = new GenericDialog("FNTD Linker Options");

        gd.addNumericField("Max. displacement (px)", maxDisplacement, 2);
        gd.addNumericField("Link range (slices)", linkRange, 0);

        gd.showDialog();

        if (gd.wasCanceled()) {
            return;
        }

        maxDisplacement = gd.getNextNumber();
        linkRange = (int) gd.getNextNumber();
    }

}

/*
 * Holds the settings for finding and accepting trackspots: a spot radius, a cut-off score, an
 * upper threshold read either as a percentile or as an absolute intensity, and limits on the
 * zero-th and second intensity moments. Values can come from the field defaults, ImageJ
 * preferences, an XML options reader, a copy of another instance or a GenericDialog. They can be
 * written back to the preferences or to a "Tracker" XML element whose attribute names match the
 * ones the XML constructor reads.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Font;
import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrackerOptions implements Serializable {
    public int rad = 3; // Radius of track spots in px
    public double cut = 3; // cut-off score for non-trackspot discrimination
    public boolean absoluteThreshold = false; // if false 'threshold' is interpreted as a percentile, if true as an absolute pixel intensity value 
    public double threshold = 0.5; // upper limit for trackspot acceptance: percentile or absolute pixel intensity value if 'absoluteThreshold=true'
    public double m0Threshold = 0;  // threshold for the zero-th moment (sum intensity) of each trackspot
    public double m2Threshold = 0;  // threshold for the 2nd moment of the intensity profile (~width) of each trackspot
    
    final String dialogTitle = "FNTD Tracker Options";
    
    
	public TrackerOptions(){
		
	}
	
	/**
	 * When fromPrefs is false the field defaults stand. When it is true, each field is looked up
	 * in the ImageJ preferences, and the current default comes back for any key that is not
	 * stored.
	 */
	public TrackerOptions(boolean fromPrefs) {
		this();
		if (fromPrefs){
			this.rad = Prefs.getInt(".FNTD.rad", this.rad);
			this.cut = Prefs.getDouble(".FNTD.cut", this.cut);
			this.absoluteThreshold = Prefs.getBoolean(".FNTD.absolute", this.absoluteThreshold);
			this.threshold = Prefs.getDouble(".FNTD.threshold", this.threshold);
			this.m0Threshold = Prefs.getDouble(".FNTD.m0Threshold", this.m0Threshold);
			this.m2Threshold = Prefs.getDouble(".FNTD.m2Threshold", this.m2Threshold);
		}
	}
	
	/**
	 * Stores all six values under FNTD-prefixed keys and then writes the preferences file, so the
	 * values outlast the running session.
	 */
	public void toPrefs() {
		Prefs.set("FNTD.rad", this.rad);
		Prefs.set("FNTD.cut", this.cut);
		Prefs.set("FNTD.absolute", this.absoluteThreshold);
		Prefs.set("FNTD.threshold", this.threshold);
		Prefs.set("FNTD.m0Threshold", this.m0Threshold);
		Prefs.set("FNTD.m2Threshold", this.m2Threshold);
		Prefs.savePreferences();
	}
	
	
	/**
	 * Fills every option field straight from the arguments, with no range checks.
	 */
	public TrackerOptions(int rad_in, double cut_in, boolean absoluteThreshold_in, double threshold_in, int criticalDistance_in, double m0Threshold, double m2Threshold) {
		this.rad = rad_in;
		this.cut = cut_in;
		this.absoluteThreshold = absoluteThreshold_in;
		this.threshold = threshold_in;
		this.m0Threshold = m0Threshold;
		this.m2Threshold = m2Threshold;
	}
	
	/**
	 * Copy constructor: the six copied fields are all primitives, so the new instance shares no
	 * mutable state with org.
	 */
	public TrackerOptions(TrackerOptions org) {
		this.rad = org.rad;
		this.cut = org.cut;
		this.absoluteThreshold = org.absoluteThreshold; 
		this.threshold = org.threshold; 
		this.m0Threshold = org.m0Threshold;
		this.m2Threshold = org.m2Threshold;
	}
	
	/**
	 * Starts from the field defaults, then asks the reader for each value in the Tracker section,
	 * passing the current default as the third argument. The section and attribute names are the
	 * ones toXML writes.
	 */
	public TrackerOptions(ReadXML optionXML) {
		this();
		this.rad = optionXML.getValue("Tracker", "Radius", this.rad);
        this.cut = optionXML.getValue("Tracker", "Cut-off", this.cut);
        this.threshold = optionXML.getValue("Tracker", "Threshold", this.threshold);
        this.absoluteThreshold = optionXML.getValue("Tracker", "AbsoluteThreshold", this.absoluteThreshold);
        this.m0Threshold = optionXML.getValue("Tracker", "m0Threshold", this.m0Threshold);
        this.m2Threshold = optionXML.getValue("Tracker", "m2Threshold", this.m2Threshold);
	}

    /**
     * Shows a modal dialog prefilled with the current values. On cancel, every field keeps its
     * value.
     */
    public void getValuesViaDialog() {
    	
        GenericDialog gd = new GenericDialog(dialogTitle);        
        
        initDialog(gd);
        
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        			
        // GenericDialog hands back numbers and checkboxes in the order they were added, each kind
        // in its own sequence. These reads must therefore follow initDialog: rad, cut, threshold,
        // m0, m2 for the numbers. The radius is truncated to int, e.g. 3.7 becomes 3.
        this.rad = (int) gd.getNextNumber();
        this.cut = gd.getNextNumber();
        this.absoluteThreshold = gd.getNextBoolean();
        this.threshold = gd.getNextNumber();
        this.m0Threshold = gd.getNextNumber();
        this.m2Threshold = gd.getNextNumber();
    }

    /**
     * Adds the fields in the order getValuesViaDialog reads them. The last argument of
     * addNumericField is the number of decimals shown, so the radius shows as a whole number and
     * the thresholds with four decimals.
     */
    private void initDialog(GenericDialog gd) {
        
        gd.addMessage("MOSAIC Feature Point Detection parameters", new Font("SansSerif", Font.BOLD, 15));
       
        gd.addMessage("Approx. radius of trackspots (in px)");
        gd.addNumericField("Particle radius", this.rad, 0);
	
        gd.addMessage("Cut-off score for non-trackspot discrimination");	
        gd.addNumericField("Cut-off", this.cut, 2);
		
        gd.addMessage("Upper limit for trackspot acceptance");	
        gd.addCheckbox("Use absolute intensity value instead of percentile", this.absoluteThreshold);
        gd.addNumericField("Threshold", this.threshold, 4);

        gd.addMessage("Momentum thresholds for trackspot acceptance");	
        gd.addNumericField("Zero-th momentum (sum)", this.m0Threshold, 4);
        gd.addNumericField("Second momentum (width)", this.m2Threshold, 4);
        
    }
    
    /**
     * Builds an unattached Tracker element with each value as a string attribute, e.g. cut 3
     * becomes "3.0" and the flag "false". The caller must append it to doc for it to appear there.
     */
    public Element toXML(Document doc) {
    	Element trackerOps = doc.createElement("Tracker");
    	
    	trackerOps.setAttribute("Radius", String.valueOf(this.rad));
    	trackerOps.setAttribute("Cut-off", String.valueOf(this.cut));
    	trackerOps.setAttribute("Threshold", String.valueOf(this.threshold));
    	trackerOps.setAttribute("AbsoluteThreshold", String.valueOf(this.absoluteThreshold));
    	trackerOps.setAttribute("m0Threshold", String.valueOf(this.m0Threshold));
    	trackerOps.setAttribute("m2Threshold", String.valueOf(this.m2Threshold));
    	
    	return trackerOps;
    }
    
}

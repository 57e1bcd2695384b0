package fntd.core.options;

import fntd.core.io.ReadXML;
import fntd.core.output.FNTDoutput;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Button;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to handle the options
 *
 * <ul>
 * <li>xml format adapted in FNTD 2.0
 * <li>option files older than 2.0 are rejected
 * </ul>
 */
public final class FNTDoptions implements Serializable
{

    /** keep track of the values of the current XML file version */
    private final String currentXMLfileVersion = "2.2";

    /* array objects for sub-options */
    public SampleOptions sampleOptions = new SampleOptions();
    public ProcessingOptions processingOptions = new ProcessingOptions();
    public TrackerOptions trackerOptions = new TrackerOptions();
    public LinkerOptions linkerOptions = new LinkerOptions();
    public CorrectionOptions correctionOptions = new CorrectionOptions();
    public CalibrationOptions calibrationOptions = new CalibrationOptions();

    public FNTDoptions()
    {

    }

    /**
     * Copy constructor which uses the copy constructors of the sub-options
     *
     * @param org Original object
     */
    public FNTDoptions(FNTDoptions org)
    {
        this.sampleOptions = new SampleOptions(org.sampleOptions);
        this.processingOptions = new ProcessingOptions(org.processingOptions);
        this.trackerOptions = new TrackerOptions(org.trackerOptions);
        this.linkerOptions = new LinkerOptions(org.linkerOptions);
        this.correctionOptions = new CorrectionOptions(org.correctionOptions);
        this.calibrationOptions = new CalibrationOptions(org.calibrationOptions);
    }

    /**
     * Constructor with option to read out the values from the Prefs file
     * (System.getProperty("user.home")/.IJ_Prefs.txt)
     *
     * @param fromPrefs True if the preferences should be used
     */
    public FNTDoptions(boolean fromPrefs)
    {
        this();
        if (fromPrefs) {
            this.fromPrefs();
        }
    }

    /* Get values from Prefs file for FNTDoptions, updates if a value is found in the Prefs */
    private void fromPrefs()
    {
        // call substructures
        sampleOptions = new SampleOptions(true);
        trackerOptions = new TrackerOptions(true);
        linkerOptions = new LinkerOptions(true);
        processingOptions = new ProcessingOptions(true);
        correctionOptions = new CorrectionOptions(true);
        calibrationOptions = new CalibrationOptions(true);
    }

    /**
     * Save FNTD options to the Prefs store to .IJ_Prefs.txt
     */
    public void toPrefs()
    {
        Prefs.savePreferences();

        // call substructures
        sampleOptions.toPrefs();
        trackerOptions.toPrefs();
        linkerOptions.toPrefs();
        processingOptions.toPrefs();
        correctionOptions.toPrefs();
        calibrationOptions.toPrefs();
    }

    /**
     * Read in a saved XML file for the options
     *
     * @param optionFileNameXML Name of the xml file to read in
     */
    public FNTDoptions(String optionFileNameXML) throws IOException
    {
        this();
        ReadXML optionXML = new ReadXML(optionFileNameXML);

        FNTDoutput.startMessage("Reading options from file " + optionFileNameXML);

        String version = optionXML.getValue("", "FileVersion", "pre2.0");
        switch (version) {
            case "2.2":
                fromXML(optionXML);
                break;
            case "2.1":
                        FNTDoutput.warning("Old file format for options detected! Please check if "
                                + "results are compromised.");
                fromXML(optionXML);
                break;
            case "2.0":
                        // Warning for some changes watch out for file compliance of version 2 / above
                        FNTDoutput.warning("Old file format for options detected! Please check if "
                                + "results are compromised.");
                fromXML(optionXML);
                break;
            default:
                        FNTDoutput.error("Incompatible (<2.0) option file format detected. Please use "
                                + "FNTDclassic or FNTD (<v0.9.7) to convert to new (>= 2.1) format.");
                break;
        }

    }

    /**
     * Parse the sub-options from the read-in XML
     *
     * <p>
     * @param optionXML The read-in xml with fntdOptions
     */
    private void fromXML(ReadXML optionXML)
    {

        // initialize
        sampleOptions = new SampleOptions(optionXML);
        correctionOptions = new CorrectionOptions(optionXML);
        trackerOptions = new TrackerOptions(optionXML);
        linkerOptions = new LinkerOptions(optionXML);
        processingOptions = new ProcessingOptions(optionXML);
        calibrationOptions = new CalibrationOptions(optionXML);
    }

    /**
     * Build an XML document holding the options
     * <p>
     * @return Document xml document
     * @throws ParserConfigurationException
     * @throws TransformerConfigurationException
     * @throws TransformerException
     */
    public Document toXMLdocument() throws ParserConfigurationException,
            TransformerConfigurationException, TransformerException
    {

        // initiate for writing
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("FNTDoptions");
        rootElement.setAttribute("FileVersion", currentXMLfileVersion);
        doc.appendChild(rootElement);

        // Sample
        rootElement.appendChild(sampleOptions.toXML(doc));

        // Processing
        rootElement.appendChild(processingOptions.toXML(doc));

        // Corrections
        rootElement.appendChild(correctionOptions.toXML(doc));

        // Tracker
        rootElement.appendChild(trackerOptions.toXML(doc));

        // Linking
        rootElement.appendChild(linkerOptions.toXML(doc));

        // Calibration
        rootElement.appendChild(calibrationOptions.toXML(doc));

        return doc;

    }

    /**
     * Save options to an xml file
     *
     * @param optionFileNameXML xml file name
     */
    public void saveAsXML(String optionFileNameXML) throws ParserConfigurationException,
            TransformerConfigurationException, TransformerException
    {

        // write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource source = new DOMSource(toXMLdocument());
        StreamResult result = new StreamResult(new File(optionFileNameXML));

        transformer.transform(source, result);

    }

    /**
     * Returns the options as a xml-structured string
     *
     * @return String with xml structured options
     */
    public String asXML() throws ParserConfigurationException, TransformerConfigurationException,
            TransformerException
    {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(toXMLdocument()), new StreamResult(writer));
        String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
        return output;

    }

    /**
     * Class for showing the dialog
     */
    @SuppressWarnings("serial")
    private class OptionsDialog extends GenericDialog
    {

        public OptionsDialog(String title)
        {
            super(title);

            Panel p = new Panel();

            // sub-options
            Button buttonSampleOptions = new Button("Sample Options...");
            p.add(buttonSampleOptions);
            buttonSampleOptions.addActionListener((java.awt.event.ActionEvent e) ->
            {
                sampleOptions.getValuesViaDialog();
            });

            Button buttonProcessingOptions = new Button("Processing Options...");
            p.add(buttonProcessingOptions);
            buttonProcessingOptions.addActionListener((java.awt.event.ActionEvent e) ->
            {
                processingOptions.getValuesViaDialog();
            });

            Button buttonTrackerOptions = new Button("Tracker Options...");
            p.add(buttonTrackerOptions);
            buttonTrackerOptions.addActionListener((java.awt.event.ActionEvent e) ->
            {
                trackerOptions.getValuesViaDialog();
            });

            Button buttonLinkerOptions = new Button("Linker Options...");
            p.add(buttonLinkerOptions);
            buttonLinkerOptions.addActionListener((java.awt.event.ActionEvent e) ->
            {
                linkerOptions.getValuesViaDialog();
            });

            Button buttonCorrectionsOptions = new Button("Correction Options...");
            p.add(buttonCorrectionsOptions);
            buttonCorrectionsOptions.addActionListener((java.awt.event.ActionEvent e) ->
            {
                correctionOptions.getValuesViaDialog();
            });

            addPanel(p);
        }

    }

    /**
     * get values for options
     *
     * @return options finished or canceled
     */
    public boolean getValuesViaDialog()
    {
        // save in case next window(s) is/are canceled
        FNTDoptions undoOptions = new FNTDoptions(this);

        // use own OptionsDialog
        OptionsDialog od = new OptionsDialog("FNTD options");
        od.showDialog();

        if (od.wasCanceled()) {
            // undo potential changes in the sub-options
            sampleOptions = new SampleOptions(undoOptions.sampleOptions);
            processingOptions = new ProcessingOptions(undoOptions.processingOptions);
            trackerOptions = new TrackerOptions(undoOptions.trackerOptions);
            linkerOptions = new LinkerOptions(undoOptions.linkerOptions);
            correctionOptions = new CorrectionOptions(undoOptions.correctionOptions);
            calibrationOptions = new CalibrationOptions(undoOptions.calibrationOptions);
            return false;
        } else {
            return true;
        }
    }

}

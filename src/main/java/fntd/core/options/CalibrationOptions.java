/*
 * Carries no settings: each constructor builds an empty object, toPrefs writes nothing, and toXML
 * returns only an empty Calibration element created by the given document, with no attributes or
 * children.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to handle the calibration options (none so far)
 */
public class CalibrationOptions implements Serializable
{

    public CalibrationOptions()
    {
    }

    public CalibrationOptions(CalibrationOptions org)
    {
    }

    public CalibrationOptions(boolean fromPrefs)
    {
    }

    public CalibrationOptions(ReadXML optionXML)
    {
    }

    public void toPrefs()
    {
    }

    public Element toXML(Document doc)
    {
        return doc.createElement("Calibration");
    }

}

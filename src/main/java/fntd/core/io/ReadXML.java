package fntd.core.io;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an XML file and gives access to the attributes of its elements.
 * An element is found by its tag name anywhere in the document (first occurrence),
 * the element name "" stands for the root element.
 */
public class ReadXML {

	private final Document doc;

	/**
	 * Parse an XML file
	 * @param file name of the XML file
	 * @throws IOException if the file is missing, unreadable or not well-formed XML
	 */
	public ReadXML(String file) throws IOException {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot parse XML file " + file, e);
		}
	}

	/* attribute of the first element with the given tag name ("" = root), "" if not present */
	private String getAttribute(String element, String attribute) {
		if (element.isEmpty()) {
			return doc.getDocumentElement().getAttribute(attribute);
		}
		NodeList nodes = doc.getElementsByTagName(element);
		if (nodes.getLength() == 0) {
			return "";
		}
		return ((Element) nodes.item(0)).getAttribute(attribute);
	}

	public String getValue(String element, String attribute, String defaultValue) {
		String value = getAttribute(element, attribute);
		return value.isEmpty() ? defaultValue : value;
	}

	public double getValue(String element, String attribute, double defaultValue) {
		String value = getAttribute(element, attribute);
		return value.isEmpty() ? defaultValue : Double.parseDouble(value);
	}

	public int getValue(String element, String attribute, int defaultValue) {
		String value = getAttribute(element, attribute);
		return value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	public boolean getValue(String element, String attribute, boolean defaultValue) {
		String value = getAttribute(element, attribute);
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

}

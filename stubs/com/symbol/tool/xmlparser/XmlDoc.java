/*
 * Stand-in for the maker's XML document library, which can't be had here: a small working
 * replacement on the JDK's DOM, with only the members that the CSP calls. An XmlDoc holds one
 * parsed wap-provisioningdoc; the static builders write pieces of one as text.
 */
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XmlDoc {
	public static final String ERR_UNSUPPORTED = "Unsupported";
	public static final String ERR_INVALID = "Invalid";
	public static final String ERR_UNKNOWN = "Unknown";
	public static final String ERR_MISSING = "Missing";
	public static final String ERR_EXCEPTION = "Exception";

	final Document document;

	public XmlDoc(String xml) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an XML document: " + xml, e);
		}
	}

	@Override
	public String toString() {
		return write(document);
	}

	static String write(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String formDocOpen() {
		return "<wap-provisioningdoc>";
	}

	public static String formDocClose() {
		return "</wap-provisioningdoc>";
	}

	public static String formCharOpen(String type) {
		return "<characteristic type=\"" + escape(type) + "\">";
	}

	public static String formCharClose() {
		return "</characteristic>";
	}

	public static String formParm(String name, String value) {
		return "<parm name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
	}

	public static String formCharError(String type, String version, String desc) {
		return "<characteristic-error type=\"" + escape(type) + "\" version=\"" + escape(version)
				+ "\" desc=\"" + escape(desc) + "\"/>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

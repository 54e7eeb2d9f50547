/*
 * Stand-in for the maker's XML helper library, which can't be had here: a small working
 * replacement on the JDK's DOM, with only the members that the CSP calls. A characteristic is
 * found by its type attribute, whether it is a characteristic, a characteristic-query or already a
 * characteristic-error. Helpers that change a document work on a copy and leave their input as it
 * was.
 */
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class XmlHelper {
	private static final String CHARACTERISTIC = "characteristic";
	private static final String CHARACTERISTIC_ERROR = "characteristic-error";
	private static final String PARM = "parm";
	private static final String PARM_QUERY = "parm-query";
	private static final String PARM_ERROR = "parm-error";

	// Types of the plain characteristics at the top of the document.
	public static String[] getNormalCharacteristicTypes(XmlDoc doc) {
		return attributes(children(doc.document.getDocumentElement(), CHARACTERISTIC), "type");
	}

	// Types of every plain characteristic in the document, in document order.
	public static String[] getCharacteristicTypes(XmlDoc doc) {
		return attributes(elements(doc.document.getElementsByTagName(CHARACTERISTIC)), "type");
	}

	public static XmlDoc[] getXmlDocForInnerCharacteristics(XmlDoc doc, String charType) {
		String[] inner = getXmlStringForInnerCharacteristics(doc, charType);
		XmlDoc[] docs = new XmlDoc[inner.length];
		for (int i = 0; i < inner.length; i++) {
			docs[i] = new XmlDoc(inner[i]);
		}
		return docs;
	}

	// Each characteristic inside charType, as a wap-provisioningdoc of its own.
	public static String[] getXmlStringForInnerCharacteristics(XmlDoc doc, String charType) {
		List<Element> inner = children(find(doc.document, charType), CHARACTERISTIC);
		String[] docs = new String[inner.size()];
		for (int i = 0; i < docs.length; i++) {
			docs[i] = XmlDoc.formDocOpen() + XmlDoc.write(inner.get(i)) + XmlDoc.formDocClose();
		}
		return docs;
	}

	public static String[] getNormalParmNamesByCharacteristic(XmlDoc doc, String charType) {
		return attributes(children(find(doc.document, charType), PARM), "name");
	}

	public static String[] getParmQueryTypes(XmlDoc doc, String charType) {
		return attributes(children(find(doc.document, charType), PARM_QUERY), "name");
	}

	// Value of the first parm of that name anywhere in the document; null when there is none.
	public static String getParmValue(XmlDoc doc, String parmName) {
		Element parm = named(elements(doc.document.getElementsByTagName(PARM)), parmName);
		return parm == null ? null : parm.getAttribute("value");
	}

	// Value of the parm of that name right inside charType; null when there is none or it has no
	// value attribute.
	public static String getParmValue(XmlDoc doc, String charType, String parmName) {
		Element parm = named(children(find(doc.document, charType), PARM), parmName);
		return parm == null || !parm.hasAttribute("value") ? null : parm.getAttribute("value");
	}

	public static XmlDoc changeParmValue(XmlDoc doc, String charType, String parmName, String value) {
		XmlDoc copy = new XmlDoc(doc.toString());
		Element parm = named(children(find(copy.document, charType), PARM), parmName);
		if (parm != null) {
			parm.setAttribute("value", value);
		}
		return copy;
	}

	// The version attribute of charType; null when it has none.
	public static String getDSDVersion(XmlDoc doc, String charType) {
		Element characteristic = find(doc.document, charType);
		return characteristic == null || !characteristic.hasAttribute("version") ? null
				: characteristic.getAttribute("version");
	}

	public static XmlDoc addOrChangeDSDVersion(XmlDoc doc, String charType, String version) {
		XmlDoc copy = new XmlDoc(doc.toString());
		Element characteristic = find(copy.document, charType);
		if (characteristic != null) {
			characteristic.setAttribute("version", version);
		}
		return copy;
	}

	// charType becomes a characteristic-error with that desc, its children kept.
	public static XmlDoc createCharErrorDoc(XmlDoc doc, String charType, String desc) {
		XmlDoc copy = new XmlDoc(doc.toString());
		Element characteristic = find(copy.document, charType);
		if (characteristic != null) {
			((Element) copy.document.renameNode(characteristic, null, CHARACTERISTIC_ERROR)).setAttribute("desc", desc);
		}
		return copy;
	}

	public static String createCharErrorString(XmlDoc doc, String charType, String desc) {
		return createCharErrorDoc(doc, charType, desc).toString();
	}

	// The parm or parm-query of that name inside charType becomes a parm-error.
	public static String createParmErrorString(XmlDoc doc, String charType, String parmName, String parmValue,
			String desc) {
		XmlDoc copy = new XmlDoc(doc.toString());
		Element characteristic = find(copy.document, charType);
		Element parm = named(children(characteristic, PARM), parmName);
		if (parm == null) {
			parm = named(children(characteristic, PARM_QUERY), parmName);
		}
		if (parm != null) {
			Element error = (Element) copy.document.renameNode(parm, null, PARM_ERROR);
			error.setAttribute("value", String.valueOf(parmValue));
			error.setAttribute("desc", String.valueOf(desc));
		}
		return copy.toString();
	}

	// Puts the characteristic of charDoc in the place of charType in doc.
	public static XmlDoc mergeCharIntoDoc(XmlDoc doc, String charType, XmlDoc charDoc) {
		XmlDoc copy = new XmlDoc(doc.toString());
		Element characteristic = find(copy.document, charType);
		Element replacement = children(charDoc.document.getDocumentElement(), null).get(0);
		if (characteristic != null) {
			characteristic.getParentNode().replaceChild(copy.document.importNode(replacement, true), characteristic);
		}
		return copy;
	}

	// Each parm-query named in queryNames becomes a parm with the value at the same index.
	public static String convertParmQueriesString(XmlDoc doc, String[] queryNames, String[] queryValues) {
		XmlDoc copy = new XmlDoc(doc.toString());
		for (int i = 0; i < queryNames.length; i++) {
			Element query = named(elements(copy.document.getElementsByTagName(PARM_QUERY)), queryNames[i]);
			if (query != null && queryValues[i] != null) {
				((Element) copy.document.renameNode(query, null, PARM)).setAttribute("value", queryValues[i]);
			}
		}
		return copy.toString();
	}

	// The first element, in document order, whose type attribute is charType.
	private static Element find(Document document, String charType) {
		for (Element element : elements(document.getElementsByTagName("*"))) {
			if (element.getAttribute("type").equals(charType)) {
				return element;
			}
		}
		return null;
	}

	// The child elements of that tag, or all when tag is null; none when parent is null.
	private static List<Element> children(Element parent, String tag) {
		List<Element> found = new ArrayList<Element>();
		for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (tag == null || child.getNodeName().equals(tag))) {
				found.add((Element) child);
			}
		}
		return found;
	}

	private static List<Element> elements(NodeList nodes) {
		List<Element> found = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			found.add((Element) nodes.item(i));
		}
		return found;
	}

	private static Element named(List<Element> elements, String name) {
		for (Element element : elements) {
			if (element.getAttribute("name").equals(name)) {
				return element;
			}
		}
		return null;
	}

	private static String[] attributes(List<Element> elements, String attribute) {
		String[] values = new String[elements.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = elements.get(i).getAttribute(attribute);
		}
		return values;
	}
}

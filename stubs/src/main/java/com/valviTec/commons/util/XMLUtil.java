/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.util;

import com.valviTec.commons.exception.XMLException;
import com.valviTec.commons.exception.XMLParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers: building, parsing and writing documents, and finding elements.
 */
public final class XMLUtil {
	private XMLUtil() {
	}

	private static DocumentBuilder newDocumentBuilder() throws XMLParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new XMLParseException("No XML parser: " + e.getMessage(), e);
		}
	}

	public static Document createDocument() throws XMLParseException {
		return newDocumentBuilder().newDocument();
	}

	public static Document parseDocument(byte[] xml) throws XMLException {
		try {
			return newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (SAXException | IOException e) {
			throw new XMLParseException("Could not parse document: " + e.getMessage(), e);
		}
	}

	/**
	 * A Document or an Element as UTF-8 bytes, after an XML declaration.
	 */
	public static byte[] convertDomToBytes(Node node) throws XMLException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(node, new StreamResult(bytes), false, false);
		return bytes.toByteArray();
	}

	/**
	 * Text for logs and prints.
	 */
	public static String convertDomToString(Node node, boolean indent, boolean omitXmlDeclaration) throws XMLException {
		StringWriter text = new StringWriter();
		write(node, new StreamResult(text), indent, omitXmlDeclaration);
		return text.toString();
	}

	private static void write(Node node, StreamResult result, boolean indent, boolean omitXmlDeclaration) throws XMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
			transformer.transform(new DOMSource(node), result);
		} catch (TransformerException e) {
			throw new XMLException("Could not write document: " + e.getMessage(), e);
		}
	}

	/**
	 * The element children of parent, in document order.
	 */
	public static Element[] getChildElements(Element parent) {
		return getChildElements(parent, null);
	}

	/**
	 * The element children of parent with the given tag name; a null tag matches all.
	 */
	public static Element[] getChildElements(Element parent, String tagName) {
		ArrayList<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && (null == tagName || tagName.equals(child.getNodeName()))) {
				children.add((Element) child);
			}
		}
		return children.toArray(new Element[children.size()]);
	}

	/**
	 * The first descendant of parent with the tag name, or null; a null parent gives null.
	 */
	public static Element getElementByTagName(Element parent, String tagName) {
		Element[] elements = (null == parent) ? new Element[0] : getElementsByTagName(parent, tagName);
		return (elements.length > 0) ? elements[0] : null;
	}

	/**
	 * All descendants of parent with the tag name, in document order.
	 */
	public static Element[] getElementsByTagName(Element parent, String tagName) {
		NodeList nodes = parent.getElementsByTagName(tagName);
		Element[] elements = new Element[nodes.getLength()];
		for (int i = 0; i < elements.length; ++i) {
			elements[i] = (Element) nodes.item(i);
		}
		return elements;
	}

	/**
	 * The first element of the document with the tag name, the root included; a null document
	 * gives null.
	 */
	public static Element getFirstElementByTagName(Document doc, String tagName) {
		return (null == doc) ? null : (Element) doc.getElementsByTagName(tagName).item(0);
	}

	public static Attr[] getAttributes(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		Attr[] result = new Attr[attributes.getLength()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (Attr) attributes.item(i);
		}
		return result;
	}

	/**
	 * The element's own text, without that of its descendants.
	 */
	public static String getChildText(Element element) {
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	/**
	 * Appends a deep copy of child, imported into parent's document; child itself is not changed.
	 */
	public static void addChild(Element parent, Element child) {
		parent.appendChild(parent.getOwnerDocument().importNode(child, true));
	}
}

/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.util;

import com.ctc.wstx.api.WstxInputProperties;
import com.valviTec.commons.exception.XMLParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes and reads XML documents one after the other on one stream, each with its own XML
 * declaration, through StAX (Woodstox reads the several documents of one stream).
 */
public final class StaxXMLUtil {
	private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newInstance();

	private final InputStream in;
	private final OutputStream out;
	private XMLStreamReader reader = null;

	private StaxXMLUtil(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public static StaxXMLUtil createWriter(OutputStream out) throws IOException {
		return new StaxXMLUtil(null, out);
	}

	/**
	 * Reads nothing yet: the stream is first read by readDocument.
	 */
	public static StaxXMLUtil createReader(InputStream in) throws IOException {
		return new StaxXMLUtil(in, null);
	}

	/**
	 * Writes the document after its own XML declaration and flushes; the stream stays open.
	 */
	public void writeDocument(Document document) throws XMLStreamException {
		XMLStreamWriter writer = OUTPUT_FACTORY.createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writeElement(writer, document.getDocumentElement());
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}

	private static void writeElement(XMLStreamWriter writer, Element element) throws XMLStreamException {
		writer.writeStartElement(element.getNodeName());
		for (Attr attr : XMLUtil.getAttributes(element)) {
			writer.writeAttribute(attr.getNodeName(), attr.getValue());
		}
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				writeElement(writer, (Element) child);
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				writer.writeCharacters(child.getNodeValue());
			}
		}
		writer.writeEndElement();
	}

	/**
	 * The next document of the stream, or null at its end.
	 */
	public Document readDocument() throws XMLStreamException {
		if (null == reader) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(WstxInputProperties.P_INPUT_PARSING_MODE, WstxInputProperties.PARSING_MODE_DOCUMENTS);
			reader = factory.createXMLStreamReader(in);
		}
		Document doc;
		try {
			doc = XMLUtil.createDocument();
		} catch (XMLParseException e) {
			throw new XMLStreamException(e.getMessage(), e);
		}
		Node current = doc;
		while (reader.hasNext()) {
			switch (reader.next()) {
			case XMLStreamConstants.START_ELEMENT:
				Element element = doc.createElementNS(emptyToNull(reader.getNamespaceURI()), qualifiedName(reader.getPrefix(), reader.getLocalName()));
				for (int i = 0; i < reader.getNamespaceCount(); ++i) {
					String prefix = reader.getNamespacePrefix(i);
					element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, StringUtil.isNullOrEmpty(prefix) ? "xmlns" : "xmlns:" + prefix, reader.getNamespaceURI(i));
				}
				for (int i = 0; i < reader.getAttributeCount(); ++i) {
					element.setAttributeNS(emptyToNull(reader.getAttributeNamespace(i)), qualifiedName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)), reader.getAttributeValue(i));
				}
				current.appendChild(element);
				current = element;
				break;
			case XMLStreamConstants.END_ELEMENT:
				current = current.getParentNode();
				if (current == doc) {
					return doc;
				}
				break;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.SPACE:
				if (current != doc) {
					current.appendChild(doc.createTextNode(reader.getText()));
				}
				break;
			default:
				break;
			}
		}
		return null;
	}

	private static String emptyToNull(String s) {
		return StringUtil.isNullOrEmpty(s) ? null : s;
	}

	private static String qualifiedName(String prefix, String localName) {
		return StringUtil.isNullOrEmpty(prefix) ? localName : prefix + ":" + localName;
	}
}

/*
 * Stand-in for the maker's own test-utility library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.testutils;

import com.valviTec.commons.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DocumentComparisonUtil {
	private DocumentComparisonUtil() {
	}

	/**
	 * Compares element names, attributes, trimmed own text and element children in order.
	 * Attributes and elements whose names are ignored are skipped. Whatever actual holds beyond
	 * expected fails, or with warnOnExtraData is only printed as a warning. A difference fails
	 * with an AssertionError naming its path.
	 */
	public static void compareDocuments(Document expected, Document actual, Iterable<String> ignoredNames, boolean warnOnExtraData) {
		Set<String> ignored = new HashSet<String>();
		if (null != ignoredNames) {
			for (String name : ignoredNames) {
				ignored.add(name);
			}
		}
		compareElements(expected.getDocumentElement(), actual.getDocumentElement(), "", ignored, warnOnExtraData);
	}

	private static void compareElements(Element expected, Element actual, String parentPath, Set<String> ignored, boolean warnOnExtraData) {
		String path = parentPath + "/" + expected.getNodeName();
		Assert.assertEquals("Element at " + path, expected.getNodeName(), actual.getNodeName());
		for (Attr attr : XMLUtil.getAttributes(expected)) {
			if (!ignored.contains(attr.getNodeName())) {
				Assert.assertTrue("Missing attribute " + path + "/@" + attr.getNodeName(), actual.hasAttribute(attr.getNodeName()));
				Assert.assertEquals("Attribute " + path + "/@" + attr.getNodeName(), attr.getValue(), actual.getAttribute(attr.getNodeName()));
			}
		}
		for (Attr attr : XMLUtil.getAttributes(actual)) {
			if (!ignored.contains(attr.getNodeName()) && !expected.hasAttribute(attr.getNodeName())) {
				extraData("Extra attribute " + path + "/@" + attr.getNodeName(), warnOnExtraData);
			}
		}
		Assert.assertEquals("Text of " + path, XMLUtil.getChildText(expected).trim(), XMLUtil.getChildText(actual).trim());
		ArrayList<Element> expectedChildren = childElements(expected, ignored);
		ArrayList<Element> actualChildren = childElements(actual, ignored);
		for (int i = 0; i < expectedChildren.size(); ++i) {
			Assert.assertTrue("Missing element " + path + "/" + expectedChildren.get(i).getNodeName(), i < actualChildren.size());
			compareElements(expectedChildren.get(i), actualChildren.get(i), path, ignored, warnOnExtraData);
		}
		for (int i = expectedChildren.size(); i < actualChildren.size(); ++i) {
			extraData("Extra element " + path + "/" + actualChildren.get(i).getNodeName(), warnOnExtraData);
		}
	}

	private static ArrayList<Element> childElements(Element parent, Set<String> ignored) {
		ArrayList<Element> children = new ArrayList<Element>();
		for (Element child : XMLUtil.getChildElements(parent)) {
			if (!ignored.contains(child.getNodeName())) {
				children.add(child);
			}
		}
		return children;
	}

	private static void extraData(String message, boolean warnOnExtraData) {
		if (warnOnExtraData) {
			System.err.println("Warning: " + message);
		} else {
			Assert.fail(message);
		}
	}
}

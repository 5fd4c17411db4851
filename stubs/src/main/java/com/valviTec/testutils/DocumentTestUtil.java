/*
 * Stand-in for the maker's own test-utility library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.testutils;

import com.valviTec.commons.exception.XMLException;
import com.valviTec.commons.util.XMLUtil;

import org.w3c.dom.Node;

public final class DocumentTestUtil {
	private DocumentTestUtil() {
	}

	/**
	 * The node as indented XML text, or the reason it could not be written.
	 */
	public static String asDocString(Node node) {
		try {
			return XMLUtil.convertDomToString(node, true, true);
		} catch (XMLException e) {
			return e.toString();
		}
	}
}

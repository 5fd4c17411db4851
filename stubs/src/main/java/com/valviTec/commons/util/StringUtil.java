/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.util;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String s) {
		return null == s || s.isEmpty();
	}

	/**
	 * "true" in any case gives true; anything else, "" and null included, gives false.
	 */
	public static boolean getStringAsBoolean(String s) {
		return Boolean.parseBoolean(s);
	}
}

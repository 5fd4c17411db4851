/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.i18n;

import java.util.Locale;

public final class BNResourceBundleFactory {
	private BNResourceBundleFactory() {
	}

	/**
	 * Sets the JVM's default Locale from "language" or "language_COUNTRY", such as "sv" or
	 * "sv_SE".
	 */
	public static void setDefaultLocaleFromString(String localeString) {
		String[] parts = localeString.split("_", 2);
		Locale.setDefault(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
	}
}

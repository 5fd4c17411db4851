/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression with Base64 text, so compressed data fits in an XML element.
 */
public final class CompressUtil {
	private CompressUtil() {
	}

	public static String compressAndBase64Encode(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
			zip.write(data);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Line breaks and other white space in the text are skipped.
	 */
	public static byte[] decompressAndBase64DecodeToByteArray(String text) throws IOException {
		try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)))) {
			return zip.readAllBytes();
		} catch (IllegalArgumentException e) {
			throw new IOException("Not Base64: " + e.getMessage(), e);
		}
	}
}

/*
 * Exception type with a message and an optional cause; both constructors hand their arguments
 * straight to BNException.
 */
package com.valviTec.filterbuilder;

import com.valviTec.commons.exception.BNException;

public final class PipeFilterConfigurationManagerException extends BNException {
	private static final long serialVersionUID = 5754744964554414255L;

	public PipeFilterConfigurationManagerException(String message, Throwable ex) {
		super(message, ex);
	}

	public PipeFilterConfigurationManagerException(String message) {
		super(message);
	}
}

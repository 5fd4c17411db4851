package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.exception.BNException;

/**
 * Raised by pipes and filters when an event cannot be passed on, such as an event from a source
 * that is neither end of the pipe.
 */
public final class PipeException extends BNException {

	private static final long serialVersionUID = -2739412318512903418L;

	/**
	 * Constructs a new <code>PipeException</code> instance.
	 *
	 * @param message the detail message (which is saved for later retrieval
	 *        by the {@link #getMessage()} method).
	 */
	public PipeException(String message) {
		super(message);
	}
}

package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.exception.BNException;

/**
 * Final subtype of BNException that adds only a constructor taking a detail message and a cause.
 */
public final class TCPIPXMLServerBufferException extends BNException {

	private static final long serialVersionUID = 4647603749801522232L;
	
	/**
	* Constructs a new <code>TCPIPXMLServerBufferException</code> instance. 
    * 
    * @param message the detail message (which is saved for later retrieval
    *        by the {@link #getMessage()} method).
    * @param cause the cause (which is saved for later retrieval by the
    *        {@link #getCause()} method).
    */
   public TCPIPXMLServerBufferException(String message, Throwable cause) {
      super(message,cause);
   }
}

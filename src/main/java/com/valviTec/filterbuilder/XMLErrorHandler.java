/*
 * SAX error handler that logs each warning, error and fatal error at the matching log level and
 * never rethrows, so parsing continues as far as the parser allows.
 */
package com.valviTec.filterbuilder;

import com.valviTec.commons.logging.BNLogger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLErrorHandler implements ErrorHandler{
	private BNLogger logger = null;
	
	public XMLErrorHandler(BNLogger logger) {
		this.logger = logger;
	}
	
	@Override
	public void error(SAXParseException e) throws SAXException {
		if (logger.isErrorEnabled()) {
			logger.error(e);
		}
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		if (logger.isFatalEnabled()) {
			logger.fatal(e);
		}
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		if (logger.isWarnEnabled()) {
			logger.warn(e);
		}
	}
	
}

/*
 * Relays every event it receives between its two sides, unchanged unless it is a Broadcast,
 * Request or Response root element. For such messages it records the root's "from" and "to" on the
 * side the message came from. If that message has a non-empty "to" and the other side has been
 * seen, it rewrites "to" to the other side's last "from". The two pairs of fields are the only
 * state shared between the directions, so the rewrite only starts once each side has sent at least
 * one such message. A null event is dropped, and dispatch failures are logged, not thrown.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProxyFilter extends Filter {

	/**
	 * Attributes of the latest recognised message from the previous side; prevFrom becomes the
	 * "to" of messages travelling back from the next side.
	 */
	private String prevFrom = null;
	private String prevTo = null;
	
	/**
	 * Attributes of the latest recognised message from the next side; nextFrom becomes the "to" of
	 * messages travelling forward.
	 */
	private String nextFrom = null;
	private String nextTo = null;

	private BNLogger logger = BNLoggerFactory.getLogger(ProxyFilter.class);
	
	public void fromPrevious(FilterEvent event) {
		if (null != event) {
			Document doc = event.getEventData();
			Node node = doc.getFirstChild();
			if (null != node && 
				node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				String elementName = element.getTagName();
				if ("Broadcast".equals(elementName) ||
					"Request".equals(elementName) ||
					"Response".equals(elementName)) {
					// DOM getAttribute returns an empty string for a missing attribute, so after
					// the first recognised message prevFrom is non-null even if the message had no
					// "from".
					prevFrom = element.getAttribute("from");
					prevTo = element.getAttribute("to");
					if (logger.isDebugEnabled()) {
						String debugTo = StringUtil.isNullOrEmpty(prevTo) ? "" : " prevTo:" + prevTo;
						logger.debug("prevFrom:" + prevFrom + debugTo); 
					}
					
					// if we have nextFrom and the message had a "to"
					if (null != nextFrom && !StringUtil.isNullOrEmpty(prevTo)) {
						// update the message to get directed to the next pipe.
						element.setAttribute("to", nextFrom);
					}
				}
			}
			// Forwarding happens whether or not the root was recognised, so other documents pass
			// through untouched.
			try {
				dispatchNext(event, true);
			}
			catch (PipeException pExcep) {
				if(logger.isFatalEnabled()) {
					logger.fatal("Unable to dispatch event: " + pExcep.getMessage()); 
				}
			}
		}
	}

	public void fromNext(FilterEvent event) {
		if (null != event) {
			Document doc = event.getEventData();
			Node node = doc.getFirstChild();
			if (null != node && 
				node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				String elementName = element.getTagName();
				if ("Broadcast".equals(elementName) ||
					"Request".equals(elementName) ||
					"Response".equals(elementName)) {
					// Mirrors fromPrevious with the roles swapped; the values stored here drive
					// the rewrite in fromPrevious.
					nextFrom = element.getAttribute("from");
					nextTo = element.getAttribute("to");
					if (logger.isDebugEnabled()) {
						String debugTo = StringUtil.isNullOrEmpty(nextTo) ? "" : " nextTo:" + nextTo;
						logger.debug("nextFrom:" + nextFrom + debugTo);
					}
					// if we have prevFrom and the message had a "to"
					if (null != prevFrom && !StringUtil.isNullOrEmpty(nextTo)) {
						// update the message to get directed to the previous pipe.
						element.setAttribute("to", prevFrom);
					}
				}
			}
			// A PipeException is logged at fatal level and swallowed, so the caller never learns
			// the event was lost.
			try {
				dispatchPrevious(event, true);
			}
			catch (PipeException pExcep) {
				if(logger.isFatalEnabled()) {
					logger.fatal("Unable to dispatch event: " + pExcep.getMessage()); 
				}
			}
		}
	}
}

package com.valviTec.filterbuilder.filter.requestresponse;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.filter.FilterEvent;
import com.valviTec.filterbuilder.filter.RequestResponseUtility;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The representation of a Request Element in the queue of outstanding requests 
 */
public class RequestElement {
	
	private String originalMessageId = null;
	private String originalFilterId = null;
	private String requestMessageId = null;
	private String action = null;
	private long timeOut;
	private RequestHandler handler;
	/**
	 * The timeout is measured from when this object is created, not from when it is queued.
	 */
	private long startTime = System.currentTimeMillis();
	private BNLogger logger = BNLoggerFactory.getLogger(RequestElement.class);

	/**
	 * Holds the request information needed to create and hold a response in
	 * the Queue
	 * 
	 * @param originalMessageId - MessageID of the request that you
	 *        are responding to. If this is not a response type then this
	 *        needs to be zero length string
	 * @param originalFilterId - Destination Filter of the request that
	 *        you are responding to. If this is not a response type then this
	 *        needs to be zero length string
	 * @param forwardingRequestMessageId - MessageID of the request that you
	 *        you are forwarding. If this is a response type then this needs
	 *        to be a zero length string
	 * @param action - This the ACTION that needs to get performed when the
	 *        response that matches is received. If this is a response element
	 *        then this needs to be a zero length string
	 * @param timeOut - This the time out interval in milliseconds. At the end
	 *        of this interval the request/response object will drop out of the
	 *        queue and perform call the handlerType to notify the filter-caller
	 *        that the action has timed out.
	 * @param handler - Returning implementation of the the RequestHandler
	 *        interface
	 */
	public RequestElement(String originalMessageId, String originalFilterId, 
			String forwardingRequestMessageId, 
			String action,  
			long timeOut, 
			RequestHandler handler) {
		this.originalMessageId = originalMessageId;
		this.requestMessageId = forwardingRequestMessageId;
		this.originalFilterId = originalFilterId;
		this.action = action;
		this.timeOut = timeOut; 
		this.handler = handler;
	}
	
	/**
	 * Holds the request information needed to create and hold a response in
	 * the Queue
	 *
	 * @param originalMessageId - MessageID of the request that you
	 *        are responding to. If this is not a response type then this
	 *        needs to be zero length string
	 * @param originalFilterId - Destination Filter of the request that
	 *        you are responding to. If this is not a response type then this
	 *        needs to be zero length string
	 * @param requestDoc - The Document that contains the request that you
	 *        or you are forwarding.  
	 * @param timeOut - This the time out interval in milliseconds. At the end
	 *        of this interval the request/response object will drop out of the
	 *        queue and perform call the handlerType to notify the filter-caller
	 *        that the action has timed out.
	 * @param handler - Returning implementation of the the RequestHandler
	 *        interface
	 */
	public RequestElement(String originalMessageId, String originalFilterId, 
			Document requestDoc, 
			long timeOut, 
			RequestHandler handler) {

		// The action and message id are read from requestDoc. The message id becomes the key under
		// which RequestResponseQueue stores this element.
		String requestAction = RequestResponseUtility.getRequestAction(requestDoc);
		String messageId = RequestResponseUtility.getMessageId(requestDoc);
		
		this.originalMessageId = originalMessageId;
		this.originalFilterId = originalFilterId;
		this.requestMessageId = messageId;
		this.action = requestAction;
		this.timeOut = timeOut; 
		this.handler = handler;
	}
	
	/**
	 * @return Originating filter that needs the final response with the
	 *         original request messageId. 
	 */
	public String getOriginalMessageId() {
		return originalMessageId;
	}

	/** If this is a forwarding requesting then this filterId is that originator
	 * 	and this is blank if this the original request
	 * @return The FilterID of the filter that the original request came from
	 */
	public String getOriginalFilterId() {
		return originalFilterId;
	}
	
	/**
	 * @return Whether this Object is forwarding another requests response
	 */
	public boolean isAForwardedRequest() {
		// Null, or an empty string as the constructor docs ask for non-response elements, gives
		// false.
		return null != originalMessageId && originalMessageId.length() > 0;
	}

	/**
	 * @return The Message ID of the request that is in this element. This id
	 * is called the ForwardingMessageId in the MessageHeader 
	 */
	public String getRequestMessageId() {
		return requestMessageId;
	}

	/**
	 * @return The ACTION that the filter specified in the request
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @return The time out interval for this request .
	 */
	public long getTimeOut() {
		return timeOut;
	}
	
	/**
	 * @return Whether the request has timed out 
	 */
	public boolean isTimedOut() {
		// The comparison is strict. Example: startTime 1000 and timeOut 500 time out from 1501 on.
		// A zero timeout expires after the next millisecond, and a negative one is already
		// expired.
		return System.currentTimeMillis() > startTime + timeOut;
	}

	/**
	 * @return Get the handlerType that is defined for this request
	 */
	public RequestHandler getHandler() {
		return handler;
	}

	/** 
	 * A utility to create a FilterEvent containing a response Document
	 * for the original request, optionally carrying a payload.
	 * 
	 * @param filterId
	 * @param status
	 * @param payloadElem
	 * @return The response event, or null if the response could not be created
	 */
	public FilterEvent createResponse(String filterId, String status, 
			Element payloadElem) {
		
		Document responseDoc = null;
		FilterEvent responseEvent = null;
		try {
			//Create the common part of a Response document
			responseDoc = RequestResponseUtility.createResponse(filterId, 
					originalFilterId, status, originalMessageId, originalFilterId);
			//If there is a payload the add it to the response
			if (null != payloadElem) {
				Element requestElem = XMLUtil.getFirstElementByTagName(responseDoc, 
				"Response");
				// importNode makes a deep copy owned by responseDoc. payloadElem itself stays in
				// its own document unchanged.
				requestElem.appendChild(responseDoc.importNode(payloadElem, true));
			}
		}
		catch (ParserConfigurationException pex) {
			if (logger.isFatalEnabled()) {
				logger.fatal("Generate report response failed");
			}
		}
		if (null != responseDoc) {
			responseEvent = new FilterEvent(responseDoc);
		}
		return responseEvent;
	}

	
}

/*
 * Builds and reads the XML messages exchanged between filters. Each is a DOM document whose root
 * is Request, Response or Broadcast, and routing data is carried as root attributes: from, to,
 * action or status, filterId, messageId and time. The create methods attach the configured
 * systemId when one is set and stamp a local-time xs:dateTime. Requests and broadcasts take a new
 * id from one process-wide counter, while a response built from a request copies that request's
 * messageId so the two can be paired. The read methods return null instead of throwing when an
 * element or attribute is absent.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.exception.XMLParseException;
import com.valviTec.commons.util.StringUtil;
import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.PipeFilterConfigurationManager;
import com.valviTec.filterbuilder.ServiceTable;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class RequestResponseUtility {
	/**
	 * Process-wide counter shared by createRequest and createBroadcast. resetMessageId sets it
	 * back to 1.
	 */
	private static long msgId = 1;
	
	private RequestResponseUtility(){
	}
	
	/**
	 * Synchronized so concurrent callers never receive the same id: each call returns the current
	 * value and then increments it. The first id is "1".
	 */
	private static synchronized String getMessageId() {
		return Long.toString(msgId++);
	}
	
	/**
	 * from, to and action are required, and a null for any of them raises
	 * IllegalArgumentException. filterId is written only when non-empty. Every successful call
	 * consumes one message id.
	 */
	public static Document createRequest(String from, String to, String action, String filterId) throws ParserConfigurationException {
		
		if (null != from && null != to && null != action) {
			Document dom = createDocument();
			Element rootElement = dom.createElement("Request");
			String systemId = PipeFilterConfigurationManager.getInstance().getSystemId();
			if (!StringUtil.isNullOrEmpty(systemId)) {
				rootElement.setAttribute("systemId", systemId);
			}
			rootElement.setAttribute("from", from);
			rootElement.setAttribute("to", to);
			rootElement.setAttribute("action", action);
			if (null != filterId && filterId.length() > 0) {
				rootElement.setAttribute("filterId", filterId);
			}
			rootElement.setAttribute("messageId", getMessageId());
			rootElement.setAttribute("time", xsDateTimeNow());
			dom.appendChild(rootElement);
			return dom;
		} else {
			throw new IllegalArgumentException("from, to and action must be present for a request");
		}
	}
	
	public static Document createRequest(String from, String to, String action, String filterId, Element payload) throws ParserConfigurationException {
		Document dom = createRequest(from, to, action, filterId);
		if (payload != null) {
			// importNode deep-copies the payload into this document, so the caller's element stays
			// where it was. The copy is appended under the Request root.
			Node copiedPayload = dom.importNode(payload, true);
			dom.getFirstChild().appendChild(copiedPayload);
		}
		return dom;		
	}


	/**
	 * Tests whether XMLUtil finds a Request element anywhere it searches, not whether Request is
	 * the root; isResponse and isBroadCast work the same way.
	 */
	public static final boolean isRequest(Document request) throws ParserConfigurationException {
		return null != XMLUtil.getFirstElementByTagName(request, "Request");
	}

	public static final boolean isResponse(Document response) throws ParserConfigurationException {
		return null != XMLUtil.getFirstElementByTagName(response, "Response");
	}

	public static final boolean isBroadCast(Document doc){
		return null != XMLUtil.getFirstElementByTagName(doc, "Broadcast");
	}
	
	/**
	 * Returns the action only when the Request's filterId attribute equals the given filterId.
	 * Otherwise it returns null, including when no filterId attribute is present. filterId must be
	 * non-null whenever the attribute exists, because equals is called on it.
	 */
	public static final String checkRequest(Document request, String filterId) throws ParserConfigurationException {

		String requestAction = null;
		
		Element requestElem = XMLUtil.getFirstElementByTagName(request, "Request");
		if (null != requestElem) {
			NamedNodeMap requestAttributes = requestElem.getAttributes();
			Node filterIdAttribute = requestAttributes.getNamedItem("filterId");
			if (null != filterIdAttribute && filterId.equals(filterIdAttribute.getNodeValue())) {
				// intended for this filter
				Node actionAttribute = requestAttributes.getNamedItem("action");
				// it has an action attribute so check it
				if (null != actionAttribute) {
					requestAction = actionAttribute.getNodeValue();
				}
			}
		}
		
		return requestAction;
	}
	
	/**
	 * Unlike checkRequest, matches on the Response's "to" attribute rather than filterId, and
	 * returns its status. It returns null when the addresses differ or no status is present.
	 */
	public static final String checkResponse(Document response, String filterId) throws ParserConfigurationException {

		String responseStatus = null;
		
		Element responseElem = XMLUtil.getFirstElementByTagName(response, "Response");
		if (null != responseElem) {
			NamedNodeMap responseAttributes = responseElem.getAttributes();
			// "to" is the filter id for the  response/request
			Node filterIdAttribute = responseAttributes.getNamedItem("to");
			// it is for us to check
			if (null != filterIdAttribute && filterId.equals(filterIdAttribute.getNodeValue())) {
				// check the "status" attribute
				Node actionAttribute = responseAttributes.getNamedItem("status");
				// it has a status attribute so check it
				if (null != actionAttribute) {
					responseStatus = actionAttribute.getNodeValue();
				}
			}
		}
		
		return responseStatus;
	}

	public static final String getRequestAction(Document request) {
		return getAction(request, "Request");
	}
	
	public static final String getResponseAction(Document response) {
		return getAction(response, "Response");
	}
	
	/**
	 * Shared by getRequestAction and getResponseAction, with actionTag naming the element whose
	 * action attribute is read. It returns null if the element or the attribute is missing.
	 */
	public static final String getAction(Document request, String actionTag) {

		String requestAction = null;
		
		Element requestElem = XMLUtil.getFirstElementByTagName(request, actionTag);
		if (null != requestElem) {
			NamedNodeMap requestAttributes = requestElem.getAttributes();
			// it has an action attribute so check it
			Node actionAttribute = requestAttributes.getNamedItem("action");
			if (null != actionAttribute) {
				requestAction = actionAttribute.getNodeValue();
			}
		}
		
		return requestAction;
	}
	
	/**
	 * Returns the status with no address check, unlike checkResponse.
	 */
	public static final String getResponseStatus(Document response) {

		String responseAction = null;
		
		Element responseElem = XMLUtil.getFirstElementByTagName(response, "Response");
		if (null != responseElem) {
			NamedNodeMap responseAttributes = responseElem.getAttributes();
			Node actionAttribute = responseAttributes.getNamedItem("status");
			if (null != actionAttribute) {
				responseAction = actionAttribute.getNodeValue();
			}
		}
		
		return responseAction;
	}

	/**
	 * from, to and status are required and raise IllegalArgumentException when null. messageId and
	 * filterId are optional and written only when non-empty. No new id is drawn, since a response
	 * reuses its request's id.
	 */
	public static final Document createResponse(String from, String to, String status, String messageId, String filterId) throws ParserConfigurationException {
		if (null != from && null != to && null != status) {
			Document dom = createDocument();
			Element rootElement = dom.createElement("Response");
			String systemId = PipeFilterConfigurationManager.getInstance().getSystemId();
			if (!StringUtil.isNullOrEmpty(systemId)) {
				rootElement.setAttribute("systemId", systemId);
			}
			rootElement.setAttribute("from", from);
			rootElement.setAttribute("to", to);
			rootElement.setAttribute("status", status);
			if (null != filterId && filterId.length() > 0) {
				rootElement.setAttribute("filterId", filterId);
			}
			if (null != messageId && messageId.length() > 0) {
				rootElement.setAttribute("messageId", messageId);
			}
			rootElement.setAttribute("time", xsDateTimeNow());
			dom.appendChild(rootElement);
			return dom;
		} else {
			throw new IllegalArgumentException("from, to and status must be present for a response");
		}
	}
	
	/**
	 * Swaps the request's addresses and keeps its messageId and filterId. Example: a request with
	 * from="A", to="B" and messageId="7" yields a response with from="B", to="A" and
	 * messageId="7". It returns null if messageId, from or to is missing.
	 */
	public static final Document createResponse(Document request, String status) throws ParserConfigurationException {
		Node requestNode = request.getDocumentElement();
		if (null != requestNode) {
			NamedNodeMap attributes = requestNode.getAttributes();
			if (null != attributes) {
				Node toAttr = attributes.getNamedItem("to");
				Node fromAttr = attributes.getNamedItem("from");
				Node messageIdAttr = attributes.getNamedItem("messageId");
				Node filterIdAttr = attributes.getNamedItem("filterId");
				if (null != messageIdAttr && null != fromAttr && null != toAttr) {
					return createResponse(toAttr.getNodeValue(), fromAttr.getNodeValue(), status, messageIdAttr.getNodeValue(), null == filterIdAttr ? null : filterIdAttr.getNodeValue());
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds an ERROR response and, when errText is non-empty, adds Payload/ErrorDescription with
	 * the text as an attribute. A null from createResponse is passed straight back.
	 */
	public static final Document createErrorResponse(Document request, String errText)throws ParserConfigurationException{
		Document respDoc = createResponse(request, "ERROR");
		if(respDoc == null || StringUtil.isNullOrEmpty(errText)){
			return respDoc;
		}
		
		Element payloadTag = respDoc.createElement("Payload");
		Element errTag = respDoc.createElement("ErrorDescription");
		errTag.setAttribute("text", errText);
		payloadTag.appendChild(errTag);
		respDoc.getDocumentElement().appendChild(payloadTag);
		
		return respDoc;
	}
	
	/**
	 * A broadcast carries an empty "from" and no "to" or action, but still takes a fresh message
	 * id.
	 */
	public static final Document createBroadcast(String filterId) {
		Document dom = createDocument();
		Element rootElement = dom.createElement("Broadcast");
		String systemId = PipeFilterConfigurationManager.getInstance().getSystemId();
		if (!StringUtil.isNullOrEmpty(systemId)) {
			rootElement.setAttribute("systemId", systemId);
		}
		rootElement.setAttribute("from", "");
		rootElement.setAttribute("messageId", getMessageId());
		if (null != filterId && filterId.length() > 0) {
			rootElement.setAttribute("filterId", filterId);
		}
		rootElement.setAttribute("time", xsDateTimeNow());
		dom.appendChild(rootElement);
		return dom;
	}
	
	private static Document createDocument() {
		Document doc = null;

		try {
			// If XMLUtil throws XMLParseException, the exception is discarded and null is
			// returned.
			doc = XMLUtil.createDocument();
		} catch (XMLParseException e) {
		}

		return doc;
	}


	/**
	 * Prefers an explicit filterId attribute. Failing that, it maps a "service" attribute to a
	 * filter id through ServiceTable. It returns null when neither attribute is present, and
	 * expects the document to have a root element.
	 */
	public static final String getFilterId(Document requestOrResponse) {
		String id = null;

		if (null != requestOrResponse) {
			NamedNodeMap attributes = requestOrResponse.getDocumentElement().getAttributes();
			if (null != attributes) {
				Node attribute = attributes.getNamedItem("filterId");
				if (null != attribute) {
					id = attribute.getNodeValue();
				} else {
					// check for service attribute
					attribute = attributes.getNamedItem("service");
					if (null != attribute) {
						String service = attribute.getNodeValue();
						// look up the filter id registered for the service
						id = ServiceTable.getInstance().getService(service);
					}
				}
			}
		}
		
		return id;
	}
	
	public static final String getFromAddress(Document requestOrResponse) {
		String fromAddress = null;

		if (null != requestOrResponse) {
			NamedNodeMap attributes = requestOrResponse.getDocumentElement().getAttributes();
			if (null != attributes) {
				Node attribute = attributes.getNamedItem("from");
				if (null != attribute) {
					fromAddress = attribute.getNodeValue();
				}
			}
		}
		
		return fromAddress;
	}
	
	/**
	 * Reads the messageId attribute of an existing document. It is distinct from the private
	 * no-argument overload, which issues new ids.
	 */
	public static final String getMessageId(Document requestOrResponse) {
		
		String messageId = null;

		if (null != requestOrResponse) {
			NamedNodeMap attributes = requestOrResponse.getDocumentElement().getAttributes();
			if (null != attributes) {
				Node attribute = attributes.getNamedItem("messageId");
				if (null != attribute) {
					messageId = attribute.getNodeValue();
				}
			}
		}
		
		return messageId;
	}

	/**
	 * Formats the current time in the default zone and appends the zone offset as ±HH:MM. Example:
	 * an offset of 19,800,000 ms gives hours 5 and minutes 30, so the suffix is "+05:30". An
	 * offset of -3 hours flips the sign and gives "-03:00".
	 */
	public static String xsDateTimeNow() {
	    Date now = new Date();
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    TimeZone timeZone = TimeZone.getDefault();
	    dateFormat.setTimeZone(timeZone);
	    int offset = timeZone.getOffset(now.getTime());
	    String sign = "+";
	    if (offset < 0) {
	        offset = -offset;
	        sign = "-";
	    }
	    int hours = offset / (3600 * 1000);
	    int minutes = (offset - hours * 3600 * 1000) / (60 * 1000);
	    // Seconds cannot be expressed in the ±HH:MM suffix, so an offset that is not a whole
	    // number of minutes raises RuntimeException.
	    if (offset != hours * 3600 * 1000 + minutes * 60 * 1000) {
	        throw new RuntimeException("TimeZone offset ("
	                + sign + offset + " ms) is not an exact number of minutes");
	    }
	    DecimalFormat twoDigits = new DecimalFormat("00");
	    String formatNow = dateFormat.format(now) + sign + twoDigits.format(hours) 
	            + ":" + twoDigits.format(minutes);
	    return formatNow;
	}	

	public static Element getPayload(Document doc){
		return XMLUtil.getFirstElementByTagName(doc, "Payload");
	}
	
	/**
	 * After this call, the next request or broadcast gets message id "1" again.
	 */
	public static void resetMessageId() {
		msgId = 1;
	}
}

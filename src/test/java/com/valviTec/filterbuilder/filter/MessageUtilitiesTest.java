/*
 * Calls RequestResponseUtility, RequestResponseQueue and AddressTable directly, with no filter
 * graph. It checks how requests, responses and error responses are built and read, how the queue
 * hands timed-out requests to their handler, and how the address table maps both ways.
 */
package com.valviTec.filterbuilder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.RecordingFilter;
import com.valviTec.filterbuilder.filter.requestresponse.RequestElement;
import com.valviTec.filterbuilder.filter.requestresponse.RequestResponseQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The message helpers, the request queue and the address table, as filters use them.
 */
public class MessageUtilitiesTest {

	@Test
	public void j17CreatesAndReadsMessages() throws Exception {
		Element payload = XMLUtil.createDocument().createElement("Reading");
		payload.setAttribute("value", "3");
		Document request = RequestResponseUtility.createRequest("client:1", "server:2", "Read", "sensor", payload);
		assertTrue(RequestResponseUtility.isRequest(request));
		assertFalse(RequestResponseUtility.isResponse(request));
		assertEquals("Read", RequestResponseUtility.getRequestAction(request));
		assertEquals("sensor", RequestResponseUtility.getFilterId(request));
		assertEquals("client:1", RequestResponseUtility.getFromAddress(request));
		// checkRequest returns the action only when the filter id given matches the request's, and
		// null otherwise.
		assertEquals("Read", RequestResponseUtility.checkRequest(request, "sensor"));
		assertNull(RequestResponseUtility.checkRequest(request, "other"));
		assertEquals("3", XMLUtil.getElementByTagName(request.getDocumentElement(), "Reading").getAttribute("value"));
		String messageId = RequestResponseUtility.getMessageId(request);
		assertFalse(messageId.isEmpty());

		// The response swaps the ends, so its from is the request's to. It keeps the request's
		// messageId, and checkResponse returns its status for the client the response is addressed
		// to.
		Document response = RequestResponseUtility.createResponse(request, "OK");
		assertTrue(RequestResponseUtility.isResponse(response));
		assertEquals("server:2", RequestResponseUtility.getFromAddress(response));
		assertEquals("OK", RequestResponseUtility.checkResponse(response, "client:1"));
		assertEquals(messageId, RequestResponseUtility.getMessageId(response));

		Document error = RequestResponseUtility.createErrorResponse(request, "sensor offline");
		assertEquals("ERROR", RequestResponseUtility.getResponseStatus(error));
		// An error response has status ERROR and a payload holding an ErrorDescription whose text
		// attribute is the message given.
		Element description = XMLUtil.getElementByTagName(RequestResponseUtility.getPayload(error), "ErrorDescription");
		assertEquals("sensor offline", description.getAttribute("text"));

		try {
			// A request with a null from must be refused with IllegalArgumentException.
			RequestResponseUtility.createRequest(null, "server:2", "Read", "sensor");
			fail("a request without from must be refused");
		} catch (IllegalArgumentException e) {
			// refused
		}
	}

	@Test
	public void j18QueueHandsTimedOutRequestsToTheirHandler() throws Exception {
		// The handler adds to this list while the test reads it, so the list is synchronized.
		final List<RequestElement> timedOut = Collections.synchronizedList(new ArrayList<RequestElement>());
		RequestResponseQueue queue = RequestResponseQueue.getInstance();
		Document forgotten = RequestResponseUtility.createRequest("origin", "device", "Poll", "device");
		Document answered = RequestResponseUtility.createRequest("origin", "device", "Poll", "device");
		// "forgotten" is never removed and so must reach the handler. "answered" is taken out
		// below, before its timeout.
		queue.addRequest("original-7", "origin", forgotten, 100, timedOut::add);
		queue.addRequest("original-8", "origin", answered, 1000, timedOut::add);

		RequestElement found = queue.removeRequest(RequestResponseUtility.getMessageId(answered));
		assertEquals("Poll", found.getAction());
		assertTrue(RecordingFilter.eventually(() -> !timedOut.isEmpty()));
		// After this wait, still only one request may have reached the handler. A request taken
		// out with removeRequest must never time out.
		Thread.sleep(1200);
		assertEquals(1, timedOut.size());
		assertEquals(RequestResponseUtility.getMessageId(forgotten), timedOut.get(0).getRequestMessageId());

		// A response made from the queued element goes to the origin under original-8, the id
		// given to addRequest, and not under the id of the queued request.
		Document response = found.createResponse("proxy", "OK", null).getEventData();
		assertEquals("OK", RequestResponseUtility.checkResponse(response, "origin"));
		assertEquals("original-8", RequestResponseUtility.getMessageId(response));
		// A second remove of the same id finds nothing.
		assertNull(queue.removeRequest(RequestResponseUtility.getMessageId(answered)));
	}

	@Test
	public void j20AddressTableMapsBothWays() {
		// setAddress records the mapping in both directions: getAddress looks up by name and
		// getName by address.
		AddressTable.setAddress("j20-sensor", "j20-channel");
		assertEquals("j20-channel", AddressTable.getAddress("j20-sensor"));
		assertEquals("j20-sensor", AddressTable.getName("j20-channel"));
	}
}

/*
 * Tests single filters by wiring each between pipes and this class, a BasicTestFilter. The base
 * class sends named input documents, waits for results on either side and compares them with the
 * input or with reference documents. Filters that need several peers are built with setupApp
 * instead. @After closes the test pipes and destroys any built graph, so the next test can wire
 * afresh.
 */
package com.valviTec.filterbuilder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.PipeFilterConfigurationManager;
import com.valviTec.filterbuilder.RecordingFilter;
import com.valviTec.filterbuilder.testutils.BasicTestFilter;
import com.valviTec.testutils.DocumentComparisonUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The filters, each wired to this BasicTestFilter, or built by setupApp where it takes several.
 */
public class FilterTest extends BasicTestFilter {
	private static final long TIMEOUT = 5000;
	/**
	 * These attributes are left out of comparisons, since their values differ from run to run.
	 */
	private static final List<String> IGNORED = Arrays.asList("time", "messageId");
	/**
	 * A relative directory holding the stylesheets that j14 uses.
	 */
	private static final String DATA = "source/com/valviTec/filterbuilder/filter/";

	private final PipeFilterConfigurationManager manager = PipeFilterConfigurationManager.getInstance();

	@After
	public void unwire() throws Exception {
		closePipes();
		manager.destroyApp();
	}

	private static Element config(String xml) throws Exception {
		return XMLUtil.parseDocument(xml.getBytes("UTF-8")).getDocumentElement();
	}

	@Test
	public void j9DummyFilterForwardsBothWaysUnchanged() throws Exception {
		setFilterToBeTested(new DummyFilter());
		sendEventAndWait("request", Direction.NEXT, 1, TIMEOUT);
		// A document sent next-ward comes back into the test filter from its previous side, so the
		// result is looked up under PREVIOUS; the second send is the reverse.
		compareResultWithInp("request", 0, Direction.PREVIOUS, null, false, false);
		sendEventAndWait("request", Direction.PREVIOUS, 1, TIMEOUT);
		compareResultWithInp("request", 0, Direction.NEXT, null, false, false);
	}

	@Test
	public void j10DumpDOMFilterPrintsAndForwards() throws Exception {
		setFilterToBeTested(new DumpDOMFilter("dump"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			sendEventAndWait("request", Direction.NEXT, 1, TIMEOUT);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		// The regex requires the dump to be framed by a Start line and an End line of equals
		// signs, with a From: Previous header and then the Request, its & escaped as &amp;. (?s)
		// lets . cross line breaks, and \R matches any line break.
		assertTrue(text, text.matches("(?s)= Start =+\\R+From: Previous\\R<\\?xml[^>]*>\\s*<Request .*21\\.5 &amp; rising.*</Request>\\s*= End =+\\R"));
		compareResultWithInp("request", 0, Direction.PREVIOUS, null, false, false);
	}

	@Test
	public void j11ProxyFilterPointsToAtTheOtherSidesSender() throws Exception {
		setFilterToBeTested(new ProxyFilter());
		// Proxy input 1 goes next-ward first. performSimpleTest then sends input 2 previous-ward
		// and compares the result, minus time and messageId, with proxy reference 2.
		sendEventAndWait("proxy", 1, Direction.NEXT, 1, TIMEOUT);
		performSimpleTest("proxy", 2, Direction.PREVIOUS, Direction.NEXT, IGNORED, TIMEOUT, false);
	}

	/**
	 * Throws on a "Fail" request, and holds a "Hold" request, interrupted or not, until let go;
	 * passes the rest on.
	 */
	private static final class HoldingFilter extends ThreadedFilter {
		/**
		 * Set by the worker thread, so the test can see that processEvent is holding and later
		 * join that thread.
		 */
		volatile Thread holding = null;
		volatile boolean hold = true;

		@Override
		protected void processEvent(QueueElement qe) {
			String action = RequestResponseUtility.getRequestAction(qe.getEvent().getEventData());
			if ("Fail".equals(action)) {
				throw new IllegalStateException(action);
			}
			// A busy wait instead of a blocking call, so an interrupt does not end the hold; only
			// hold turning false does.
			while ("Hold".equals(action) && hold) {
				holding = Thread.currentThread();
				Thread.onSpinWait();
			}
			try {
				dispatchNext(qe.getEvent());
			} catch (PipeException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void sendRequest(String action) throws Exception {
		// Requests go from this test filter next-ward into the worker.
		dispatchNext(new FilterEvent(RequestResponseUtility.createRequest("test", "worker", action, null)));
	}

	@Test
	public void threadedFilterGoesOnAfterAFailedEventAndARelinkWhileBusy() throws Exception {
		final HoldingFilter worker = new HoldingFilter();
		setFilterToBeTested(worker);
		sendRequest("Fail");
		sendRequest("Hold");
		assertTrue(RecordingFilter.eventually(() -> null != worker.holding));
		// Unlinked and linked again while the first thread is still busy with "Hold".
		closePipes();
		// The hold is released only after the relink, and the holding thread is joined, so "Hold"
		// has passed on before "After" is sent.
		setFilterToBeTested(worker);
		worker.hold = false;
		worker.holding.join(TIMEOUT);
		sendRequest("After");
		// Two documents are expected back, Hold and then After. Fail produced nothing, so After is
		// at index 1.
		waitForEvents(Direction.PREVIOUS, 2, TIMEOUT);
		assertEquals("After", RequestResponseUtility.getRequestAction(getDocumentsFromPrevious().get(1)));
	}

	@Test
	public void j12RequestActionCloneFilterCopiesConfiguredActions() throws Exception {
		manager.setupApp("src/test/resources/j12-clone-action.xml", null);
		RecordingFilter head = RecordingFilter.get("head");
		RecordingFilter p1 = RecordingFilter.get("p1");
		RecordingFilter p2 = RecordingFilter.get("p2");
		// Both requests target p1. p1 must get both with its id kept, while p2 gets only a copy of
		// Refresh with its filterId rewritten to p2.
		head.sendPrevious(RequestResponseUtility.createRequest("client", "server", "Read", "p1"));
		head.sendPrevious(RequestResponseUtility.createRequest("client", "server", "Refresh", "p1"));
		assertTrue(RecordingFilter.await(p1.fromNext, 2));
		assertTrue(RecordingFilter.await(p2.fromNext, 1));
		assertEquals(1, p2.fromNext.size());
		assertEquals(2, p1.fromNext.size());
		assertEquals("Refresh", RequestResponseUtility.getRequestAction(p2.fromNext.get(0)));
		assertEquals("p2", RequestResponseUtility.getFilterId(p2.fromNext.get(0)));
		assertEquals("p1", RequestResponseUtility.getFilterId(p1.fromNext.get(1)));
	}

	@Test
	public void j13CompressTunnelFiltersReturnTheOriginal() throws Exception {
		manager.setupApp("src/test/resources/j13-tunnel.xml", null);
		RecordingFilter src = RecordingFilter.get("src");
		RecordingFilter wire = RecordingFilter.get("wire");
		RecordingFilter dst = RecordingFilter.get("dst");
		// Each leg, src to dst and dst to src, must deliver a document equal to the original. At
		// wire, between the two tunnel ends, it travels as a Broadcast for p1 holding a
		// CompressedPayload element.
		Document original = getInputDocument("request");

		src.sendNext(original);
		assertTrue(RecordingFilter.await(dst.fromPrevious, 1));
		DocumentComparisonUtil.compareDocuments(original, dst.fromPrevious.get(0), null, false);
		dst.sendPrevious(original);
		assertTrue(RecordingFilter.await(src.fromNext, 1));
		DocumentComparisonUtil.compareDocuments(original, src.fromNext.get(0), null, false);

		for (Document tunnelled : Arrays.asList(wire.fromPrevious.get(0), wire.fromNext.get(0))) {
			assertEquals("Broadcast", tunnelled.getDocumentElement().getTagName());
			assertEquals("p1", RequestResponseUtility.getFilterId(tunnelled));
			assertNotNull(XMLUtil.getElementByTagName(tunnelled.getDocumentElement(), "CompressedPayload"));
		}
	}

	@Test
	public void j14XSLTProcessorFilterTransformsPerDirection() throws Exception {
		XSLTProcessorFilter xslt = new XSLTProcessorFilter();
		// One stylesheet is given for each direction. Next-ward output is compared with xslt
		// reference 1 and previous-ward output with reference 2.
		xslt.configure("xslt", config("<Config><ToNext name=\"" + DATA + "to-next.xsl\"/><ToPrevious name=\"" + DATA + "to-previous.xsl\"/></Config>"));
		setFilterToBeTested(xslt);
		sendEventAndWait("request", Direction.NEXT, 1, TIMEOUT);
		compareResultWithRef("xslt", 1, Direction.PREVIOUS, IGNORED, false, false);
		sendEventAndWait("request", Direction.PREVIOUS, 1, TIMEOUT);
		compareResultWithRef("xslt", 2, Direction.NEXT, IGNORED, false, false);

		// Unwiring and clearing the recorded documents keep results of the first filter from
		// counting for the second.
		closePipes();
		clearDocumentsFromNextAndPrevious();
		XSLTProcessorFilter plain = new XSLTProcessorFilter();
		plain.configure("plain", config("<Config/>"));
		setFilterToBeTested(plain);
		sendEventAndWait("request", Direction.NEXT, 1, TIMEOUT);
		// Configured with an empty Config, the filter passes documents on unchanged.
		compareResultWithInp("request", 0, Direction.PREVIOUS, null, false, false);
	}
}

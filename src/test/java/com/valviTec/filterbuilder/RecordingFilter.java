package com.valviTec.filterbuilder;

import com.valviTec.filterbuilder.filter.Filter;
import com.valviTec.filterbuilder.filter.FilterEvent;
import com.valviTec.filterbuilder.filter.PipeException;
import com.valviTec.testutils.filter.ConditionMonitor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Test filter, built by setupApp from a configuration: keeps what reaches it from either side,
 * passes it on, keeps its life-cycle calls, and sends documents on either side.
 */
public class RecordingFilter extends Filter {
	public final List<Document> fromNext = Collections.synchronizedList(new ArrayList<Document>());
	public final List<Document> fromPrevious = Collections.synchronizedList(new ArrayList<Document>());
	public final List<String> subscribers = Collections.synchronizedList(new ArrayList<String>());
	public Node config = null;
	public volatile boolean started = false;
	public volatile boolean destroyed = false;

	@Override
	public void configure(String id, Node configNode) {
		super.configure(id, configNode);
		config = configNode;
	}

	@Override
	public void prepareStart() {
		started = true;
	}

	@Override
	public void prepareDestroy() {
		destroyed = true;
	}

	@Override
	public void fromNext(FilterEvent event) {
		fromNext.add(event.getEventData());
		forward(event, false);
	}

	@Override
	public void fromPrevious(FilterEvent event) {
		fromPrevious.add(event.getEventData());
		forward(event, true);
	}

	private void forward(FilterEvent event, boolean toNext) {
		try {
			if (toNext) {
				dispatchNext(event, true);
			} else {
				dispatchPrevious(event, true);
			}
		} catch (PipeException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void subscriberAdded(String subscriberId) {
		subscribers.add(subscriberId);
	}

	@Override
	public void subscriberRemoved(String subscriberId) {
		subscribers.remove(subscriberId);
	}

	public void sendNext(Document doc) throws PipeException {
		dispatchNext(new FilterEvent(doc));
	}

	public void sendPrevious(Document doc) throws PipeException {
		dispatchPrevious(new FilterEvent(doc));
	}

	/**
	 * Waits up to five seconds until the list holds at least count documents.
	 */
	public static boolean await(final List<?> list, final int count) {
		return eventually(() -> list.size() >= count);
	}

	/**
	 * Waits up to five seconds until the condition holds.
	 */
	public static boolean eventually(final BooleanSupplier condition) {
		return new ConditionMonitor() {
			@Override
			public boolean testCondition() {
				return condition.getAsBoolean();
			}
		}.monitor(5000);
	}

	/**
	 * Connects to a loopback port, retrying for five seconds while nothing listens there yet; the
	 * socket's reads time out after five seconds.
	 */
	public static Socket connect(int port) throws Exception {
		for (int attempt = 0;; ++attempt) {
			try {
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
				socket.setSoTimeout(5000);
				return socket;
			} catch (IOException e) {
				if (attempt == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	public static RecordingFilter get(String filterId) {
		return (RecordingFilter) PipeFilterConfigurationManager.getInstance().getFilterInstance(filterId);
	}
}

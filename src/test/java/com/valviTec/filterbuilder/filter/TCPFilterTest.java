/*
 * Runs TCPIPXMLServerFilter and TCPIPXMLClientFilter over loopback, mostly in graphs built by
 * setupApp. Server tests talk through PlainClient, which writes XML text and reads documents one
 * at a time with StaxXMLUtil. Client tests send a request from a RecordingFilter through the
 * client filter to a server in the same graph and answer it back. The ports are fixed, so
 * tearDown's destroyApp has to free them before the next test binds them. Where tests read the
 * server's waitingList or clientList, they hold that list's monitor.
 */
package com.valviTec.filterbuilder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valviTec.commons.util.StaxXMLUtil;
import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.CapturedLog;
import com.valviTec.filterbuilder.PipeFilterConfigurationManager;
import com.valviTec.filterbuilder.RecordingFilter;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The TCP server and client filters over loopback, built by setupApp.
 */
public class TCPFilterTest {
	private static final String RESOURCES = "src/test/resources/";
	/**
	 * Must match the server's port in the j15 configuration.
	 */
	private static final int SERVER_PORT = 20115;
	/**
	 * Port of plain ServerSocket listeners that the client filter connects to directly.
	 */
	private static final int LISTENER_PORT = 20120;
	/**
	 * Port of a listener whose connection backlog the timeout test fills.
	 */
	private static final int FULL_PORT = 20121;

	private final PipeFilterConfigurationManager manager = PipeFilterConfigurationManager.getInstance();

	@After
	public void tearDown() throws Exception {
		manager.destroyApp();
	}

	/**
	 * A client on a plain socket: writes XML text, reads documents.
	 */
	private static final class PlainClient implements Closeable {
		private final Socket socket;
		private final StaxXMLUtil reader;
		/**
		 * The client's loopback address and local port, which the server is expected to put in the
		 * from attribute of what it passes on.
		 */
		final String address;

		PlainClient() throws Exception {
			socket = RecordingFilter.connect(SERVER_PORT);
			reader = StaxXMLUtil.createReader(socket.getInputStream());
			address = "127.0.0.1:" + socket.getLocalPort();
		}

		/**
		 * The caller picks messageId, so readOk can match each response to its request.
		 */
		String request(String action, String messageId, String payload) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Request from=\"" + address + "\" to=\"server\" action=\"" + action
				+ "\" messageId=\"" + messageId + "\">" + payload + "</Request>\n";
		}

		void send(String... documents) throws IOException {
			// All documents go out in one write, so the server has to split documents that arrive
			// back to back.
			socket.getOutputStream().write(String.join("", documents).getBytes("UTF-8"));
			socket.getOutputStream().flush();
		}

		Document read() throws Exception {
			return reader.readDocument();
		}

		Document readOk(String messageId) throws Exception {
			Document response = read();
			assertEquals("OK", RequestResponseUtility.getResponseStatus(response));
			assertEquals(messageId, RequestResponseUtility.getMessageId(response));
			return response;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * The server reports a lost client as a ClientDisconnected request, with a ClientInfo element
	 * whose id is the client's address.
	 */
	private static void assertClientDisconnected(Document notification, String address) {
		assertEquals("ClientDisconnected", RequestResponseUtility.getRequestAction(notification));
		assertEquals(address, XMLUtil.getElementByTagName(notification.getDocumentElement(), "ClientInfo").getAttribute("id"));
	}

	@Test
	public void j15ServerAnswersPingsAndExchangesDocuments() throws Exception {
		manager.setupApp(RESOURCES + "j15-server.xml", null);
		RecordingFilter serverSide = RecordingFilter.get("serverSide");
		try (PlainClient y = new PlainClient()) {
			String xAddress;
			try (PlainClient x = new PlainClient()) {
				xAddress = x.address;
				// Two pings in one write must get two OK responses, in order.
				x.send(x.request("Ping", "1", ""), x.request("Ping", "2", ""));
				x.readOk("1");
				x.readOk("2");
				y.send(y.request("Ping", "3", ""));
				y.readOk("3");

				x.send(x.request("Read", "4", "<Payload>a &amp;&lt; b</Payload>"));
				assertTrue(RecordingFilter.await(serverSide.fromNext, 1));
				Document received = serverSide.fromNext.get(0);
				assertEquals(x.address, RequestResponseUtility.getFromAddress(received));
				// The escaped & and < must arrive as plain characters in the text content, which
				// shows the server parsed the payload as XML.
				assertEquals("a &< b", RequestResponseUtility.getPayload(received).getTextContent());

				// A request addressed to x's address reaches x before the broadcast; the broadcast
				// reaches y as well.
				serverSide.sendNext(RequestResponseUtility.createRequest("serverSide", x.address, "Notify", null));
				serverSide.sendNext(RequestResponseUtility.createBroadcast("sensorA"));
				assertEquals("Notify", RequestResponseUtility.getRequestAction(x.read()));
				assertTrue(RequestResponseUtility.isBroadCast(x.read()));
				assertTrue(RequestResponseUtility.isBroadCast(y.read()));
			}
			// Closing x must make the server pass on a ClientDisconnected for x's address, the
			// second document after the Read.
			assertTrue(RecordingFilter.await(serverSide.fromNext, 2));
			assertClientDisconnected(serverSide.fromNext.get(1), xAddress);

			manager.destroyApp();
			// destroyApp closes the server's client connections, and y's reader then returns null
			// at the end of the stream.
			assertNull(y.read());
		}
		// Binding the port again right after destroy checks that the server released it; a bind
		// failure fails the test.
		new ServerSocket(SERVER_PORT, 1, InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void j15SubscribingClientGetsOnlyItsBroadcasts() throws Exception {
		manager.setupApp(RESOURCES + "j15-server.xml", null);
		RecordingFilter serverSide = RecordingFilter.get("serverSide");
		RecordingFilter sensorA = RecordingFilter.get("sensorA");
		String zAddress;
		try (PlainClient z = new PlainClient()) {
			zAddress = z.address;
			z.send(z.request("InitSubscription", "1", ""));
			// InitSubscription comes first, then AddSubscription naming sensorA adds z's address
			// as a subscriber, as sensorA's subscriberAdded shows. A FilterElement without
			// filterId must get an ERROR response.
			z.readOk("1");
			z.send(z.request("AddSubscription", "2", "<Payload><FilterElement filterId=\"sensorA\"/></Payload>"));
			z.readOk("2");
			assertEquals(Arrays.asList(z.address), sensorA.subscribers);
			z.send(z.request("AddSubscription", "3", "<Payload><FilterElement/></Payload>"));
			assertEquals("ERROR", RequestResponseUtility.getResponseStatus(z.read()));

			serverSide.sendNext(RequestResponseUtility.createBroadcast("sensorB"));
			serverSide.sendNext(RequestResponseUtility.createBroadcast("sensorA"));
			// sensorB's broadcast is sent first, so reading sensorA's as z's first document shows
			// that sensorB's was withheld.
			assertEquals("sensorA", RequestResponseUtility.getFilterId(z.read()));
		}
		// Closing z must give a ClientDisconnected and remove z from sensorA's subscribers through
		// subscriberRemoved.
		assertTrue(RecordingFilter.await(serverSide.fromNext, 1));
		assertClientDisconnected(serverSide.fromNext.get(0), zAddress);
		assertTrue(RecordingFilter.eventually(sensorA.subscribers::isEmpty));
	}

	@Test
	public void j15ServerStopsWithItsLastPipeAndListensAgainOnANewOne() throws Exception {
		manager.setupApp(RESOURCES + "j15-server.xml", null);
		final TCPIPXMLServerFilter server = (TCPIPXMLServerFilter) manager.getFilterInstance("server");
		try (PlainClient silent = new PlainClient()) {
			assertTrue(RecordingFilter.eventually(() -> {
				synchronized (server.waitingList) {
					return 1 == server.waitingList.size();
				}
			}));
			// Closing the server's only previous pipe must stop the server and close the
			// connection that is still waiting, which the client sees as end of stream.
			server.getPreviousPipes().get(0).close();
			assertEquals(-1, silent.socket.getInputStream().read());
		}
		// Linking a new pipe to the server must make it listen again, which a Ping answered with
		// OK shows.
		Pipe again = new SimplePipe(RecordingFilter.get("serverSide"), server);
		try (PlainClient x = new PlainClient()) {
			x.send(x.request("Ping", "1", ""));
			x.readOk("1");
		} finally {
			again.close();
		}
	}

	/**
	 * Sends a request with the text from the client's pipeline to the server's and answers it
	 * back; returns the request as the server's pipeline got it.
	 */
	private Document roundTrip(String clientId, String serverSideId, String clientSideId, String text) throws Exception {
		TCPIPXMLClientFilter client = (TCPIPXMLClientFilter) manager.getFilterInstance(clientId);
		RecordingFilter atServer = RecordingFilter.get(serverSideId);
		RecordingFilter atClient = RecordingFilter.get(clientSideId);
		// Waits for isConnectionOk, so the request is sent over an established connection.
		assertTrue(RecordingFilter.eventually(client::isConnectionOk));
		Element payload = XMLUtil.createDocument().createElement("Payload");
		payload.setTextContent(text);
		atClient.sendNext(RequestResponseUtility.createRequest(clientSideId, "server", "Read", null, payload));

		assertTrue(RecordingFilter.await(atServer.fromNext, 1));
		Document received = atServer.fromNext.get(0);
		// The server names the sender by the client filter's own address, not by the from the
		// request was created with.
		assertEquals(client.getClientAddress(), RequestResponseUtility.getFromAddress(received));
		assertEquals(text, RequestResponseUtility.getPayload(received).getTextContent());
		Document answer = RequestResponseUtility.createResponse(received, "OK");
		// The response echoes the received payload, so the text can be checked after both legs.
		answer.getDocumentElement().appendChild(answer.importNode(RequestResponseUtility.getPayload(received), true));
		atServer.sendNext(answer);

		assertTrue(RecordingFilter.await(atClient.fromNext, 1));
		Document answered = atClient.fromNext.get(0);
		assertEquals("OK", RequestResponseUtility.getResponseStatus(answered));
		assertEquals(text, RequestResponseUtility.getPayload(answered).getTextContent());
		return received;
	}

	@Test
	public void j16ClientConnectsExchangesDocumentsAndReconnects() throws Exception {
		manager.setupApp(RESOURCES + "j16-client.xml", null);
		Document received = roundTrip("client", "serverSide", "clientSide", "a &< b");
		// createRequest sets no station attribute, so "north" must have been added on the way by
		// the graph this configuration builds.
		assertEquals("north", received.getDocumentElement().getAttribute("station"));

		final TCPIPXMLServerFilter server = (TCPIPXMLServerFilter) manager.getFilterInstance("server");
		// The server-side ports are recorded before the server drops the connection. The client
		// must reconnect, shown by exactly one connection on a different port.
		final List<Integer> lost = clientPorts(server);
		TCPIPXMLServerFilter.TCPIPXMLClientSocket connection;
		synchronized (server.clientList) {
			connection = server.clientList.get(0);
		}
		connection.disconnect();
		assertTrue(RecordingFilter.eventually(() -> clientPorts(server).size() == 1 && !clientPorts(server).equals(lost)));
	}

	@Test
	public void j16StaxClientUnderstandsPlainAndStaxServers() throws Exception {
		manager.setupApp(RESOURCES + "j16-stax.xml", null);
		roundTrip("toPlain", "plainServerSide", "toPlainSide", "a &< b");
		// The second round trip adds a non-ASCII character for the StAX server path.
		roundTrip("toStax", "staxServerSide", "toStaxSide", "a &< b \u00e4");
	}

	/**
	 * The ports are copied while clientList's monitor is held, so callers can compare the copies
	 * freely.
	 */
	private static List<Integer> clientPorts(TCPIPXMLServerFilter server) {
		List<Integer> ports = new ArrayList<Integer>();
		synchronized (server.clientList) {
			for (TCPIPXMLServerFilter.TCPIPXMLClientSocket client : server.clientList) {
				ports.add(client.getClientPort());
			}
		}
		return ports;
	}

	@Test
	public void j16ConnectionActionsOpenCloseAndReset() throws Exception {
		manager.setupApp(RESOURCES + "j16-actions.xml", null);
		final TCPIPXMLServerFilter server = (TCPIPXMLServerFilter) manager.getFilterInstance("server");
		final TCPIPXMLClientFilter client = (TCPIPXMLClientFilter) manager.getFilterInstance("client");
		RecordingFilter clientSide = RecordingFilter.get("clientSide");
		// Open, Close and Open must each show in both the server's connection count and the
		// client's isConnectionOk.
		for (String action : new String[] {"OpenConnection", "CloseConnection", "OpenConnection"}) {
			clientSide.sendNext(RequestResponseUtility.createRequest("clientSide", "client", action, null));
			final boolean open = action.startsWith("Open");
			assertTrue(action, RecordingFilter.eventually(() -> clientPorts(server).size() == (open ? 1 : 0) && client.isConnectionOk() == open));
		}
		final Integer port = clientPorts(server).get(0);
		// A reset must replace the connection: the old port is gone and exactly one connection is
		// left. The pause then checks that no second connection turns up late.
		clientSide.sendNext(RequestResponseUtility.createRequest("clientSide", "client", "ResetConnection", null));
		assertTrue(RecordingFilter.eventually(() -> !clientPorts(server).contains(port) && clientPorts(server).size() == 1));
		Thread.sleep(300);
		assertEquals(1, clientPorts(server).size());

		// A close given while a reset waits to reconnect is carried out after the reset.
		final Integer resetPort = clientPorts(server).get(0);
		clientSide.sendNext(RequestResponseUtility.createRequest("clientSide", "client", "ResetConnection", null));
		assertTrue(RecordingFilter.eventually(() -> !clientPorts(server).contains(resetPort)));
		// The close follows right after the reset; after the pause the server must have no
		// connection and the client must report none.
		clientSide.sendNext(RequestResponseUtility.createRequest("clientSide", "client", "CloseConnection", null));
		Thread.sleep(500);
		assertTrue(RecordingFilter.eventually(() -> clientPorts(server).isEmpty() && !client.isConnectionOk()));
	}

	@Test
	public void j16ClientBuiltWithHostAndPortReconnects() throws Exception {
		try (ServerSocket listener = new ServerSocket(LISTENER_PORT, 1, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(5000);
			// Built from host and port without setupApp. prepareStart connects, and closing the
			// accepted socket must make the client connect again within the listener's five-second
			// accept timeout; prepareDestroy in finally stops it.
			TCPIPXMLClientFilter client = new TCPIPXMLClientFilter("127.0.0.1", LISTENER_PORT);
			client.prepareStart();
			listener.accept().close();
			try (Socket again = listener.accept()) {
			} finally {
				client.prepareDestroy();
			}
		}
	}

	@Test
	public void j16DestroyClosesTheClientsConnection() throws Exception {
		try (ServerSocket listener = new ServerSocket(LISTENER_PORT, 1, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(5000);
			manager.setupApp(RESOURCES + "j16-destroy.xml", null);
			try (Socket accepted = listener.accept()) {
				TCPIPXMLClientFilter client = (TCPIPXMLClientFilter) manager.getFilterInstance("client");
				assertTrue(RecordingFilter.eventually(client::isConnectionOk));
				// destroyApp must close the client's socket, so the accepted end reads end of
				// stream.
				manager.destroyApp();
				accepted.setSoTimeout(5000);
				assertEquals(-1, accepted.getInputStream().read());
			}
		}
	}

	@Test
	public void j16ConnectGivesUpAfterTheConfiguredTimeout() throws Exception {
		List<Socket> queued = new ArrayList<Socket>();
		try (ServerSocket listener = new ServerSocket(FULL_PORT, 1, InetAddress.getLoopbackAddress());
				CapturedLog log = new CapturedLog(TCPIPXMLClientFilter.class)) {
			// The listener never accepts and has a backlog of 1, so connects are queued until one
			// times out after 300 ms or ten are made. The client configured here must then log a
			// message containing "timed out". All queued sockets are closed in finally.
			while (queued.size() < 10) {
				Socket socket = new Socket();
				queued.add(socket);
				try {
					socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), FULL_PORT), 300);
				} catch (SocketTimeoutException e) {
					break;
				}
			}
			manager.setupApp(RESOURCES + "j16-timeout.xml", null);
			assertTrue(RecordingFilter.eventually(() -> log.contains("timed out")));
			manager.destroyApp();
		} finally {
			for (Socket socket : queued) {
				socket.close();
			}
		}
	}
}

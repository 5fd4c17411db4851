/*
 * Connects to a TCP server as a client and exchanges XML documents with it as one stage of a
 * filter pipeline. An inner reader thread owns the socket. It frames each incoming document,
 * either by scanning raw bytes from an XML declaration to the close of the root element or with a
 * StAX reader, parses it, and hands it to fromInputStream for dispatch along the pipeline. Events
 * arriving from the pipeline pass through processEvent and handleRequest, which either drive a
 * TCPConnectionManager on its own daemon thread or write the document to the server. The socket
 * reads the connect timeout and StAX setting when it is built, so configure only affects
 * connections opened after it runs.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.exception.XMLException;
import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.StaxXMLUtil;
import com.valviTec.commons.util.StringUtil;
import com.valviTec.commons.util.XMLUtil;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TCPIPXMLClientFilter extends ThreadedFilter implements Configurable, TCPConnectionInterface {
	
	protected static BNLogger logger = BNLoggerFactory.getLogger(TCPIPXMLClientFilter.class);
	
	/**
	 * Connect timeout until configure supplies a positive "timeout" attribute; it is also the
	 * value quoted when that attribute is rejected.
	 */
	private static final int DEFAULT_CONNECTION_TIMOUT_MILLIS = 5000;
	/**
	 * Reported through getConnectionRetryInterval until configure supplies a positive
	 * "connectionretryinterval".
	 */
	private static final int DEFAULT_CONNECTION_RETRY_INTERVAL_MILLIS = 10000;
	
	/**
	 * Replaced only when a new socket connects; a failed attempt throws before the assignment, so
	 * the previous socket (or null) stays.
	 */
	protected TCPIPXMLClientSocket client = null;
	private TCPConnectionManager connectionManager = null;

	private Document receivedDoc = null;
	
	/**
	 * These three flags pick the attributes that sendDocumentToServer stamps on the root element;
	 * addIdentification is set only by configure.
	 */
	private boolean addFromAddress = true;
	private boolean addToAddress = false;
	private boolean addIdentification = false;
	private String identificationAttribute = "";
	private String identificationValue = "";
	private String host;

	private int port;

	private boolean isShuttingDown = false;

	private int connectionTimeoutMillis = DEFAULT_CONNECTION_TIMOUT_MILLIS;
	private int responseTimeoutMillis = 0;
	private long connectionRetryInterval = DEFAULT_CONNECTION_RETRY_INTERVAL_MILLIS;

	@SuppressWarnings("unused")
	private boolean connectionOK = false;
	/**
	 * Handed to the TCPConnectionManager constructor when the manager is created.
	 */
	private boolean openConnectionOnStart = true;

	/**
	 * Guards creation of connectionManager so that only one manager thread is ever started.
	 */
	private final Object initializeConnectionManagerLock = new Object();
	/**
	 * Read by the socket constructor, run and writeMessage, so all three agree on StAX versus
	 * byte-scanning framing.
	 */
	private boolean useStax = false;

	public TCPIPXMLClientFilter() {
		super();
	}
	
	/**
	 * Connects at once, before any configure, so the 5000 ms default timeout and non-StAX framing
	 * apply; on failure client stays null.
	 */
	public TCPIPXMLClientFilter( String host, int port ) {
		super();
		// Kept for the connection manager, which reconnects to them.
		this.host = host;
		this.port = port;
		try {
				client = new TCPIPXMLClientSocket(host, port, this);
				client.start();
		}
		catch ( IOException e ) {
			System.out.println(e.toString());
		}
	}
	
	public TCPIPXMLClientFilter( String host, int port, boolean addToFrom) {
		super();
		// Only addToAddress comes from the flag; addFromAddress keeps its default of true.
		addToAddress = addToFrom;
		this.host = host;
		this.port = port;
		try {
				client = new TCPIPXMLClientSocket(host, port, this);
				client.start();
		}
		catch ( IOException e ) {
			System.out.println(e.toString());
		}
	}
	
	@Override
	public long getConnectionRetryInterval() {
		return connectionRetryInterval;
	}
	/**
	 * Returns null on any parse or parser setup failure, and fromInputStream ignores null, so an
	 * unparsable message is dropped after a console line.
	 */
	public Document asDocument(String xml) {
		Document doc = null;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Incoming data comes from the network; do not resolve external entities or DTDs
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// getBytes uses the same platform default charset that readMessage used to turn the
			// received bytes into this string.
			doc = documentBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
		} catch (SAXException e) {
			System.out.println(this.getClass().getName() + e.toString());
		} catch (ParserConfigurationException e) {
			System.out.println(this.getClass().getName() + e.toString());
		} catch (IOException e) {
			System.out.println(this.getClass().getName() + e.toString());
		}
		return doc;
	}
	
	/**
	 * Received documents travel backward when this filter has previous pipes and forward when it
	 * is the head of the chain, the opposite of the direction requests arrive from.
	 */
	public void fromInputStream( Document doc ) {
		if ( null != doc ) {
			FilterEvent event = new FilterEvent(doc);
			try {
				if ( previousPipes.size() > 0 ) 
					dispatchPrevious(event);
				else
					dispatchNext(event);
			} catch (PipeException e) {
				if ( logger.isFatalEnabled() ) logger.fatal(this.getClass().getName() + e);
			}
		}
	}
	
	boolean isUseStax() {
		return this.useStax;
	}

	/**
	 * These accessors share this object's monitor with closeConnection and isConnectionOk.
	 */
	public synchronized boolean isDocReceived() {
		return this.receivedDoc != null;
	}
	
	public synchronized Document getReceivedDocument() {
		return this.receivedDoc;
	}
	public synchronized void clearReceivedDocument() {
		this.receivedDoc = null;
	}

	public String getClientAddress() {
		return client.getClientAddress();
	}
	public String getServerAddress() {
		return client.getServerAddress();
	}

	@Override
	public void stopReading() {
		if(null != client) {
			client.stopReading();
		}
		
	}

	public void startReading() {
		if(null != client) {
			client.startReading();
		}
	}
	
	@Override
	public synchronized void closeConnection() {
		if(null != client) {
			if ( logger.isDebugEnabled() ) logger.debug("Closing connection");
			client.closeConnection();
		}
	}

	@Override
	public synchronized boolean isConnectionOk() {
		boolean connected = false;
		if(null != client) {
			connected = client.isConnected();
		}
		return connected;
	}
	
	@Override
	public boolean isAlive() {
		return !isShuttingDown;
	}

	/**
	 * A document is sent only when a socket exists and reports connected; otherwise it is dropped
	 * with a log line.
	 */
	public void sendDocumentToServer(Document document) {
		if(null != client) {
			if(client.isConnected()) {
				// Attributes are set on the caller's document itself, so the caller sees "from",
				// "to" or the identification attribute afterwards.
				if ( addFromAddress ) document.getDocumentElement().setAttribute("from", getClientAddress());
				if ( addToAddress ) document.getDocumentElement().setAttribute("to", getServerAddress());
				if ( addIdentification ) document.getDocumentElement().setAttribute(identificationAttribute, identificationValue);
				if ( logger.isDebugEnabled() ) logger.debug("sendDocumentToServer");
				client.writeMessage(document);
			} else {
				if ( logger.isDebugEnabled() ) logger.debug("No connection to server");
			}
		} else {
			if ( logger.isFatalEnabled() ) logger.fatal("No connection to server");
		}

	}
	@Override
	public void prepareStart() {
		initializeConnectionManager();
	};

	/**
	 * Created lazily, so a connection request that arrives before prepareStart still gets a
	 * manager.
	 */
	private TCPConnectionManager getConnectionManager() {
		if ( null == connectionManager ) {
			initializeConnectionManager();
		}
		return this.connectionManager;
	}
	private void initializeConnectionManager() {
		synchronized (initializeConnectionManagerLock) {
			// Checked again inside the lock so that two threads calling together start only one
			// manager.
			if ( null == connectionManager ) {
				connectionManager = new TCPConnectionManager(this, openConnectionOnStart);
				Thread connectionThread = new Thread(connectionManager);
				// Named after the filter id, or "TCP" when the id is null or empty, e.g.
				// "TCP-ConnectionManager-Thread".
				connectionThread.setName(((getId() != null && !getId().isEmpty()) ? getId() : "TCP" )+"-ConnectionManager-Thread");
				// As a daemon thread it does not keep the JVM running after the other threads
				// finish.
				connectionThread.setDaemon(true);
				connectionThread.start();
			}
		}
	}

	@Override
	public void prepareDestroy() {
		// Set first so isAlive reports false before the reader is stopped and the socket closed.
		isShuttingDown = true;
		this.stopReading();
		this.closeConnection();
	}

	
	
	@Override
	public void establishConnection() {
		if ( logger.isDebugEnabled() ) logger.debug("Trying to connect to " + host);
		try {
			client = new TCPIPXMLClientSocket(host, port, this);
			client.start();
		} catch (IOException e) {
			if ( logger.isFatalEnabled() ) logger.fatal("No connection established:" + e.toString());
		}
	}
	@Override
	public void configure(String id, Node configNode) {
		super.configure(id, configNode);
		this.filterId = id;
		Element tcpSetupElement = XMLUtil.getElementByTagName((Element)configNode,"TCPSetup");
		boolean parametersOk = true;
		// Without TCPSetup no connection setting is read, but the Identification element below is
		// still processed.
		if ( tcpSetupElement == null ) {
			if ( logger.isFatalEnabled() ) logger.fatal(String.format("<%1$s> tag not found in config", "TCPSetup"));
			parametersOk = false;
		}
		if(parametersOk) {
			String hostString = tcpSetupElement.getAttribute("host");
			if ( hostString == null ) {
				logger.info(String.format("%1$s parameter missing.", "host"));
				parametersOk = false;
			}
			else
				host = hostString;
	
			String portString = tcpSetupElement.getAttribute("port");
			if ( portString == null ) {
				logger.info(String.format("%1$s parameter missing.", "port"));
				parametersOk = false;
			}
			else
				try {
					port = Integer.parseInt(portString);
					// Zero or negative ports are logged as invalid, like unparsable ones.
					if(port <= 0) {
						logger.info(String.format("Invalid port for parameter %1$s. \"%2$s\".", "port", portString));
						parametersOk = false;
					}
				}
				catch(NumberFormatException nfe) {
					logger.info(String.format("Invalid port for parameter %1$s. \"%2$s\".", "port", portString));
					parametersOk = false;
				}
			
			String connectionTimeoutString = tcpSetupElement.getAttribute("timeout");
			if(connectionTimeoutString != null) {
				try {
					int tempConnectionTimeout = Integer.parseInt(connectionTimeoutString);
					// Only positive values replace the current timeout; e.g. timeout="0" or "abc"
					// leaves 5000.
					if(tempConnectionTimeout > 0)
						connectionTimeoutMillis = tempConnectionTimeout;
					else {
						logger.info(String.format("Invalid value for parameter %1$s. \"%2$s\".  Using default value: %3$s.", "timeout", connectionTimeoutString, DEFAULT_CONNECTION_TIMOUT_MILLIS));
					}
				}
				catch(NumberFormatException nfe) {
					logger.info(String.format("Invalid value for parameter %1$s. \"%2$s\".  Using default value: %3$s.", "timeout", connectionTimeoutString, DEFAULT_CONNECTION_TIMOUT_MILLIS));
				}
			}
	
			String connectionRetryIntervalString = tcpSetupElement.getAttribute("connectionretryinterval");
			if(connectionRetryIntervalString != null) {
				try {
					int tempConnectionRetryInterval = Integer.parseInt(connectionRetryIntervalString);
					if(tempConnectionRetryInterval > 0)
						connectionRetryInterval = tempConnectionRetryInterval;
					else {
						logger.info(String.format("Invalid value for parameter %1$s. \"%2$s\".  Using default value: %3$s.", "connectionretryinterval", connectionRetryIntervalString, DEFAULT_CONNECTION_RETRY_INTERVAL_MILLIS));
					}
				}
				catch(NumberFormatException nfe) {
					logger.info(String.format("Invalid value for parameter %1$s. \"%2$s\".  Using default value: %3$s.", "timconnectionretryintervalout", connectionRetryIntervalString, DEFAULT_CONNECTION_RETRY_INTERVAL_MILLIS));
				}
			}
	
			String openOnStartStr = tcpSetupElement.getAttribute("openonstart");
			// A missing or empty attribute leaves the current value, true by default.
			if(!StringUtil.isNullOrEmpty(openOnStartStr)) {
				openConnectionOnStart = StringUtil.getStringAsBoolean(openOnStartStr);
			}
	
			String useStaxAttribute = tcpSetupElement.getAttribute("useStax");
			if(!StringUtil.isNullOrEmpty(useStaxAttribute)) {
				this.useStax = StringUtil.getStringAsBoolean(useStaxAttribute);
			}
		}
		Element identificationElem = XMLUtil.getElementByTagName((Element)configNode, "Identification");
		if(null != identificationElem) {
			identificationAttribute = identificationElem.getAttribute("idattr");
			identificationValue = identificationElem.getAttribute("idvalue");
			// Identification stamping is enabled only when both idattr and idvalue are non-empty.
			if(!StringUtil.isNullOrEmpty(identificationAttribute) && !StringUtil.isNullOrEmpty(identificationValue)) {
				this.addIdentification = true;
			}
		}
	}
	

	/**
	 * The three connection actions go to the manager; any other document, including one with no
	 * recognised action, is sent to the server as is.
	 */
	private void handleRequest(Document requestDoc) {
		if(null != requestDoc) {
			String action = RequestResponseUtility.getRequestAction(requestDoc);
			if(logger.isDebugEnabled()) logger.debug(String.format("Request received:%1$s", action));
			if("OpenConnection".equals(action)) {
				getConnectionManager().openConnection();
			}
			else if("CloseConnection".equals(action)) {
				getConnectionManager().closeConnection();
			}
			else if("ResetConnection".equals(action)) {
				getConnectionManager().resetConnection();
			}
			else {
				sendDocumentToServer(requestDoc);
			}
		}
	}
	
	
	@Override
	protected void processEvent(QueueElement event) {
		// With previous pipes this filter is the tail, so NEXT events are requests and PREVIOUS
		// events pass through; as the head of the chain the roles swap.
		if(event.getDirection() == Direction.NEXT) {
			if(previousPipes.size() > 0) {
				Document request = event.getEvent().getEventData();
				handleRequest(request);
			}
			else {
				try {
					dispatchNext(event.getEvent(), true);
				} catch (PipeException e) {
					if(logger.isFatalEnabled()) logger.fatal(this.getClass().getName() + e);
				}
			}
			
		}
		else if(event.getDirection() == Direction.PREVIOUS) {
			if(previousPipes.size() > 0) {
				try {
					dispatchPrevious(event.getEvent(), true);
				} catch (PipeException e) {
					if(logger.isFatalEnabled()) logger.fatal(this.getClass().getName() + e);
				}
			}
			else {
				Document request = event.getEvent().getEventData();
				handleRequest(request);
			}
		}
	}
	
	

	
	/**
	 * Owns one socket and reads from it on its own thread until stopped, closed or at end of
	 * stream; the filter builds a new one for each connection.
	 */
	private class TCPIPXMLClientSocket extends Thread { 
		private static final int BUFFER_SIZE = 4096;

		private Socket clientSocket = null;
		private TCPIPXMLClientFilter clientFilter = null;
		private BufferedInputStream bufferedInputStream = null;
		private OutputStream outputStream = null;
		private StaxXMLUtil staxWriter = null;
		private StaxXMLUtil staxReader = null;

		/**
		 * Per-message framing state used by readMessage, cleared by reset at the start of each
		 * message.
		 */
		private int openElementCount;
		private boolean xmlHeaderFound;
		private boolean xmlHdrComplete;
		private boolean xmlElementStart;
		private boolean xmlElementEnd;
		private boolean xmlElementClose;
		private boolean xmlClosedElement;
		private boolean xmlDocComplete;
		/**
		 * Buffer contents and indexes persist across readMessage calls, so bytes after one
		 * document's end are kept for the next.
		 */
		private byte[] buffer = new byte[BUFFER_SIZE];
		private int bufferSize = 0;
		private int bufferIndex = 0;
		private String hostAddress = null;
		private InetSocketAddress socketAddress = null;
		/**
		 * Volatile because other threads write these flags while run reads them.
		 */
		private volatile boolean stopThread = false;
		private volatile boolean doRead = true;

		TCPIPXMLClientSocket( String host, int port, TCPIPXMLClientFilter clientFilter ) throws IOException {
			if(logger.isDebugEnabled()) { 
				logger.debug(String.format("Connecting to %1$s : %2$d", host, port));
			}
			clientSocket = new Socket();
			socketAddress = new InetSocketAddress(host, port);
			// Blocks until connected, failed or the configured timeout has passed.
			clientSocket.connect(socketAddress, connectionTimeoutMillis);
			this.clientFilter = clientFilter;
			setName("TCPIPXMLClientFilter.TCPIPXMLClientSocket " + clientSocket.getInetAddress().getHostName() + ":" + clientSocket.getPort());
			bufferedInputStream = new BufferedInputStream(clientSocket.getInputStream());
			outputStream = clientSocket.getOutputStream();
			// The writer exists only in StAX mode; writeMessage uses it only then.
			if(isUseStax()) {
				staxWriter = StaxXMLUtil.createWriter(outputStream);
			}
			String ipAddress = clientSocket.getInetAddress().getHostAddress();
			// Remote "ip:port" is fixed here, so getServerAddress still answers after the socket
			// is nulled.
			hostAddress = ipAddress + ":" + clientSocket.getPort();
			if(logger.isDebugEnabled()) { 
				logger.debug(String.format("Connection to %1$s : %2$d established", host, port));
			}
		}
		
		/**
		 * Sets the flag and closes the socket, so a blocking read returns at once and run ends.
		 */
		public void closeConnection() {
			stopThread = true;
			// Local copy because run's finally may null clientSocket between the check and close.
			Socket socket = clientSocket;
			if(null != socket) {
				try {
					socket.close();
				} catch (IOException e) {
					if ( logger.isFatalEnabled() ) logger.fatal("Connection closed..." + e.toString());
				}
			}
		}
		public void startReading() {
			doRead = true;
		}
		public void stopReading() {
			doRead = false;
		}

		public String getClientAddress() {
			return clientSocket.getLocalAddress().getHostAddress() + ":" + clientSocket.getLocalPort();
		}
		public String getServerAddress() {
			return hostAddress;
		}

		/**
		 * StAX mode writes through the shared writer; otherwise the root element is serialized
		 * with 4-space indenting and the stream is flushed.
		 */
		public void writeMessage(Document document) {
			if ( logger.isDebugEnabled() ) {
				String debugXml = "Outgoing packet \n";
				try {
					debugXml += XMLUtil.convertDomToString(document, true, true);
				} catch (XMLException e) {
					if ( logger.isFatalEnabled() ) logger.fatal(e.toString());
				}
				logger.debug(debugXml);
			}
			if(isUseStax()) {
				try {
					staxWriter.writeDocument(document);
				} catch (XMLStreamException e) {
					if ( logger.isFatalEnabled() ) logger.fatal("XMLStreamException: " + e.getMessage());
				}
			}
			else {
				OutputFormat format = new OutputFormat();
				format.setIndenting(true);
				format.setIndent(4);
				XMLSerializer serial = new XMLSerializer(outputStream,format);
				try{
					serial.asDOMSerializer().serialize(document.getDocumentElement());
					outputStream.flush();
				}	catch(IOException e){
					if ( logger.isFatalEnabled() ) logger.fatal(e.toString());
				}
			}
		}

		// Collects bytes from the stream starting at an XML declaration until the root element is closed
		private String readMessage() throws IOException {
			int c = 0;
			// Bytes before this marker are discarded, so stray data between documents is skipped.
			byte[] xmlHeader = "<?xml ".getBytes();
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			int index = 0;
			int prevChar = 0;
			reset();
			while(!xmlDocComplete) {
				// Refills only when every buffered byte has been used; read returns -1 at end of
				// stream, which sets bufferSize to -1.
				if(bufferSize == bufferIndex) {
					bufferSize = bufferedInputStream.read(buffer);
					bufferIndex = 0;
				}
				if(bufferSize > bufferIndex)
					c = buffer[bufferIndex++] & 0xFF;
				else
					c = -1;
				if(c == -1)
					throw new EOFException();
				// This block runs before the header block, so the '>' ending the declaration is
				// not counted as an element end.
				if ( xmlHdrComplete ) {
					if ( c == '<' ) xmlElementStart = true;
					if ( c == '>' ) {
						xmlElementEnd = true;
						if ( prevChar == '/' ) xmlClosedElement = true;
					}
					// "</" marks a closing tag; a '/' elsewhere, as in "<b/", does not.
					if ( c == '/' && prevChar == '<' ) xmlElementClose = true;
					xml.write(c);
					if ( xmlElementEnd ) xmlDocComplete = isDocumentComplete();
					prevChar = c;
				}
				if ( xmlHeaderFound && !xmlHdrComplete ) {
					if ( c == '>' ) xmlHdrComplete = true;
					xml.write(c);
				}
				// When the sixth marker byte (the space) matches, the whole marker is written at
				// once; the header block above skipped that byte because xmlHeaderFound was still
				// false.
				if ( !xmlHeaderFound && c == xmlHeader[index] ) {
					index++;
					if ( index == xmlHeader.length ) {
						xmlHeaderFound = true;
						xml.write(xmlHeader, 0, xmlHeader.length);
					}
				}
			}
			// Decoded with the platform default charset, matching the getBytes call in asDocument.
			return new String(xml.toByteArray());
		}

		/**
		 * Called at each '>' after the header. For "<a><b/></a>": "<a>" raises the count to 1,
		 * "<b/>" is self-closed and leaves it at 1, and "</a>" drops it to 0, ending the document.
		 */
		private boolean isDocumentComplete() {
			if ( !xmlClosedElement ) {
				if ( xmlElementStart && !xmlElementClose ) {
					openElementCount++;
				}
				if ( xmlElementClose ) {
					openElementCount--;
				}
			}
			xmlElementStart = false;
			xmlElementEnd = false;
			xmlElementClose = false;
			xmlClosedElement = false;
			return openElementCount == 0;
		}

		/**
		 * Clears only framing flags; the byte buffer and indexes are deliberately left alone.
		 */
		private void reset() {
			openElementCount = 0;
			xmlHeaderFound = false;
			xmlHdrComplete = false;
			xmlElementStart = false;
			xmlElementEnd = false;
			xmlElementClose = false;
			xmlClosedElement = false;
			xmlDocComplete = false;
		}
		
		/**
		 * Returns false once run has ended and set the socket to null.
		 */
		public boolean isConnected() {
			boolean connected = false;
			if(null != clientSocket) {
				connected = clientSocket.isConnected();
			}
			return connected;
		}
		
		public boolean isClosed() {
			boolean closed = false;
			if(null != clientSocket) {
				closed = clientSocket.isClosed();
			}
			return closed;
		}
		@Override
		public void run() {
			if(logger.isDebugEnabled()) logger.debug("Reading thread started");
			try {
				while ( !stopThread ) {
					// While doRead is false the loop keeps turning without reading, and data waits
					// in the socket.
					if(doRead) {
						String xml;
						Document doc = null;
						if(isUseStax()) {
							// Created on first use, over the same buffered stream used in
							// byte-scanning mode.
							if(null == staxReader) {
								staxReader = StaxXMLUtil.createReader(bufferedInputStream);
							}
							doc = staxReader.readDocument();
							// A null document ends the loop through the break below, and the
							// socket is then closed.
							if(doc != null) {
								if(logger.isDebugEnabled()) {
									xml = null;
									try {
										xml = XMLUtil.convertDomToString(doc, true, false);
										logger.debug("Incoming packet  from :" + getClientAddress() + "\n" + xml);
									} catch (XMLException e1) { }
								}			
							}
							else
								break;
						}
						else{
							xml = readMessage();
							doc = clientFilter.asDocument(xml);
							if ( logger.isDebugEnabled() ) logger.debug("Incoming packet \n" + xml);
						}
						// A null document, e.g. from a failed parse, is ignored by
						// fromInputStream.
						clientFilter.fromInputStream(doc);
					}
				}
			} catch (IOException e) {
				if ( logger.isFatalEnabled() ) logger.fatal("Connection to server closed..." + e.toString());
			} catch (XMLStreamException e) {
				if ( logger.isFatalEnabled() ) logger.fatal("Connection to server closed..." + e.toString());
			} finally {
				try {
					clientSocket.close();
					// Nulling marks the connection as gone, so isConnected and isConnectionOk then
					// report false.
					clientSocket = null;
				} catch (IOException e) {
					if ( logger.isFatalEnabled() ) logger.fatal("Connection closed..." + e.toString());
				}
			}
		}
	}
}

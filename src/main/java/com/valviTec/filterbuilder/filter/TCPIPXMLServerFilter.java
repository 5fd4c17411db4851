/*
 * Runs a TCP server that turns XML documents read from connected clients into filter events and
 * writes documents received from the pipe back to those clients. Attaching the first pipe starts a
 * server thread that accepts sockets and gives each client its own reader thread plus a bounded
 * writer thread; removing the last pipe stops it and disconnects the clients it knows of. Incoming
 * documents are parsed either with a StAX reader or by scanning bytes for a header and balanced
 * tags. Ping and subscription requests are answered locally and the rest are dispatched to
 * previous pipes if any exist, otherwise to next pipes. Outgoing documents go to the client named
 * in the root's "to" attribute or, when it is empty, to every registered client, with the client
 * lists and the server address shared across threads under their own locks.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.exception.XMLException;
import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.StaxXMLUtil;
import com.valviTec.commons.util.StringUtil;
import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.PipeFilterConfigurationManager;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Filter endpoint that configures itself from XML and also serves as the body of its own accept
 * thread; the same instance is handed to each client thread as serverFilter.
 */
public class TCPIPXMLServerFilter extends Filter implements Configurable, Runnable{
	/**
	 * Defaults used when configure finds no ServerPort element; its attributes overwrite them.
	 */
	protected int port=9008;
	/**
	 * When true, each outgoing document gets the server's host:port stamped into its root "from"
	 * attribute before it is routed.
	 */
	protected boolean addFromAddress=true;
	protected BNLogger logger = BNLoggerFactory.getLogger(TCPIPXMLServerFilter.class);
	

	/**
	 * Clients that receive directed and broadcast documents, guarded by locking the list itself. A
	 * client normally enters it only after its first incoming document, unless instantAddClient is
	 * set.
	 */
	protected ArrayList <TCPIPXMLClientSocket> clientList=new ArrayList <TCPIPXMLClientSocket> ();
	/**
	 * Accepted clients that have not yet sent a document; they get no outgoing documents but are
	 * still disconnected on shutdown.
	 */
	protected ArrayList <TCPIPXMLClientSocket> waitingList=new ArrayList <TCPIPXMLClientSocket> ();
	
	private ServerSocket serverSocket;

	/**
	 * Read by the accept loop and written by pipeAdded and pipeRemoved on other threads, hence
	 * volatile.
	 */
	private volatile boolean stopThread;
	/**
	 * Queue length passed to ServerSocket for connections not yet accepted.
	 */
	private int backlog =3;
	/**
	 * Maximum number of documents each client's writer thread may hold; one more put makes the
	 * client count as not responding.
	 */
	private int maxOutBuffer=10;
	private boolean outputIndent=true;
	private boolean pingReply=false;
	private boolean instantAddClient=false;
	private String [] disconnectNotifyList=null;
	private boolean useStax=false;
	private Thread thread=null;
	/**
	 * host:port of this server, set once the socket is bound; while null no "from" attribute is
	 * added. Read and written only while holding serverAddressGuard.
	 */
	private String serverAddress=null;
	private Object serverAddressGuard=new Object();

	/**
	 * Moves a client from the waiting list to the client list, ignoring duplicates. The two locks
	 * are taken one after another and never nested, so this never holds both at once.
	 */
	public void addClient(TCPIPXMLClientSocket clientSocket) {
		synchronized (clientList) {
			if(!clientList.contains(clientSocket)){
				clientList.add(clientSocket);
			}
		}	
		synchronized (waitingList) {
			if(waitingList.contains(clientSocket)){
				waitingList.remove(clientSocket);
			}
		}	
	}
	
	public void addClientToWaitingList(TCPIPXMLClientSocket clientSocket) {
		// We must only lock this list
		synchronized (waitingList) {
			if(!waitingList.contains(clientSocket)){
				waitingList.add(clientSocket);
			}
		}	
	}
	
	/**
	 * Removing a client that is not present does nothing, so this may run both when a slow client
	 * is dropped and again when its reader thread exits.
	 */
	public void removeClient(TCPIPXMLClientSocket clientSocket) {
		synchronized (clientList) {
			clientList.remove(clientSocket);
		}
		synchronized (waitingList) {
			waitingList.remove(clientSocket);
		}
	}

	protected void setOutputIndent(boolean outputIndent) {
		this.outputIndent=outputIndent;
	}

	@Override
	public void configure(String id, Node configNode) {
		super.configure(id, configNode);
		filterId = id;
		if(null != configNode){
			NodeList childNodes = configNode.getChildNodes();
			for(int i = 0; i < childNodes.getLength(); ++i){
				Node child = childNodes.item(i);
				if("ServerPort".equals(child.getNodeName())){
					NamedNodeMap attributes = child.getAttributes();
					Node portNumberAttribute = attributes.getNamedItem("portnumber");
					if(null != portNumberAttribute){
						port = Integer.parseInt(portNumberAttribute.getNodeValue());
					}
					Node backlogAttribute = attributes.getNamedItem("backlog");
					if(null != backlogAttribute){
						backlog = Integer.parseInt(backlogAttribute.getNodeValue());
					}
					Node outBufferAttribute = attributes.getNamedItem("outbuffer");
					if(null != outBufferAttribute){
						maxOutBuffer = Integer.parseInt(outBufferAttribute.getNodeValue());
					}
					
					Node disconnectNotifyAttribute = attributes.getNamedItem("disconnectnotifylist");
					if(null != disconnectNotifyAttribute){
						String disconnectNotifyFilters = disconnectNotifyAttribute.getNodeValue();
						// Split on commas without trimming, so "a, b" yields the ids "a" and " b".
						disconnectNotifyList=disconnectNotifyFilters.split(",");
					}
					
					Node outputIndentAttribute = attributes.getNamedItem("outputindent");
					if(null != outputIndentAttribute){
						outputIndent = StringUtil.getStringAsBoolean(outputIndentAttribute.getNodeValue());
					}
					Node pingReplyAttribute = attributes.getNamedItem("enablePingReply");
					if(null != pingReplyAttribute){
						pingReply = StringUtil.getStringAsBoolean(pingReplyAttribute.getNodeValue());
					}
					Node instantAddClientAttribute = attributes.getNamedItem("instantAddClient");
					if(null != instantAddClientAttribute){
						instantAddClient = StringUtil.getStringAsBoolean(instantAddClientAttribute.getNodeValue());
					}
					Node useStaxAttribute = attributes.getNamedItem("useStax");
					if(null != useStaxAttribute){
						useStax = StringUtil.getStringAsBoolean(useStaxAttribute.getNodeValue());
					}
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info("Loaded server socket configuration information:");
				logger.info("Port number " + port + ", backlog " + backlog);
			}

		} else {
			if(logger.isInfoEnabled()){
				logger.info("No server socket configuration information. Using default:");
				logger.info("Port number " + port + ", backlog " + backlog);
			}
		}

	}
  
	@Override
	protected void pipeAdded(){
		super.pipeAdded();
		if(previousPipes.size() > 0 && nextPipes.size() > 0){
			if(logger.isFatalEnabled()){
				logger.fatal("Only 'previous' or 'next' pipes should be added to TCPIPXMLServerFilter");
			}
		}
		if(null == thread){
			// A thread stopped when the last pipe was removed leaves the flag set.
			stopThread = false;
			thread = new Thread(this);
			thread.setName(filterId + " on port " + port);
			thread.start();
		}
		
	}
	
	@Override
	protected void pipeRemoved(){
		super.pipeRemoved();
		if(null != thread && 0 == previousPipes.size() && 0 == nextPipes.size()){
			//Stop thread
			stopThread = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
	}
	
    /**
     * Parses text into a DOM with external general and parameter entities and external DTD loading
     * turned off. The string becomes bytes with the platform default charset. Any parse or
     * configuration failure is logged and yields null.
     */
    public Document asDocument (String xml) {
    	Document doc = null;
 		try { 
 			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
 			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
   			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder(); 
   			doc = documentBuilder.parse(new ByteArrayInputStream(xml.getBytes()));  
   		} catch(SAXException e) { 
   			if(logger.isFatalEnabled()) {
   				logger.fatal(this.getClass().getName() + e);
   			}
   		} catch(ParserConfigurationException e) { 
   			if(logger.isFatalEnabled()) {
   				logger.fatal(this.getClass().getName() + e);
   			}
   		} catch(IOException e) { 
   			if(logger.isFatalEnabled()) {
   				logger.fatal(this.getClass().getName() + e);
   			}
   		}
		return doc;
	}

    /**
     * Dispatches a document read from a client into the pipe: to previous pipes when any exist,
     * otherwise to next pipes. A null document, as asDocument returns on bad input, is dropped
     * without logging.
     */
    public void fromInputStream(Document document) {    	
 
		if(null != document){
			FilterEvent event = new FilterEvent(document);
			try{
				if(previousPipes.size() > 0){
					dispatchPrevious(event);
				} else {
					dispatchNext(event);
				}
			} catch(PipeException e) {
				if(logger.isFatalEnabled()) {
					logger.fatal(this.getClass().getName() + e);
				}
			}
		}
	}
    
    /**
     * Sends one ClientDisconnected request per filter id named in disconnectnotifylist, each
     * carrying a Payload/ClientInfo element whose id is the departed client's address. A request
     * that cannot be built is skipped and the remaining ids are still notified.
     */
    public void clientDisconnected(String clientAddress){
    	if(null != disconnectNotifyList){
    		for (int idx = 0; idx < disconnectNotifyList.length; idx++) {
		        if(logger.isInfoEnabled()){
					logger.info("Notifying " + disconnectNotifyList[idx]);
				}
		        Document disconnectDoc = null;
				try {
					disconnectDoc = RequestResponseUtility.createRequest(filterId, disconnectNotifyList[idx], "ClientDisconnected", disconnectNotifyList[idx]);
				} catch (ParserConfigurationException e1) {
					if(logger.isFatalEnabled()){
						logger.fatal(e1.toString());
					}
				}
		        
		        if(null != disconnectDoc){
		        	Element payloadElem = disconnectDoc.createElement("Payload");
					Element clientInfoElem = disconnectDoc.createElement("ClientInfo");
					clientInfoElem.setAttribute("id", clientAddress);
					payloadElem.appendChild(clientInfoElem);
					// The payload is attached under the request document's first child.
					disconnectDoc.getFirstChild().appendChild(payloadElem);
					if(logger.isInfoEnabled()){
						String debugXml="Disconnect package \n";
						try{
							debugXml=debugXml+XMLUtil.convertDomToString(disconnectDoc, true, true);
						} catch (XMLException e) {
							if(logger.isFatalEnabled()){
								logger.fatal(e.toString());
							}
						}
						logger.info(debugXml);
					}
					FilterEvent event = new FilterEvent(disconnectDoc);
					try{
						// Same direction rule as fromInputStream.
						if(previousPipes.size() > 0){
							dispatchPrevious(event);
						} else {
							dispatchNext(event);
						}
					} catch(PipeException e) {
						if(logger.isFatalEnabled()) {
							logger.fatal(this.getClass().getName() + e);
						}
					}	        	
		        }
	        }
    	}
    }

	/**
	 * Events from either side of the pipe take the same route out to the socket clients.
	 */
	@Override
	public void fromNext(FilterEvent event) {
		sendDocumentToClient(event.eventData);
	}
	
	@Override
	public void fromPrevious(FilterEvent event) {
		sendDocumentToClient(event.eventData);
	}

	@Override
	public void run() {
		try{
			serverSocket = new ServerSocket(port, backlog);	
			serverSocket.setSoTimeout(3000); //Ensure we don't get stuck trying to accept clients.
		} catch (IOException e) {
			if(logger.isFatalEnabled()) {
				logger.fatal(this.getClass().getName() + e);
			}
		}
		
		// Binding failed, for example because the port is in use; the thread ends without serving.
		if(serverSocket == null){
			return;
		}
		
		try {
			// The advertised address comes from resolving the local host name, paired with the
			// port actually bound.
			String ipAddress = InetAddress.getLocalHost().getHostAddress();
			synchronized (serverAddressGuard) {
				serverAddress = ipAddress + ":" + serverSocket.getLocalPort();
			}
		} catch (UnknownHostException e) {
			if(logger.isFatalEnabled()){
				logger.fatal(e);
				try {
					serverSocket.close();
				} catch (IOException e1) {
				}
				return;
			}
		}
		
		// Each accept returns or times out within 3 seconds, so a set stopThread is noticed within
		// that time.
		while (!stopThread) {
		    Socket clientSocket = null;
		    try{
		    	clientSocket = serverSocket.accept();
		    	if(!stopThread && clientSocket != null){
		    		// The constructor opens the streams and starts the client's writer thread; if
		    		// it throws IOException, the raw socket is closed in the handler below.
		    		TCPIPXMLClientSocket clientSocketConnection = new TCPIPXMLClientSocket(clientSocket, this);
		    		// With instantAddClient the client can receive documents at once; otherwise it
		    		// waits in waitingList until it sends its first document.
		    		if (instantAddClient)
		    		{
		    			addClient(clientSocketConnection);
		    		}
		    		else
		    		{
		    			addClientToWaitingList(clientSocketConnection);
		    		}
		    		clientSocketConnection.start();
				} 
		    } catch (SocketTimeoutException e) {
		    } catch (IOException e) {
				if(logger.isFatalEnabled()){
					logger.fatal("Error in " + this.getClass().getName() + e);
				}
				// A client whose connection could not be set up is not kept.
				if(null != clientSocket){
					try {
						clientSocket.close();
					} catch (IOException e1) {
					}
				}
			} catch (Exception e) {
				if(logger.isFatalEnabled()){
					logger.fatal(this.getClass().getName() + " run() " + e);
				}
		    }
		}
		
		// Copies both lists under their locks and disconnects from the copy, since each disconnect
		// makes that client's thread call removeClient, which changes the lists while this loop
		// runs.
		try{
			ArrayList <TCPIPXMLClientSocket> clients;
			synchronized (clientList) {
				clients = new ArrayList <TCPIPXMLClientSocket> (clientList);
			}
			synchronized (waitingList) {
				clients.addAll(waitingList);
			}
			for (TCPIPXMLClientSocket c : clients) {
				c.disconnect();
			}
			serverSocket.close();
		}
		catch (IOException e) {
			if(logger.isFatalEnabled()){
				logger.fatal("Error in " + this.getClass().getName() + " run() " + e);
			}
		}
	}

	private void sendDocumentToClient(Document document){
		// Changes the caller's document: the "from" attribute is set before routing.
		if(addFromAddress){
			synchronized (serverAddressGuard) {
				if (null != serverAddress) {
					document.getDocumentElement().setAttribute("from", serverAddress);
				}
			}
		}

		// getAttribute returns an empty string for a missing attribute, which selects broadcast.
		String destination = document.getDocumentElement().getAttribute("to");
		if(destination.length() > 0) {
			TCPIPXMLClientSocket client = null;
			// Scans the whole list, so if two clients share an address the last one wins; the lock
			// is released before writing.
			synchronized (clientList) {
				Iterator <TCPIPXMLClientSocket> itr = clientList.iterator();
				while(itr.hasNext()){
					TCPIPXMLClientSocket c = itr.next();
					if(c.getClientAddress().equals(destination)){
						client = c;
					}
				}
			}

			if (null != client) {
				try{
					client.writeMessage(document);
				}catch(TCPIPXMLServerBufferException e){
					if(logger.isFatalEnabled()){
						logger.fatal("Client not responding, disconnecting client: "+ client.getClientAddress());
					}
					removeClient(client);
					client.disconnect();
				}
			} else {
				if(logger.isFatalEnabled()){
					logger.fatal("Unknown client: "+ destination);
				}
			}
		}
		else {
			// Broadcast holds the client list lock for the whole pass; the iterator's remove takes
			// a dropped client out without breaking the iteration.
			synchronized (clientList) {
				Iterator <TCPIPXMLClientSocket> itr = clientList.iterator();
				while(itr.hasNext()){
					TCPIPXMLClientSocket c = itr.next();
					try {
						// writeMessage quietly skips the document for a subscribing client that
						// has not subscribed to the broadcasting filter.
						c.writeMessage(document);
					} catch (TCPIPXMLServerBufferException e) {
						if(logger.isFatalEnabled()){
							logger.fatal("Client not responding, disconnecting client: "+ c.getClientAddress());
						}
						itr.remove();
						c.disconnect();
					}
				}
			}
			
		}
	}
	
	/**
	 * Package-private accessors for the configured options, read by the client and writer threads.
	 */
	boolean isUseStax()
	{
		return useStax;
	}
	
	int getMaxOutBuffer()
	{
		return maxOutBuffer;
	}
	
	boolean isPingReply()
	{
		return pingReply;
	}
	
	boolean isOutputIndent()
	{
		return outputIndent;
	}
	
	/**
	 * One connected client: this thread reads incoming documents and acts on them, while its inner
	 * writer thread sends outgoing ones. Its address starts as the socket's ip:port and can be
	 * replaced once by the from address of its first document.
	 */
	protected class TCPIPXMLClientSocket extends Thread{	
		private Socket clientSocket = null;	
		private TCPIPXMLServerFilter serverFilter = null;
		private BufferedInputStream bufferedInputStream = null;
		private OutputStream outputStream = null;
		private StaxXMLUtil staxReader = null;
		private TCPIPXMLClientSocketWriteBuffer outputBuffer = null;
		/**
		 * Parser state for readMessage, reset at the start of every message.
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
		 * The read buffer survives between readMessage calls, so bytes after the end of one
		 * document are kept for the next; bufferIndex is the next unread byte and bufferSize the
		 * count filled by the last read, -1 after end of stream.
		 */
		private byte[] buffer = new byte[BUFFER_SIZE];
		private int bufferSize = 0;
		private int bufferIndex = 0;
		private String clientAddress=null;
		/**
		 * Set by an InitSubscription request; from then on broadcast documents reach this client
		 * only for filters it subscribed to.
		 */
		private boolean subscribingClient=false;
		/**
		 * True until the first document arrives, which triggers the address update and
		 * registration in the client list.
		 */
		private boolean updateClientAddress=true;
		private static final int BUFFER_SIZE=4096;
		
		/**
		 * Tracks characters logged per 10 second window and a running average of the last 30
		 * window rates, about five minutes' worth.
		 */
		private class DataThroughPut{
			/**
			 * Window length in milliseconds.
			 */
			static final long  CURRENTTIME=10*1000;
			static final int RUNNINGAVERAGESIZE=30;
			private long startTime=0;
			private ArrayList <Double> valueList = new ArrayList <Double> ();
			private long packetDataSend=0;
			private long totalBytes=0;
			private double currentThroughPut=0.0;
			private double runningValueTotal=0.0;
			public DataThroughPut()
			{
				startTime=System.currentTimeMillis();
			}
			
			public long getTotalBytes() {
				return totalBytes;
			}

			public double getCurrentThroughput() {
				return currentThroughPut;
			}
			
			/**
			 * Mean of the stored window rates; with no window recorded yet the division is 0.0 by
			 * 0 and gives NaN.
			 */
			public double getAverageThroughPut()
			{ 
				return  runningValueTotal/valueList.size();
			}
			
			/**
			 * Adds the new rate to the total first, then, if 30 rates are already stored, drops
			 * the oldest and subtracts it, so the total stays equal to the sum of the list.
			 */
			private void addToAverage(double currentValue)
			{
				runningValueTotal+=currentValue;
				if (valueList.size()>=RUNNINGAVERAGESIZE)
				{
					double valueToRemove=valueList.remove(0);
					runningValueTotal-=valueToRemove;
				}
				valueList.add(currentValue);
			}
			
			public void addPacket(long size){
				this.packetDataSend+=size;
				totalBytes+=size;
			}
			
			/**
			 * Returns true once more than 10 seconds have passed since the window started, and
			 * closes that window. The elapsed time is divided as a long, so 12,700 ms counts as 12
			 * seconds and 24,000 characters give 2000 per second; the window then restarts at
			 * zero.
			 */
			public boolean timeForLog(){
				boolean bTimeForLog=System.currentTimeMillis()>startTime+CURRENTTIME;
				if (bTimeForLog)
				{
					double packetTime=(System.currentTimeMillis()-startTime)/1000;
					currentThroughPut=packetDataSend/packetTime;
					addToAverage(currentThroughPut);
					startTime=System.currentTimeMillis();
					this.packetDataSend=0;
				}
				
				return bTimeForLog;
			}
		}

		/**
		 * Writer thread holding a bounded FIFO of documents for one client: put adds at the head,
		 * get takes from the tail, and run serializes each taken document onto the socket. Being
		 * an inner class, it reads options through the enclosing filter.
		 */
		private class TCPIPXMLClientSocketWriteBuffer extends Thread{
			  protected LinkedList <Document> list = null;
			  protected int maxListItems=5;
			  private boolean interruptThread=false;
			  private OutputStream bufferOutputStream=null;
			  private StaxXMLUtil staxWriter=null;
			  
			  /**
			   * Must be built after the enclosing client has set clientSocket and serverFilter,
			   * since the thread name reads both.
			   */
			  TCPIPXMLClientSocketWriteBuffer(OutputStream outputStream, int maxOutBuffer)throws IOException{
				  list = new LinkedList <Document> ();
				  bufferOutputStream=outputStream;
				  if(isUseStax()){
					  staxWriter=StaxXMLUtil.createWriter(bufferOutputStream);
				  }
				  this.maxListItems=maxOutBuffer;
				  this.setDaemon(true);
				  this.setName("TCPIPXMLServerFilter.TCPIPXMLClientSocket.TCPIPXMLClientSocketWriteBuffer (" + serverFilter.port + ")  " + clientSocket.getInetAddress().getHostName() + ":" + clientSocket.getPort());
			  }

			  /**
			   * Never blocks: when the list already holds maxListItems documents it throws
			   * instead, which callers treat as an unresponsive client. notify wakes the writer
			   * waiting in get.
			   */
			  public synchronized void put(Document item) throws TCPIPXMLServerBufferException{
			     if (list.size() < maxListItems){
			    	 list.addFirst(item);
			         notify();
			     }
			     else
			     {
			    	 throw new TCPIPXMLServerBufferException("Output buffer full", null);
			     }
			  }

			  /**
			   * Blocks until a document is queued or release is called. After release it returns
			   * null even if documents remain, which ends run.
			   */
			  public  synchronized Document get() {
				     while((list.isEmpty())&&(!interruptThread)){
				       try {
				    	   if (logger.isDebugEnabled())
				    	   {
				    		   logger.debug("get WAITING"); 
				    	   }
				           wait();         
				       } catch (InterruptedException e) {
				    	   if (logger.isDebugEnabled())
				    	   {
				    		   logger.debug("get INTERRUPTED"); 
				    	   }
				       }
				     }
				     // Passes the wake-up on to any other thread waiting on this buffer.
				     notify();
				     if(interruptThread){
				    	 return null;
				     }
				     return list.removeLast();
				  }
			  /**
			   * Called when the client disconnects; wakes a waiting get so the writer thread can
			   * finish.
			   */
			  public synchronized void release()
			  {
				  interruptThread=true;
			      notify();
			  }
			  @Override
			  public void run(){
				  DataThroughPut dataThroughPut=new DataThroughPut();
				  
				  while(!interruptThread){
					  Document document=get();
					  
					  // The logged throughput counts characters of the debug text, including the
					  // "Outgoing packet for" prefix, and is measured only when debug logging is
					  // on.
					  if (logger.isDebugEnabled())
					  {
						  String debugXml="Outgoing packet for:"+ getClientAddress()+"\n";
						  try{
							  debugXml=debugXml+XMLUtil.convertDomToString(document, true, true) ;
						  }catch (XMLException e) {
							  if(logger.isFatalEnabled()){
								  logger.fatal(e.toString());
							  }
						  }
						  logger.debug(debugXml);
						  int packetSize=debugXml.length();
						  dataThroughPut.addPacket(packetSize);
						  logger.debug(String.format("Data throughput out packet size: %1$d, total bytes: %2$d", packetSize, dataThroughPut.getTotalBytes()));
						  if (dataThroughPut.timeForLog())
						  {
							  logger.debug(String.format("Data throughput out current: %1$.2f bytes/sec, 5 min. average: %2$.2f bytes/sec", dataThroughPut.getCurrentThroughput(), dataThroughPut.getAverageThroughPut()));
						  }

					  }


					  // Null here means release was called.
					  if (null == document) {
						 break;
					  } 
					  else if (isUseStax()) {
						  try {
							// A StAX write failure is logged and the document dropped; the writer
							// keeps running.
							staxWriter.writeDocument(document);
						} catch (XMLStreamException e) {
    						if(logger.isFatalEnabled()){
    							logger.fatal("XMLStreamException: " + e.getMessage());
    						}
						}						  
					  }
					  else {
	  					  // A new serializer is built per document; with indenting on, nested
	  					  // elements are indented by 4 spaces. Only the root element is
	  					  // serialized, and the stream is flushed so each document goes out at
	  					  // once.
	  					  OutputFormat format=new OutputFormat();
						  if(isOutputIndent()){
							  format.setIndenting(true);
							  format.setIndent(4);	  					  
						  }
						  else{
							  format.setIndenting(false);
						  }
						  XMLSerializer serial=new XMLSerializer(bufferOutputStream, format);
	
						  try{
							  serial.asDOMSerializer().serialize(document.getDocumentElement());
	  					      bufferOutputStream.flush();
  					      
						  }catch(IOException e)
						  {
							  if(logger.isFatalEnabled()){
								  logger.fatal(this.getClass().getName()+ e);
							  }
						  }
					  }
				  }
			  }
		}
		
		/**
		 * Opens the socket's streams, starts the writer thread and sets the initial address to
		 * ip:port. clientSocket and serverFilter are assigned first because the write buffer
		 * constructor reads them.
		 */
		TCPIPXMLClientSocket(Socket socket, TCPIPXMLServerFilter serverFilter)throws IOException{
			clientSocket = socket;
			this.serverFilter =serverFilter;
			this.setDaemon(true);
			this.setName("TCPIPXMLServerFilter.TCPIPXMLClientSocket (" + serverFilter.port + ")  " + clientSocket.getInetAddress().getHostName() + ":" + clientSocket.getPort());
			
			bufferedInputStream = new BufferedInputStream(clientSocket.getInputStream());
			outputStream = socket.getOutputStream();
			
			if(isUseStax()){
				staxReader = StaxXMLUtil.createReader(bufferedInputStream);
			}
			outputBuffer=new TCPIPXMLClientSocketWriteBuffer(outputStream, getMaxOutBuffer());
			outputBuffer.start();
			String ipAddress = socket.getInetAddress().getHostAddress();
			this.setClientAddress(ipAddress+ ":" + socket.getPort());
			if(logger.isInfoEnabled()) {
    				logger.info("Client connected " + getClientAddress());
			}
		}
		
		/**
		 * Only closes the socket; removal from the lists, subscription cleanup and stopping the
		 * writer thread happen in run's finally block once its read ends.
		 */
		public void disconnect(){
			try {
				if(logger.isInfoEnabled()){
    					logger.info("Disconnecting client " + getClientAddress());
				}
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public String getClientAddress(){
			return clientAddress;
		}
		
		void setClientAddress(String address)
		{
			clientAddress=address;
		}
		
		public void updateClientAddress(String ipAddr)
		{
			if (null != ipAddr){
				if(ipAddr.indexOf(":") > -1){
					setClientAddress(ipAddr);
				} else {
					setClientAddress(ipAddr+ ":" + clientSocket.getPort());
				}
				if(logger.isInfoEnabled()) {
					logger.info("Client address updated " + getClientAddress());
				}
			}
		}
		
		public int getClientPort()
		{
			return clientSocket.getPort();
		}
		
		
		/**
		 * Non-subscribing clients get everything; subscribing clients get every non-broadcast
		 * document but broadcasts only from filters they subscribed to.
		 */
		private boolean subscriptionOk(Document document)
		{
			boolean result=false;
			if (subscribingClient){
				if (RequestResponseUtility.isBroadCast(document))
				{
					String id=RequestResponseUtility.getFilterId(document);
					result=PipeFilterConfigurationManager.getInstance().isInSubscription(this.getClientAddress(),id );
				}
				else
				{
					result=true;
				}
			}
			else
			{
				result=true;
			}
			return result;
		}
		
		/**
		 * Queues the document for the writer thread, or drops it when subscriptionOk rejects it;
		 * throws only when the queue is full.
		 */
		public void writeMessage(Document document) throws TCPIPXMLServerBufferException 
		{
			if (subscriptionOk(document))
			{
				
					outputBuffer.put(document);
			
			}
				
		}

	    // Reads bytes until a complete XML document following the "<?xml " header has been received.
	    private String readMessage() throws IOException {
	    	// Bytes before the header are discarded, and the header is written once it fully
	    	// matches; after that every byte is copied until the tag count returns to zero. For
	    	// "<?xml version="1.0"?><a><b/></a>", "<a>" raises the count to 1, "<b/>" leaves it at
	    	// 1 and "</a>" brings it to 0, ending the message.
	    	byte[] xmlHeader = "<?xml ".getBytes();
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			reset();
			int c = 0;
			int index = 0;
			int prevChar = 0;
			while(!xmlDocComplete) {	
				
				 // Refills when every buffered byte is used; a read of -1 at end of stream leaves
				 // bufferSize below bufferIndex, so c becomes -1.
				 if (bufferSize == bufferIndex) {
					 bufferSize = bufferedInputStream.read(buffer);
					 bufferIndex = 0;
				 }
				 if (bufferSize > bufferIndex) {
					 // Masking with 0xFF maps bytes to 0..255 so a 0xFF byte is not mistaken for
					 // end of stream.
					 c = buffer[bufferIndex++] & 0xFF;
				 }
				 else {
					 c = -1;
				 } 

				// End of stream, mid-message or between messages, ends the client through the
				// IOException handler in run.
				if(c == -1){
		   			   throw new EOFException();					
				}
	
				if(xmlHdrComplete){
					
					if(c == '<'){
						xmlElementStart = true;
					}
					if(c == '>'){
						xmlElementEnd = true;
						if(prevChar == '/'){
							xmlClosedElement = true;
						}
					}
					if(c == '/' && prevChar == '<'){
						xmlElementClose = true;
					}
					xml.write(c);
					if(xmlElementEnd) {
						xmlDocComplete = isDocumentComplete();
					}
					prevChar = c;
				}
				// The '>' that ends the header is handled by this branch only, because the element
				// branch above checks xmlHdrComplete before this branch sets it.
				if(xmlHeaderFound && !xmlHdrComplete){
					if(c == '>'){
						 xmlHdrComplete = true;
					}
					xml.write(c);
				}
				// Matches header bytes in order; they are copied to the output only once the whole
				// header has matched.
				if(!xmlHeaderFound && c == xmlHeader[index]) {
					index++;
					if(index == xmlHeader.length){
						xmlHeaderFound = true;
						xml.write(xmlHeader, 0, xmlHeader.length);
					}
				}
			}
			// Decoded with the platform default charset.
			return new String(xml.toByteArray());
		}
		/**
		 * Called on each '>' after the header. A self-closing tag leaves the count alone, an
		 * opening tag adds one and a closing tag subtracts one; the flags are then cleared for the
		 * next tag.
		 */
		private boolean isDocumentComplete() {
			if(!xmlClosedElement) {
				if(xmlElementStart && !xmlElementClose) {
					openElementCount++;
				}
				if(xmlElementClose){
					openElementCount--;
				}
			}
			xmlElementStart = false;
			xmlElementEnd = false;
			xmlElementClose = false;
			xmlClosedElement = false;
			return openElementCount == 0;
		}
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
		 * Builds a response to the request with the given status and queues it to this client; a
		 * full queue is only logged.
		 */
		private void sendResponse(Document request, String status){
			Document responseDoc = null;
			try {
				responseDoc = RequestResponseUtility.createResponse(request, status);
			} catch (ParserConfigurationException e) {
				if(logger.isFatalEnabled()){
    					logger.fatal(e.toString());
				}
			}
			if(null != responseDoc){
				try {
					writeMessage(responseDoc);
				} catch (TCPIPXMLServerBufferException e) {
					if(logger.isFatalEnabled()){
						logger.fatal(e.toString());
					}
				}
			}

		}
		
		/**
		 * Adds each non-empty filterId from the request's FilterElement elements to this client's
		 * subscriptions. Ids the manager rejects are only logged, while an empty id makes the
		 * whole reply ERROR even though the other ids are still added.
		 */
		private void addSubscription(Document requestDoc){
			boolean error=false;				
			NodeList filterElements = requestDoc.getElementsByTagName("FilterElement");
			for (int i = 0; i < filterElements.getLength(); ++i) {
				Element filterElementNode = (Element) filterElements.item(i);
				String subscriptionFilterId = filterElementNode.getAttribute("filterId");
				if(!StringUtil.isNullOrEmpty(subscriptionFilterId)) {
					if (PipeFilterConfigurationManager.getInstance().addToSubscription(this.getClientAddress(),subscriptionFilterId)){
						if (logger.isInfoEnabled()){
							logger.info("Add Subscription :"+subscriptionFilterId);
						}
					}
					else
					{
						if(logger.isWarnEnabled()){
							logger.warn("Subscription not added - Filter does not exists:"+subscriptionFilterId);
						}
					}
				}
				else
				{
					error=true;
				}
			}
			if (error){
				this.sendResponse(requestDoc, "ERROR");
			}
			else
			{
				this.sendResponse(requestDoc, "OK");
			}	
		}

		/**
		 * Unlike addSubscription, empty ids and ids of unknown filters are skipped without error;
		 * ERROR is replied only when the manager reports a failed removal for a known filter.
		 */
		private void removeSubscription(Document requestDoc)
		{
			boolean error=false;
			if(logger.isInfoEnabled()){
    				logger.info("Remove Subscription");
			}
			NodeList filterElements = requestDoc.getElementsByTagName("FilterElement");
			for (int i = 0; i < filterElements.getLength(); ++i) {
				Element filterElementNode = (Element) filterElements.item(i);
				String subscriptionFilterId = filterElementNode.getAttribute("filterId");
				if(!StringUtil.isNullOrEmpty(subscriptionFilterId)){
					if (PipeFilterConfigurationManager.getInstance().getFilterInstance(subscriptionFilterId) != null){
						if (PipeFilterConfigurationManager.getInstance().removeFromSubscription(this.getClientAddress(),subscriptionFilterId)){
							if (logger.isInfoEnabled()){
								logger.info("Remove Subscription :"+subscriptionFilterId);
							}
						}
						else {
							error=true;
						}
					}
				}
			}			
			if (error)
			{
				this.sendResponse(requestDoc, "ERROR");
			}
			else
			{
				this.sendResponse(requestDoc, "OK");
			}
			
		}	
		@Override
		public void run() {	
		    try{
		    	DataThroughPut dataThroughPut=new DataThroughPut();
                String xml = null;
		    	while(true){
                                Document doc = null;
		    		if(serverFilter.isUseStax()){
		    			if(staxReader == null){
		    				if(logger.isDebugEnabled()){
		    					logger.debug("TCPIPXMLServerFilter::run staxReader is null.");
		    				}
		    				break;
		    			}
		    			doc = staxReader.readDocument();
		    			if(doc != null){
		    				if(logger.isDebugEnabled()){ 
		    					try{
                                                            // Throughput here counts characters of the
                                                            // re-serialized text, not bytes read from the
                                                            // socket.
                                                            xml = XMLUtil.convertDomToString(doc, true, false);
		    						logger.debug("Incoming packet  from :" + getClientAddress() + "\n" +xml);
		    						long packetSize=xml.length();
		    						dataThroughPut.addPacket(packetSize);
		    						logger.debug(String.format("Data throughput in packet size: %1$d, total bytes: %2$d", packetSize, dataThroughPut.getTotalBytes()));
		    						if (dataThroughPut.timeForLog())
		    						{
		    							logger.debug(String.format("Data throughput in current: %1$.2f bytes/sec, 5 min. average: %2$.2f bytes/sec", dataThroughPut.getCurrentThroughput(), dataThroughPut.getAverageThroughPut()));
		    						}
		    					}catch (XMLException e) {
		    					}
	    				    }
		    			}else{
		    				break;
		    			}
		    		}else{
		    			xml = readMessage();
		    			// asDocument returns null for text that does not parse.
		    			doc = serverFilter.asDocument(xml);
		    			if(logger.isDebugEnabled()){ 
		    				logger.debug("Incoming packet  from :" + getClientAddress() + "\n" +xml);		    			
		    				long packetSize=xml.length();
		    				dataThroughPut.addPacket(packetSize);
		    				logger.debug(String.format("Data throughput in packet size: %1$d, total bytes: %2$d", packetSize, dataThroughPut.getTotalBytes()));
		    				if (dataThroughPut.timeForLog())
		    				{
		    					logger.debug(String.format("Data throughput in current: %1$.2f bytes/sec, 5 min. average: %2$.2f bytes/sec", dataThroughPut.getCurrentThroughput(), dataThroughPut.getAverageThroughPut()));
		    				}
		    			}
		    		}
		    		
		    		// Runs once, on the first document: the address is taken from it and the
		    		// client is moved into the client list, so from then on it gets outgoing
		    		// documents.
		    		if(updateClientAddress) {
		    			String clientIPAddress = RequestResponseUtility.getFromAddress(doc);
		    			updateClientAddress(clientIPAddress);
						serverFilter.addClient(this);
		    			updateClientAddress=false;	
		    		}

		    		boolean isDocumentHandled = false;
		    		if(RequestResponseUtility.isRequest(doc)){
		    			String action = RequestResponseUtility.getRequestAction(doc);
		    			if(logger.isDebugEnabled()){
		    				logger.debug(String.format("Request action:%1$s", action));
		    			}
		    			// Ping is answered only when enablePingReply is set and matches
		    			// case-sensitively, while the subscription actions match ignoring case.
		    			// Handled requests are answered here and never enter the pipe.
		    			if(serverFilter.isPingReply() && "Ping".equals(action)){
		    				isDocumentHandled = true;
		    				sendResponse(doc, "OK");
		    			}
		    			if("InitSubscription".equalsIgnoreCase(action)){
		    				subscribingClient=true;
		    				isDocumentHandled=true;
							sendResponse(doc, "OK");
		    			}
		    			if("AddSubscription".equalsIgnoreCase(action)){
		    				isDocumentHandled = true;
							addSubscription(doc);
		    			}
		    			if("RemoveSubscription".equalsIgnoreCase(action)){
		    				isDocumentHandled = true;
		    				this.removeSubscription(doc);  		
		    			}
		    		}
		    		// Everything else, including requests with other actions, goes into the pipe.
		    		if(!isDocumentHandled){
		    			serverFilter.fromInputStream(doc);
		    		}
		    	}
				
			}catch (IOException e) {
				if(logger.isDebugEnabled()){
    					logger.debug("Client '" + getClientAddress()+" " + e.toString());
				}		
			}catch (ParserConfigurationException e) {
				if(logger.isInfoEnabled()){
					logger.info("Failed to read document ");
				}		
			}catch (XMLStreamException e) {
				if(logger.isDebugEnabled()){
    				logger.debug("XMLStreamException: Client '" + getClientAddress()+" " + e.getMessage());
				}	
			}finally{
				if(logger.isInfoEnabled()){
    					logger.info("Client '" + getClientAddress() + "' disconnected ");
				}
				serverFilter.clientDisconnected(getClientAddress()); 
				outputBuffer.release();
				// Only clients that sent InitSubscription have subscriptions to drop.
				if(this.subscribingClient){
					PipeFilterConfigurationManager.getInstance().removeFromSubscription(getClientAddress(), null);
				}
				
				serverFilter.removeClient(this);
		    	
		    	try {
					clientSocket.close();
		    	}catch (IOException e1) {

				}
		    }
		}
	}
}

package com.valviTec.filterbuilder.filter.requestresponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * This class is a singleton the hold outstanding request and response data.
 * The purpose of this class is to decouple the process of matching a
 * request to a response from the process of having only one communication
 * path.
 *
 */
public final class RequestResponseQueue implements Runnable {
	
	/** Singleton class instance */
	private static RequestResponseQueue queueInstance = null;
	
	/** Internal thread */
	private static Thread requestResponseQueueThread = null;
	
	/** List if the outstanding Requests */
	private Map<String, RequestElement> outstandingRequestList = null;

	/**
	 * Private Constructor to prevent outside use 
	 */
	private RequestResponseQueue() {
		// The synchronized map guards single calls only. Every iteration below also locks the map
		// itself.
		outstandingRequestList = Collections.synchronizedMap(new HashMap<String, RequestElement>());
	}
	
	/**
	 * Static method so that an instance of this class can be created 
	 *   
	 * @return The new object based on singleton principles
	 */
	public static synchronized RequestResponseQueue getInstance() {

		//Create and store the single instance of this class
		if (null == queueInstance) {
			queueInstance = new RequestResponseQueue();
		}
		//Create and start the internal thread
		if (null == requestResponseQueueThread) {
		    requestResponseQueueThread = new Thread(queueInstance,"RequestResponseQueue");
		    // As a daemon, the checking thread does not keep the JVM alive.
		    requestResponseQueueThread.setDaemon(true);
		    requestResponseQueueThread.start();
		}
		return queueInstance;
	}
	
	/**
	 * Method to allow the queue to hold onto an instance of
	 * RequestElement.
	 * 
	 * @param requestElement The element to be placed in the queue
	 * 
	 * @return Returns true once the element has been but into the
	 * queue.
	 */
	public boolean addRequest(RequestElement requestElement) {
		
		synchronized(outstandingRequestList) {
			// Keyed by the request message id. A second request with the same id replaces the
			// first, which then never times out or reaches its handler.
			outstandingRequestList.put(requestElement.getRequestMessageId(),requestElement);
		}
		return true;
	}

	/**
	 * Prints only the message ids, to standard output. The map stays locked while the text is
	 * built.
	 */
	public void dumpQueue(final String note) {
		StringBuilder dumpOutPut = new StringBuilder();
		dumpOutPut.append(note).append("\n");
		dumpOutPut.append("Queue:").append("\n");
		
		synchronized(outstandingRequestList) {

	    	Set<String> messageIds = outstandingRequestList.keySet();
	    	Iterator<String> itr = messageIds.iterator();
	    	while(itr.hasNext())	{
	    		String messageId = itr.next();
	    		dumpOutPut.append(messageId).append(", ");
	    		dumpOutPut.append("\n");
	    	}

 		}
		System.out.println(dumpOutPut.toString());
	}

	/**
	 * Method to allow the queue to hold onto an instance of
	 * RequestElement.
	 * 
	 * @param originalMessageId
	 * @param originalFilterId
	 * @param requestDoc
	 * @param timeOut
	 * @param handler
	 * @return Returns true once the element has been but into the
	 * queue.
	 */
	public boolean addRequest(String originalMessageId,
			String originalFilterId,  
			Document requestDoc, 
			long timeOut, 
			RequestHandler handler) {

		RequestElement requestElem = 
			new RequestElement(originalMessageId, originalFilterId,  
					requestDoc, 
					timeOut, 
					handler);
		
		return addRequest(requestElem);
	}

	/**
	 * Method to allow checking of the queue to see if the
	 * element exists based on message ID in the header of
	 * the response.
	 * 
	 * @param responseMessageId
	 * @return Returns the request element associated with the
	 * corresponding response element.
	 */
	public RequestElement removeRequest(String responseMessageId) {
		
		// Null when the id is unknown, already removed, or already timed out.
		RequestElement request = null;
		synchronized(outstandingRequestList) {
			//Find the request and remove it from the list
			request = outstandingRequestList.remove(responseMessageId);
		}
		return request;
	}
	
	public void run() {

		// If on another Thread pause thread for 100 ms instead of tight loop
		Thread thisThread = Thread.currentThread();
		// Nothing reassigns the thread reference after starting it, so this loop runs
		// for the life of the process.
		while (requestResponseQueueThread == thisThread) {
			try	{
				// Timeouts are checked about every 100 ms. A handler may therefore be called up to
				// that much later than the deadline.
				Thread.sleep( 100 );
			}
			catch (InterruptedException exchk ) {
				//Clean up anything
				thisThread.interrupt();
			}

			synchronized(outstandingRequestList) {
				//Check for requests that are too old.
				Set<String> messageIds = outstandingRequestList.keySet();
				Iterator<String> itr = messageIds.iterator();
				while(itr.hasNext())	{
					String messageId = itr.next();
					RequestElement request = outstandingRequestList.get(messageId);
					if (request.isTimedOut()) {
						// Removing through the iterator avoids ConcurrentModificationException.
						// The handler then runs with the map locked, so other threads adding or
						// removing requests wait until it returns.
						itr.remove();
						//Notify the request handler that the request timed out									
						request.getHandler().requestTimedOut(request);
					}
				}
			}
		}
	}
}

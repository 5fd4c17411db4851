package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs each event on a thread of its own, one at a time in arrival order. The thread starts when
 * the first pipe is added and is interrupted once no pipes remain.
 */
public abstract class ThreadedFilter extends Filter implements Runnable {

	public enum Direction {PREVIOUS,NEXT};
		
	public final class QueueElement {
		private Direction direction;
		private long timeStamp;
		private FilterEvent event = null;
		
		public QueueElement(final Direction direction, final long timeStamp, final FilterEvent event) {
			this.direction = direction;
			this.timeStamp = timeStamp; 
			this.event = event;
		}

		/**
		 * @return The direction that this element came into the filter from
		 */
		public final Direction getDirection() {
			return direction;
		}

		/**
		 * @return The time when this element came into the filter
		 */
		public final long getTimeStamp() {
			return timeStamp;
		}

		/**
		 * @return the Event that came in from this direction
		 */
		public final FilterEvent getEvent() {
			return event;
		}
	
		
	}
	protected BlockingQueue<QueueElement> queue = null;
	protected Thread thread = null;
	private BNLogger logger = BNLoggerFactory.getLogger(ThreadedFilter.class);
	
	
	/** 
	 * Default Protected Constructor. 
	 */
	protected ThreadedFilter() {
		this("");
	}

	/**
	 * Default Protected Constructor allowing the Filter ID to be passed in.
	 * 
	 * @param id The Id of this Filter
	 */
	protected ThreadedFilter(String id) {
		super(id);
		queue = new LinkedBlockingQueue<QueueElement>();
		
	}
	
	/**
	 * This abstract method it where the child filter extension needs to
	 * implement very Thread specific code. 
	 * 
	 * @param qe - The element that needs to be processed next
	 */
	protected abstract void processEvent(final QueueElement qe);
	
	/**
	 * @see com.valviTec.filterbuilder.filter.Filter#pipeRemoved()
	 */
	protected final synchronized void pipeRemoved() {
		// The thread stops only when both pipe lists are empty. Removing one of several pipes
		// leaves it running.
		if (null != thread && nextPipes.size() == 0 && previousPipes.size() == 0) {
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * @see com.valviTec.filterbuilder.filter.Filter#pipeAdded()
	 */
	protected final synchronized void pipeAdded() {
		if (null == thread ) {
			// The thread is named after filterId. A new one is started only while no thread is
			// recorded.
			thread = new Thread(this, filterId);
			thread.start();
		}
		
	}
	
	/**
	 * Thread Execution Block of Code. 
	 */
	public final void run() {
		try {
			while(true) {
				// take blocks until an element arrives. An interrupt while waiting ends the loop.
				QueueElement qe = queue.take();
				// An event that fails is logged and dropped; the thread goes on with the next one.
				try {
					processEvent(qe);
				}
				catch (RuntimeException e) {
					if (logger.isFatalEnabled()) {
						logger.fatal("Failed to process event in " + filterId, e);
					}
				}
			}
		} 
		catch (InterruptedException iex) {	
			// Clearing the reference lets a later pipeAdded start a fresh thread. Elements still
			// queued are discarded. When a fresh thread has already been started, it owns the
			// reference and the queue, and both are left to it.
			synchronized (this) {
				if (null == thread || Thread.currentThread() == thread) {
					thread = null;
					cleanUp();
					queue.clear();
				}
			}
		} 
	}

	/**
	 * Allow the child to clean up allocated resources
	 */
	protected void cleanUp() {
		
	};
	
	/** 
	 * Interrupts the internal thread so that it stops processing
	 * the queue.
	 */
	protected final void stopThread() {
		if (null != thread) {
			thread.interrupt();
		}	
	}
	
	/**
	 * @see com.valviTec.filterbuilder.filter.Filter#fromNext(FilterEvent)
	 */
	public final void fromNext(FilterEvent event) {
		// Without a running thread, the event is dropped rather than queued.
		if (null != thread) {
			Date d = new Date();
			// An event from the next pipe is tagged PREVIOUS, and one from the previous pipe is
			// tagged NEXT. processEvent receives this tag.
			QueueElement qe = new QueueElement(Direction.PREVIOUS, d.getTime(), event);
			try {
				if (logger.isDebugEnabled()) {
					int qSize = queue.size();
					// The size is reported only when more than 20 elements are waiting, and only
					// at debug level.
					if (qSize > 20) {
						logger.debug(String.format("FromNext queue size:%1$d",qSize));
					}
						
				}	
				// The queue is unbounded, so put never waits for space. If put is interrupted, the
				// event is dropped silently.
				queue.put(qe);
			} 
			catch (InterruptedException e) {
			}
		}
	}	

	/**
	 * @see com.valviTec.filterbuilder.filter.Filter#fromPrevious(FilterEvent)
	 */
	public final void fromPrevious(FilterEvent event) {
		if (null != thread) {
			// Only this direction rejects events without a document. fromNext queues them
			// regardless.
			if (null != event.getEventData()) {
				Date d = new Date();
				QueueElement qe = new QueueElement(Direction.NEXT, d.getTime(), event);
				try {
					if (logger.isDebugEnabled()) {
						int qSize = queue.size();
						if (qSize > 20) {
							logger.debug(String.format("FromPrevious queue size:%1$d",qSize));
						}
							
					}
					queue.put(qe);
				} 
				catch (InterruptedException e) {
				}
			}
			else {
				if (logger.isFatalEnabled()) {
					logger.fatal("Event with empty DOM was not added to queue");
				}
			}
		}
	}
}

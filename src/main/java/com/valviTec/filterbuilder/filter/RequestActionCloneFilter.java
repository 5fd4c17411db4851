/*
 * Passes traffic in the next direction straight through, while remembering the filterId of each
 * sender. In the previous direction, a Request whose filterId resolves to an id is routed back
 * towards that id. If its action is one listed in the configuration, a deep copy is also sent to
 * every other remembered filter, with the copy's filterId set to that filter. previousFilterIdMap
 * is shared state, used as a set. prepareStart seeds it from the ids at the far end of the
 * previous pipes, processEvent adds to it, and the cloning loop reads it. Non-request documents
 * and requests without a resolvable id go to the default previous dispatch.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.StringUtil;
import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.RoutingTable;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestActionCloneFilter extends ThreadedFilter {
	private static final String CONFIG_REQUESTACTION = "RequestAction";
	private BNLogger logger = BNLoggerFactory.getLogger(Multiplexer.class); 
	/**
	 * Keys equal values; only key membership matters, so duplicates collapse to one entry.
	 */
	private HashMap<String, String> previousFilterIdMap 	= new HashMap<String, String>();
	/**
	 * Holds the configured action names as a set; an action is matched by exact text.
	 */
	private HashMap<String, String> requestActiondMap	= new HashMap<String, String>();
	
	@Override
	public void configure(String id, Node configNode) {
		this.filterId = id;
		if (null != configNode) {
			// Each RequestAction child contributes its full text content, untrimmed, so
			// surrounding whitespace in the configuration becomes part of the action that must
			// match.
			Element[] commandElements = XMLUtil.getElementsByTagName((Element)configNode, CONFIG_REQUESTACTION);
			for (Element commandElem : commandElements) {
				String requestAction = commandElem.getTextContent();
				if (!StringUtil.isNullOrEmpty(requestAction)) {
					requestActiondMap.put(requestAction, requestAction);
				}
			}
		}

	}

	/**
	 * Resolves the target id from the document itself, so clones whose filterId has been rewritten
	 * are routed to their own target. If the id resolves to null, the document is not sent at all.
	 */
	private void dispatchRequestPrevious(Document dom) {
		String id = RequestResponseUtility.getFilterId(dom);
		if (null != id) {
			try {
				FilterEvent filterEvent = new FilterEvent(dom);
				Vector<String> route = RoutingTable.getInstance().getRoute(filterId, id);
				if (null != route) {
					// The route entry at index 1 is the id handed to dispatchPrevious; without a
					// route the event falls back to the default previous dispatch.
					dispatchPrevious(route.get(1), filterEvent, true);
				} else {
					if(logger.isInfoEnabled()) {
						logger.info("Multiplexer - Unable to route from " + filterId + " to " + id); 
					}
					dispatchPrevious(filterEvent, true);
				}
			}
			catch (PipeException pExcep) {
				if(logger.isFatalEnabled()) {
					logger.fatal("Exception caught in RequestActionCloneFilter.processEvent: " + pExcep.getMessage()); 
				}
			}
		}
		
	}

	@Override
	protected void processEvent(QueueElement event) {
		try	{
			if (Direction.NEXT == event.getDirection()) {
				if (null != event.getEvent().getEventData()){
					String previousFilterId = RequestResponseUtility.getFilterId(event.getEvent().getEventData());
					// A sender is added only if absent, so repeated messages from the same filter
					// leave a single entry.
					String previousFilterFound = previousFilterIdMap.get(previousFilterId);
					if (null == previousFilterFound) {
						previousFilterIdMap.put(previousFilterId, previousFilterId);
					}
					dispatchNext(event.getEvent(), true);
				}
			}
			else {
				Document dom = event.getEvent().getEventData();
				if (null != dom) {
					if (RequestResponseUtility.isRequest(dom)) {
						String id = RequestResponseUtility.getFilterId(dom);
						if (null != id) {
							String action = RequestResponseUtility.getRequestAction(dom);
							// The original request is dispatched before any clones, so its
							// intended target always receives it first.
							dispatchRequestPrevious(dom);
							// requestActiondMap only holds non-empty keys, so a request with no
							// action attribute is never cloned. Example: known filters A, B and C,
							// and a request with filterId B and a configured action. The original
							// goes to B, and clones go to A and C.
							if (requestActiondMap.containsKey(action)) {
								Set<String> filterSet = previousFilterIdMap.keySet();
								for (String prevFilterId : filterSet) {
									// clone the request for every other known previous filter
									if (!id.equals(prevFilterId)) {
										// A deep clone is needed because the original has already
										// been sent; changing its filterId in place would alter
										// that message.
										Document clonedDom = (Document)dom.cloneNode(true);
										Element requestElem = XMLUtil.getFirstElementByTagName(clonedDom, "Request");
										requestElem.setAttribute("filterId", prevFilterId);
										this.dispatchRequestPrevious(clonedDom);
									}
								}
							}
						} else {
							dispatchPrevious(event.getEvent(), true);
						}
					}
					else {
						dispatchPrevious(event.getEvent(), true);
					}
				}  else if(logger.isFatalEnabled()) {
					logger.fatal(filterId + ") - DOM is null"); 
				}
			}
		}
		catch (PipeException pExcep) {
			if(logger.isFatalEnabled()) {
				logger.fatal("Exception caught in RequestActionCloneFilter.processEvent: " + pExcep.getMessage()); 
			}
		} catch (ParserConfigurationException e) {
			if(logger.isFatalEnabled()) {
				logger.fatal("Exception caught in RequestActionCloneFilter.processEvent: " + e.getMessage()); 
			}
		}
	}
	
	/**
	 * Seeds the known-filter set before traffic flows, so cloning can reach previous filters that
	 * have not yet sent anything. Each pipe's failure is logged and the loop continues with the
	 * next pipe.
	 */
	public void prepareStart() {
		for (Pipe pipe : getPreviousPipes()) {
			try {
				String previousFilter = pipe.getPreviousLinkable().getId();
				previousFilterIdMap.put(previousFilter, previousFilter);
			} catch (PipeException e) {
				if(logger.isFatalEnabled()) {
					logger.fatal("Exception caught in RequestActionCloneFilter.prepareStart: " + e.getMessage()); 
				}
			}
		}
	}
	
}

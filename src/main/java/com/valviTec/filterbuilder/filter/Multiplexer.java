package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.StringUtil;
import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.RoutingTable;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class forwards XML documents to all of its next pipes and routes
 * documents coming back from the next side to the matching previous pipe.
 * 
 *
 */
public class Multiplexer extends ThreadedFilter
{
    private static final String ERROR_HEADER = "Multiplexer (";

    /**
     * When true, a document with a filter id but no route is dropped instead of being sent to
     * every previous pipe. Defaults to false.
     */
    private boolean strictRouting = false;
    
    private BNLogger logger = BNLoggerFactory.getLogger(Multiplexer.class);

    
    /**
     * Create an instance with id "";
     */
    public Multiplexer()
    {
        this("");
    }

    /**
     * Create an instance with the given id
     * @param id
     */
    public Multiplexer(String id)
    {
        super(id);
    }

    /**
     * Might be overridden in subclass.
     * @return true if documents dispatched to the next pipes should be cloned, default is false.
     */
    public boolean cloneNext()
    {
        return false;
    }
    
    //
    // Interface Configurable
    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Configurable#configure(java.lang.String, org.w3c.dom.Node)
     */
    @Override
    public void configure(String id, Node configNode)
    {
        // super.configure is not called. Only the id and the Routing element are read.
        this.filterId = id;
        // A null node, or one without a Routing element, keeps non-strict routing.
        if (null != configNode)
        {
            Element routingElem = XMLUtil.getElementByTagName((Element)configNode,
                                                              "Routing");
            if (null != routingElem)
            {
                String strictRoutingStr = routingElem.getAttribute("strict");
                // DOM getAttribute returns an empty string, not null, when "strict" is absent.
                strictRouting = StringUtil.getStringAsBoolean(strictRoutingStr);
            }
        }
    }

    /**
     * Process events in the thread
     * @param event
     * @see ThreadedFilter.QueueElement
     * @see Direction
     * @see FilterEvent
     */
    @Override
    protected void processEvent(QueueElement event)
    {
        try
        {
            // If this is a dispatch from the previous side directions will always be NEXT
            if (Direction.NEXT == event.getDirection())
            {
                // isShared is the inverse of cloneNext. By default one document is shared by all
                // next pipes.
                dispatchNext(event.getEvent(), !cloneNext());
            }
            else
            {
                // Event coming back from a Next filter in the pipeline.
                Document dom = event.getEvent().eventData;
                if (null != dom)
                {
                    // The document's filter id picks the previous pipe for the reply. A document
                    // without one goes to every previous pipe.
                    String id = RequestResponseUtility.getFilterId(dom);
                    if (null != id)
                    {
                        Vector<String> route = RoutingTable.getInstance().getRoute(
                            filterId,
                            id);
                        // A route needs at least two entries, and the second id names the previous
                        // pipe. If no previous pipe has that id, the returned false is ignored and
                        // the event is dropped without a log.
                        if (null != route)
                        {
                            // Dispatch the event to the second ID in the route.
                            dispatchPrevious(route.get(1), event.getEvent(), true);
                        }
                        else
                        {
                            if (logger.isInfoEnabled())
                            {
                                logger.info("Multiplexer - Unable to route from "+filterId+" to "+id);
                            }
                            // Non-strict mode falls back to sending the shared event to all
                            // previous pipes.
                            if (!strictRouting)
                            {
                                if (logger.isInfoEnabled())
                                {
                                    logger.info("Routing anyway ");
                                }                                
                                dispatchPrevious(
                                    event.getEvent(),
                                    true);

                            }
                        }
                    }
                    else
                    {
                        dispatchPrevious(
                            event.getEvent(),
                            true);
                    }
                }
                else
                {
                    if (logger.isFatalEnabled())
                    {
                        logger.fatal("Multiplexer ("+filterId+") - DOM is null");
                    }
                }
            }
        }
        catch (PipeException e)
        {
            // A PipeException from one pipe stops the loop, so pipes after it in the list do not
            // receive the event.
            if (logger.isFatalEnabled())
            {
                logger.fatal("Exception caught in Multiplexer.processEvent: "+e.getMessage());
            }
        }
    }
}

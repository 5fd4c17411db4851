/*
 * Passes every event straight through unchanged: events from the previous side go to all next
 * pipes, and events from the next side go to all previous pipes.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;

public class DummyFilter extends Filter
{
    private BNLogger logger = BNLoggerFactory.getLogger(getClass());
    public DummyFilter()
    {

    }

    @Override
    public void fromPrevious(FilterEvent event)
    {
        try
        {
            // This overload clones the document for each pipe when there is more than one; a
            // dispatch failure is only logged, and the event is dropped.
            dispatchNext(event);
        }
        catch (PipeException e)
        {
            if (logger.isFatalEnabled())
            {
                logger.fatal("Forwarding request failed");
            }
        }
    }

    @Override
    public void fromNext(FilterEvent event)
    {
        try
        {
            dispatchPrevious(event);
        }
        catch (PipeException e)
        {
            if (logger.isFatalEnabled())
            {
                logger.fatal("Forwarding request failed");
            }
        }
    }
}

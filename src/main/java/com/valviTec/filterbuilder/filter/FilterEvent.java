/*
 * Wraps the XML Document that filters pass through pipes; the reference is kept as given and may
 * be null.
 */
package com.valviTec.filterbuilder.filter;

import org.w3c.dom.Document;

final public class FilterEvent
{
    protected Document eventData = null;


    public FilterEvent(Document evtDocument)
    {
        eventData = evtDocument;
    }

    final public Document getEventData()
    {
        return eventData;
    }

}

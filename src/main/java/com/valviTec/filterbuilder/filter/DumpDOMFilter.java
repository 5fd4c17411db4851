/*
 * Prints each event's document to standard output between start and end banners, tagged with the
 * side it came from, then forwards it unchanged in the direction it was travelling.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DumpDOMFilter
    extends Filter
    implements Configurable
{
    private BNLogger logger = BNLoggerFactory.getLogger(DumpDOMFilter.class);

    public DumpDOMFilter()
    {
        this("");
    }

    /**
     * @param id
     */
    public DumpDOMFilter(String id)
    {
        super(id);
        this.filterId = id;
    }

    @Override
    public void configure(String id, Node configNode)
    {
        // Only the id is recorded; the configuration node is ignored.
        this.filterId = id;
    }

    @Override
    public void fromNext(FilterEvent event)
    {

        // The dump runs before forwarding, so the printed document is the one received, not a
        // clone that dispatchPrevious may make for several pipes.
        dumpEvent("Next", event);
        try
        {
            dispatchPrevious(event);
        }
        catch (PipeException e)
        {
            if (logger.isFatalEnabled())
            {
                logger.fatal("Unable to dispatch event: " + e.getMessage());
            }
        }
    }

    @Override
    public void fromPrevious(FilterEvent event)
    {
        dumpEvent("Previous", event);
        try
        {
            dispatchNext(event);
        }
        catch (PipeException e)
        {
            if (logger.isFatalEnabled())
            {
                logger.fatal("Unable to dispatch event: " + e.getMessage());
            }
        }
    }
    
    private void dumpEvent(String from, FilterEvent event)
    {
        Document document = event.getEventData();
        // Output is indented four spaces per level and written through the JDK-internal Xerces
        // serializer straight to System.out.
        OutputFormat format = new OutputFormat();
        format.setIndenting(true);
        format.setIndent(4);
        XMLSerializer sysout = new XMLSerializer(System.out, format);
        // An IOException while serializing is swallowed, which can leave the start banner printed
        // without its end banner.
        try
        {
            System.out.println("= Start =========================================================");
            System.out.println("From: " + from);
            // Only the document element is serialized; a null document makes getDocumentElement
            // throw NullPointerException, which this method does not catch.
            sysout.asDOMSerializer().serialize(document.getDocumentElement());
            System.out.println("= End ===========================================================");
        }
        catch (IOException e)
        { // do nothing
        }
    }
}

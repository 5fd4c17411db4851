/*
 * Compresses XML documents that move in one configured direction and decompresses those moving the
 * other way. configure reads that direction from an optional CompressSetup element, and
 * processEvent compares each event's direction with it to choose compressDocument or
 * uncompressDocument. compressDocument puts the serialized document, as base64 text, inside a new
 * broadcast document that keeps the same filter id. uncompressDocument parses that text back into
 * a document. Either step returns null on failure, and processEvent then sends nothing on.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.exception.XMLException;
import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.CompressUtil;
import com.valviTec.commons.util.StringUtil;
import com.valviTec.commons.util.XMLUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CompressTunnelFilter compresses or uncompresses XML documents
 * 
 */
public class CompressTunnelFilter
    extends ThreadedFilter
{

    /**
     * Element name that holds the base64 compressed text; uncompressDocument decides whether to
     * decompress by finding an element with this name.
     */
    private static final String COMPRESSED_PAYLOAD = "CompressedPayload";

    /**
     * Direction whose events get compressed; events going the other way get decompressed. Stays
     * NEXT unless CompressSetup gives a non-empty direction attribute.
     */
    private ThreadedFilter.Direction compressedDirection = ThreadedFilter.Direction.NEXT;
    private BNLogger logger = BNLoggerFactory.getLogger(CompressTunnelFilter.class);

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Filter#configure(java.lang.String, org.w3c.dom.Node)
     */
    @Override
    public void configure(
        String id,
        Node configNode)
    {
        super.configure(id,
                        configNode);
        this.filterId = id;
        // CompressSetup is optional; when it is missing or its direction attribute is empty, the
        // default direction is kept.
        Element compressSetupElem = XMLUtil.getElementByTagName((Element)configNode,
                                                                "CompressSetup");
        if (null != compressSetupElem)
        {
            String direction = compressSetupElem.getAttribute("direction");
            if (!StringUtil.isNullOrEmpty(direction))
            {
                // The attribute is upper-cased before the lookup, so "previous" selects PREVIOUS;
                // a value that names no Direction constant makes valueOf throw
                // IllegalArgumentException out of configure.
                this.compressedDirection = Direction.valueOf(direction.toUpperCase());
            }
        }
    }

    private Document compressDocument(Document uncompressedDoc)
    {
        Document compressedDoc = null;
        try
        {
            // Only the document's first child and its subtree are serialized, so that node becomes
            // the whole payload.
            byte[] uncompressed = XMLUtil.convertDomToBytes(uncompressedDoc.getFirstChild());
            String compressedAndBase64Encoded = CompressUtil.compressAndBase64Encode(uncompressed);
            if (logger.isDebugEnabled())
            {
                // The ratio is the compressed length in base64 characters as a whole percentage of
                // the uncompressed byte count, by integer division: 2000 bytes compressed to 500
                // characters logs 25.
                logger.debug(String.format("Uncompressed:%1$d Compressed:%2$d, compressionration:%3$d",
                                           uncompressed.length,
                                           compressedAndBase64Encoded.length(),
                                           (compressedAndBase64Encoded.length() * 100) / uncompressed.length));
            }
            // The new broadcast document carries the original filter id, so a filter that routes
            // by that id through RequestResponseUtility.getFilterId, as Multiplexer does, can
            // still route the compressed document.
            String uncompressedFilterId = RequestResponseUtility.getFilterId(uncompressedDoc);
            compressedDoc = RequestResponseUtility.createBroadcast(uncompressedFilterId);
            Element compressedPayloadElem = compressedDoc.createElement(COMPRESSED_PAYLOAD);
            compressedPayloadElem.setTextContent(compressedAndBase64Encoded);
            Element compressedDocumentRoot = compressedDoc.getDocumentElement();
            compressedDocumentRoot.appendChild(compressedPayloadElem);
        }
        catch (XMLException e)
        {
            // Serializing and compressing both run before compressedDoc is assigned, so a failure
            // in either returns null and processEvent dispatches nothing.
            if (logger.isFatalEnabled())
            {
                logger.fatal("Failed to convert document "+e.toString());
            }
        }
        catch (IOException e)
        {
            if (logger.isFatalEnabled())
            {
                logger.fatal("Failed to compress "+e.toString());
            }
        }
        return compressedDoc;
    }

    private Document uncompressDocument(Document compressedDoc)
    {
        Document uncompressedDoc = null;
        try
        {
            // The payload is looked up under the document's first child; its text is base64 that
            // is decoded, decompressed and parsed into a new Document.
            Element compressedPayloadElem = XMLUtil.getElementByTagName((Element)compressedDoc.getFirstChild(),
                                                                        COMPRESSED_PAYLOAD);
            if (null != compressedPayloadElem)
            {
                String compressedString = compressedPayloadElem.getTextContent();
                byte[] uncompressed = CompressUtil.decompressAndBase64DecodeToByteArray(compressedString);
                uncompressedDoc = XMLUtil.parseDocument(uncompressed);
            }
            else
            {
                // No compressed payload. Guess that the document is already uncompressed
                // keep it as is.
                uncompressedDoc = compressedDoc;
            }
        }
        catch (XMLException e)
        {
            // A decode, decompress or parse failure leaves uncompressedDoc null, so the event is
            // logged and not forwarded.
            if (logger.isFatalEnabled())
            {
                logger.fatal("Failed to convert document "+e.toString());
            }
        }
        catch (IOException e)
        {
            if (logger.isFatalEnabled())
            {
                logger.fatal("Failed to compress "+e.toString());
            }
        }
        return uncompressedDoc;
    }

    private void logDocument(Document doc, String info)
    {
        // The document is serialized for the log only when debug is on, and a conversion failure
        // logs a short note without touching dispatch.
        if (logger.isDebugEnabled() && null != doc)
        {
            try
            {
                String xmlDoc = XMLUtil.convertDomToString(doc.getFirstChild(),
                                                           true,
                                                           true);
                logger.debug(info);
                logger.debug(xmlDoc);
            }
            catch (XMLException e)
            {
                logger.debug("Failed to convert XML document");
            }
        }
    }


    @Override
    protected void processEvent(QueueElement event)
    {
        // eventData is read directly, not through getEventData; a null document is logged as fatal
        // in the final else and nothing is dispatched.
        Document doc = event.getEvent().eventData;
        if (null != doc)
        {
            // Events heading NEXT are compressed when compressedDirection is NEXT and uncompressed
            // otherwise. The PREVIOUS branch mirrors this. A document that fails to convert is
            // logged there and not sent on.
            if (Direction.NEXT == event.getDirection())
            {
                if (Direction.NEXT.equals(this.compressedDirection))
                {
                    Document compressedDoc = compressDocument(doc);
                    logDocument(compressedDoc,"Compressed to NEXT");
                    // The event is built before the null check, but it is only dispatched when
                    // compression succeeded.
                    FilterEvent compressedEvent = new FilterEvent(compressedDoc);

                    try
                    {
                        if (null != compressedDoc)
                        {
                            // With isShared true, every next pipe receives this same new document
                            // uncloned, because dispatchNext clones only when isShared is false
                            // and more than one pipe exists.
                            dispatchNext(compressedEvent, true);
                        }
                    }
                    catch (PipeException e)
                    {
                        if (logger.isFatalEnabled())
                        {
                            logger.fatal("Failed to dispatch compressed document to next "+e.toString());
                        }
                    }
                }
                else
                {
                    // When compressedDirection is PREVIOUS, documents going NEXT are decompressed;
                    // one without a CompressedPayload element passes through unchanged.
                    Document uncompressedDoc = uncompressDocument(doc);
                    logDocument(uncompressedDoc,"Uncompressed to NEXT");
                    FilterEvent uncompressedEvent = new FilterEvent(uncompressedDoc);

                    try
                    {
                        if (null != uncompressedDoc)
                        {
                            dispatchNext(uncompressedEvent, true);
                        }
                    }
                    catch (PipeException e)
                    {
                        if (logger.isFatalEnabled())
                        {
                            logger.fatal("Failed to dispatch uncompressed document to next "+e.toString());
                        }
                    }
                }
            }
            else
            {
                // Direction previous
                
                if (Direction.PREVIOUS.equals(this.compressedDirection))
                {
                    Document compressedDoc = compressDocument(doc);
                    logDocument(compressedDoc,"Compressed to PREVIOUS");
                    FilterEvent compressedEvent = new FilterEvent(compressedDoc);

                    try
                    {
                        if (null != compressedDoc)
                        {
                            // As on the NEXT side, all previous pipes receive the same compressed
                            // document without cloning.
                            dispatchPrevious(compressedEvent, true);
                        }
                    }
                    catch (PipeException e)
                    {
                        if (logger.isFatalEnabled())
                        {
                            logger.fatal("Failed to dispatch compressed document to previous "+e.toString());
                        }
                    }
                }
                else
                {
                    Document uncompressedDoc = uncompressDocument(doc);
                    logDocument(uncompressedDoc,"Uncompressed to PREVIOUS");
                    FilterEvent uncompressedEvent = new FilterEvent(uncompressedDoc);

                    try
                    {
                        if (null != uncompressedDoc)
                        {
                            dispatchPrevious(uncompressedEvent, true);
                        }
                    }
                    catch (PipeException e)
                    {
                        if (logger.isFatalEnabled())
                        {
                            logger.fatal("Failed to dispatch uncompressed document to previous "+e.toString());
                        }
                    }
                }
            }
        }
        else
        {
            if (logger.isFatalEnabled())
            {
                logger.fatal("No document received ");
            }
        }
    }

}

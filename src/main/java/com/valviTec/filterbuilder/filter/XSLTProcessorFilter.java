package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The purpose of this filter is to transform and incoming Document into a new
 * document for both the previous and next pipes. The transformation is
 * configured by using two XSLTs. <P> The configuration node may contain a
 * <code>ToNext</code> and a <code>ToPrevious</code> child, each with a
 * <code>name</code> attribute holding the path of the XSLT file used when
 * sending in that direction. Without an XSLT for a direction the event is
 * passed on unchanged.
 */
public class XSLTProcessorFilter extends Filter implements Configurable {

	protected BNLogger logger = BNLoggerFactory.getLogger(XSLTProcessorFilter.class);

	private Transformer toPreviousTransformer = null;

	private Transformer toNextTransformer = null;

	/**
	 * @see com.valviTec.filterbuilder.filter.Filter#configure(String,
	 *      Node)
	 */
	public void configure(final String id, final Node configNode) {
		String toNextName = null;
		String toPreviousName = null;
		// filterId is set again from id after the parent has configured itself.
		super.configure(id, configNode);
		filterId = id;
		if (null != configNode) {
			NodeList childNodes = configNode.getChildNodes();
			// All child nodes are scanned, text nodes included. Only ToNext and ToPrevious are
			// acted on. A repeated entry replaces the earlier transformer only if its stylesheet
			// compiles, but the logged name is always the last one read.
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node child = childNodes.item(i);
				if ("ToNext".equals(child.getNodeName())) {
					NamedNodeMap attributes = child.getAttributes();
					Node toNextNameAttribute = attributes.getNamedItem("name");
					if (null != toNextNameAttribute) {
						toNextName = toNextNameAttribute.getNodeValue();
						// An empty name builds no transformer. It still counts as configured, so
						// the "no configuration" message below is not logged.
						if (toNextName.length() > 0) {
							File xslt = new File(toNextName);
							try {
								// If compilation fails, the failure is only logged. That direction
								// then passes events on unchanged.
								toNextTransformer = TransformerFactory.newInstance()
										.newTransformer(new StreamSource(xslt));
							}
							catch (TransformerConfigurationException tex) {
								if (logger.isFatalEnabled()) {
									logger.fatal(tex);
								}
							}
							catch (TransformerFactoryConfigurationError errex) {
								if (logger.isFatalEnabled()) {
									logger.fatal(errex);
								}
							}
						}
					}
				}
				else if ("ToPrevious".equals(child.getNodeName())) {
					NamedNodeMap attributes = child.getAttributes();
					Node toPreviousNameAttribute = attributes.getNamedItem("name");
					if (null != toPreviousNameAttribute) {
						toPreviousName = toPreviousNameAttribute.getNodeValue();
						if (toPreviousName.length() > 0) {
							File xslt = new File(toPreviousName);
							try {
								toPreviousTransformer = TransformerFactory.newInstance()
										.newTransformer(new StreamSource(xslt));
							}
							catch (TransformerConfigurationException tex) {
								if (logger.isFatalEnabled()) {
									logger.fatal(tex);
								}
							}
							catch (TransformerFactoryConfigurationError errex) {
								if (logger.isFatalEnabled()) {
									logger.fatal(errex);
								}
							}
						}
					}
				}
			}
			// These messages appear only when a configuration node was given.
			if (logger.isInfoEnabled()) {
				logger.info("Loaded filter configuration for XSLT filter: " + filterId);
				if (null != toNextName) {
					logger.info("XSLT file for previous to next conversion: " + toNextName);

				}
				if (null != toPreviousName) {
					logger.info("XSLT file for next to previous  conversion: " + toPreviousName);
				}

			}
		}
		// Logged only when neither direction named a stylesheet, including when configNode is
		// null.
		if (null == toNextName && null == toPreviousName) {
			if (logger.isInfoEnabled()) {
				logger.info("No configuration information for XSLT filter: " + filterId
						+ ". No transformation will be performed.");
			}
		}
	}

	/** On and event coming from the next pipe perform XSLT transformation to
	 *  produce a document for going in the previous pipe 
	 */
	public void fromNext(FilterEvent event) {
		Document dom = event.getEventData();
		try {
			// An event without a document is neither transformed nor dispatched.
			if (null != dom) {
				if (null != toPreviousTransformer) {
					DOMResult result = new DOMResult();
					try {
						// One Transformer instance is reused for every event in this direction. A
						// JAXP Transformer must not be used by several threads at once.
						toPreviousTransformer.transform(new DOMSource(dom), result);
						// An empty DOMResult receives a new node created by the transformer. The
						// cast expects that node to be a Document.
						dispatchPrevious(new FilterEvent((Document) result.getNode()));
					}
					catch (TransformerException tex) {
						if (logger.isFatalEnabled()) {
							logger.fatal(tex);
						}
					}
				}
				else {
					dispatchPrevious(event);
				}
			}
		}
		catch (PipeException pex) {
			if (logger.isFatalEnabled()) {
				logger.fatal(pex);
			}
		}
	}

	/** On and event coming from the previous pipe perform XSLT transformation to
	 *  produce a document for going in the next pipe 
	 */
	public void fromPrevious(FilterEvent event) {
		Document dom = event.getEventData();
		try {
			if (null != dom) {
				if (null != toNextTransformer) {
					DOMResult result = new DOMResult();
					try {
						toNextTransformer.transform(new DOMSource(dom), result);
						dispatchNext(new FilterEvent((Document) result.getNode()));
					}
					catch (TransformerException tex) {
						if (logger.isFatalEnabled()) {
							logger.fatal(tex);
						}
					}
				}
				else {
					dispatchNext(event);
				}
			}
		}
		catch (PipeException pex) {
			if (logger.isFatalEnabled()) {
				logger.fatal(pex);
			}
		}
	}
}

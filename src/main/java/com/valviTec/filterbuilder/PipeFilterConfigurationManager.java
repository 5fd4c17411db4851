/*
 * Builds a single shared graph of Filter and Pipe objects from an XML configuration, then derives
 * routes between filters and tracks which subscribers follow which provider filters. setupApp
 * parses the file and reads an optional leading Config element. It catalogs template definitions
 * and builds each top-level filter recursively, where a filter element's Pipe children hold the
 * upstream Filter elements that feed it. It then writes an optional Graphviz file, rebuilds the
 * RoutingTable from filterOrder and finally calls prepareStart on every filter. Template
 * references expand by recursing into the stored template node with an id prefix and merged Config
 * elements, and instances can be added or removed later at run time. The filter, pipe, template
 * and order maps are unsynchronized state filled during setup, while only the two subscription
 * maps are guarded by locks.
 */
package com.valviTec.filterbuilder;

import com.valviTec.commons.i18n.BNResourceBundleFactory;
import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.StringUtil;
import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.filter.Filter;
import com.valviTec.filterbuilder.filter.Pipe;
import com.valviTec.filterbuilder.filter.PipeException;
import com.valviTec.filterbuilder.filter.SimplePipe;
import com.valviTec.testutils.DocumentTestUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class PipeFilterConfigurationManager {
	
	/**
	 * Standard JAXP attribute names and schema-language value that parseFile sets on the
	 * DocumentBuilderFactory to switch on XML Schema validation against the given XSD.
	 */
	private final static String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    private final static String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private final static String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Eagerly created instance returned by getInstance; the package-private constructor still lets
	 * same-package code create others.
	 */
	private static PipeFilterConfigurationManager pipeFilterConfigurationManager = new PipeFilterConfigurationManager();

    /**
     * Opening of the DOT text written by dumpConfigurationBuild; rankdir=LR lays the graph out
     * left to right, and the closing brace is written after all nodes and links.
     */
    private final static String DIGRAPH_HEADER = "digraph configuration\n{\n" + "\trankdir=LR;\n";

    /**
     * Template definitions from the top-level elements, keyed by their template attribute; filled
     * by catalogFilterTemplates and looked up whenever a filter references a template.
     */
    private Map<String, FilterTemplate> templates = new HashMap<String, FilterTemplate>();
    /**
     * Filters built by expanding a template, keyed by the instance's filter id; a second reference
     * to the same id returns the stored filter instead of building another.
     */
    private Map<String, Filter> templateInstances = new HashMap<String, Filter>();
    /**
     * Every configured filter keyed by id, including filters built inside templates; a template's
     * root filter is also put here under the instance's filter id.
     */
    private Map<String, Filter> filterInstances = new HashMap<String, Filter>();
    /**
     * Adjacency list of the filter graph: the key is an upstream filter id and the value lists the
     * ids of the filters it feeds. It is the only input to updateRoutingTable.
     */
    private Map<String, Vector<String>> filterOrder = new HashMap<String, Vector<String>>();
    /**
     * Every pipe linked during setup or addTemplateInstance, kept so destroyApp and
     * removeTemplateInstance can close them.
     */
    private Set<Pipe> pipeInstances = new HashSet<Pipe>();
    /**
     * DOT lines collected while filters and pipes are built; being sets, they drop duplicate lines
     * and give no fixed output order.
     */
    private Set<String> digraphNodes = new HashSet<String>();
    private Set<String> digraphLinks = new HashSet<String>();
    private BNLogger logger = BNLoggerFactory.getLogger(PipeFilterConfigurationManager.class);
    /**
     * Taken from the systemId attribute of the leading Config element; stays as it was when that
     * attribute is empty.
     */
    private String systemId = "";
    //Key : subscriber address, List of providers
    private HashMap<String,ArrayList<String>> subscriberMap = new HashMap<String,ArrayList<String>>();
    //Key : provider filter id, List of subscribers
    private HashMap<String,ArrayList<String>> providerMap = new HashMap<String,ArrayList<String>>();

	/**
	 * Last document parsed by parseFile, reset to null at the start of each parse.
	 */
	private Document doc = null;


    PipeFilterConfigurationManager() {
        super();
    }

    public static PipeFilterConfigurationManager getInstance() {
        return pipeFilterConfigurationManager;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * This returns the filter instance having a specific filterId.
     * 
     * @param filterId - Key to the filter instance.
     * Must have been defined in the xml configuration file.
     * 
     * @return A reference to the filter instance related to filterId, or null if no such filter exists.
     */
    public Filter getFilterInstance(String filterId) {
        return filterInstances.get(filterId);
    }

    /** This works as long as the template instances only have one
     * previous and next filter.
     */
    private Filter getPreviousFilter(Filter nextFilter) {
        // Returns null when the filter has no previous pipe, more than one, or when the upstream
        // id cannot be read or is not in filterInstances; removeTemplateInstance treats null as
        // the end of its backward walk.
        Filter prevFilter = null;
        ArrayList<Pipe> prevPipes = nextFilter.getPreviousPipes();
        
        if (null != prevPipes && prevPipes.size() == 1) {
            
            Pipe prevPipe = prevPipes.get(0);
            String prevFilterId = null;
            
	        try {
                // A PipeException here is only logged, leaving prevFilterId null so the walk stops
                // at this filter.
                prevFilterId = prevPipe.getPreviousLinkable().getId();

            } catch (PipeException e) {
                if (logger.isFatalEnabled()) {
                    logger.fatal("Failed to get previous linkable :" + e.toString());
                }
            }
			
            if (null != prevFilterId) {
                prevFilter = filterInstances.get(prevFilterId);
            }
        } 
        
        return prevFilter;
    }
    
    /**
     * Removes the chain ending at filterId: the filter itself plus each filter reached by stepping
     * back over a single previous pipe at a time. Each collected filter loses its filterInstances
     * and filterOrder entries, and its outgoing pipes are dropped from pipeInstances and closed.
     * Missing entries and close failures are only logged, never thrown. The routing table is then
     * cleared and rebuilt from the reduced filterOrder.
     */
    public final void removeTemplateInstance(String filterId)
    {
        ArrayList<Filter> filtersToDestroy = new ArrayList<Filter>();
        
        Filter currentFilter = filterInstances.get(filterId);
        if (null != currentFilter) {
            filtersToDestroy.add(currentFilter);
        }
        
        // Example: for chain A -> B -> C with C as filterId, filtersToDestroy becomes [C, B, A];
        // the walk stops at A because it has no previous pipe, or earlier at any filter fed by two
        // or more pipes.
        while(null != currentFilter) {
            
            currentFilter = getPreviousFilter(currentFilter);
            if (null != currentFilter) {
                filtersToDestroy.add(currentFilter);
            }
        }
        
        for(int idx=0; idx < filtersToDestroy.size(); ++idx) 
        {
            Filter destroyFilter = filtersToDestroy.get(idx);                        
            if (logger.isDebugEnabled()) {
                logger.debug("Removing filter " + destroyFilter.getId());
            }
            
            // Only outgoing pipes are closed, so if the walk stopped at a filter with several
            // previous pipes, those incoming pipes and their upstream filters stay in place.
            ArrayList<Pipe> nextPipes = destroyFilter.getNextPipes();
            
			if ( null == filterInstances.remove(destroyFilter.getId()) && logger.isFatalEnabled() ) {
                    logger.fatal("Filter not in instance list");
    		}		
    		// filterOrder is keyed by upstream id, so this drops the filter's own list of
    		// downstream targets; other filters' lists that name it are not touched.
    		if ( null == filterOrder.remove(destroyFilter.getId()) && logger.isFatalEnabled() ) {
                    logger.fatal("Filter not in filterorder list");
    		}

            for( int pIdx=0; pIdx<nextPipes.size(); ++pIdx) 
            {
                // Remove destroy pipe from pipeInstances set.
                Pipe destroyPipe = nextPipes.get(pIdx);
                
    			if ( !pipeInstances.remove(destroyPipe)  && logger.isFatalEnabled() ) {
                    logger.fatal("Pipe not in instance list");
        		}

                try {
                    destroyPipe.close();

                } catch (PipeException e) {
                    if (logger.isFatalEnabled()) {
                        logger.fatal("Failed to close pipe :" + e.toString());                    
                    }
                }
            }
        }
        
        // The template instance is removed under the id passed in, not under any id from the
        // chain.
        if ( null == templateInstances.remove(filterId) && logger.isFatalEnabled() ) {
            logger.fatal("Filter not in templateInstances list");
        }        
        
        
        // updateRoutingTable only calls addRoute, so the table is emptied first to leave only
        // routes derived from the current filterOrder.
        RoutingTable.getInstance().clear();
        updateRoutingTable();

    }
    
    public final FilterTemplate getTemplate(String templateName) {
        // Returns null for an unknown template name.
        return templates.get(templateName);
     }

    /**
     * Creates instanceNode with no prefix, so its own id attribute becomes the filter id, and
     * links it as the previous filter of parentFilterId through a new SimplePipe. The edge goes
     * into filterOrder before routes are rebuilt. Existing routes are not cleared here. The
     * filters created here get prepareStart last, as setupApp does.
     */
    public final Filter addTemplateInstance(String parentFilterId, Element instanceNode, Element[] config)
        throws PipeFilterConfigurationManagerException 
    {
        // The parent must already be registered in filterInstances, since its id is used for the
        // new link below.
        Filter parentFilter = getFilterInstance(parentFilterId);
        Filter filter = null;
        // Snapshot of the filters before creation; every filter not in it afterwards, including
        // filters built inside a referenced template, gets prepareStart at the end.
        Set<Filter> existingFilters = new HashSet<Filter>(filterInstances.values());
        
        try {
            // Empty prefix and empty template instance id make determinFilterId use the node's own
            // id, or throw when it has none.
            filter = createFilterInstance(instanceNode, "", "", config);

        } catch (PipeFilterConfigurationManagerException e) {
            throw new PipeFilterConfigurationManagerException("", e);
        }
        
        Pipe templateInstancePipe = new SimplePipe();
        pipeInstances.add(templateInstancePipe);
        
        try {
            // The new filter is the previous (upstream) linkable and the parent the next one, the
            // same argument order createPipeInstance uses.
            templateInstancePipe.setLinkables(filter, parentFilter);
            
            // Records the edge new filter -> parent so updateRoutingTable derives routes through
            // it.
            if (filterOrder.containsKey(filter.getId())) {
            	filterOrder.get(filter.getId()).add(parentFilter.getId());
            } else {
            	Vector<String> list = new Vector<String>();
        		list.add(parentFilter.getId());
            	filterOrder.put(filter.getId(), list);
            }
	   } catch (PipeException e) {
	       throw new PipeFilterConfigurationManagerException("", e);
	   }

       updateRoutingTable();
       
       // The values are copied into a set, so a filter stored under two keys still gets
       // prepareStart only once.
       for (Filter newFilter : new HashSet<Filter>(filterInstances.values())) {
           if (!existingFilters.contains(newFilter)) {
               newFilter.prepareStart();
           }
       }
       return filter;
    }

    /**
     * Main entry from the application using the Pipe & Filter framework.
     * Will read the xml configuration and construct the pipe & filter objects.
     * 
     * @param configurationFile The xml file which identifies the pipe & filters.
     * @param xsdFile The schema used to validate the configuration, or null for no validation.
     * @throws PipeFilterConfigurationManagerException
     */

    public final void setupApp(String configurationFile, String xsdFile)
            throws PipeFilterConfigurationManagerException {
        
        String digraphFilename = null;
        // Null when the file name is null or parsing fails; setupApp then builds nothing and
        // throws nothing.
        Element[] rootNodes = parseFile(configurationFile, xsdFile);

        if (null != rootNodes && rootNodes.length > 0) {
            
        	// Runs first because it sets systemId and the default locale, and returns the DOT file
        	// name or null when no result attribute is given.
        	digraphFilename = readConfigurationConfig(rootNodes);
            
            // Templates are cataloged over all top-level elements before any filter is built, so a
            // filter may reference a template defined after it in the file.
            catalogFilterTemplates(rootNodes);
            
            createFiltersAndPipes(rootNodes);            
        
            // Written only after all filters and pipes exist, since the node and link sets are
            // filled while they are built.
            dumpConfigurationBuild(digraphFilename);
        
            updateRoutingTable();        
            
            RoutingTable.getInstance().logRoutingTable(logger);
            
            // prepareStart runs only after every filter, pipe and route exists.
            callPrepareStart();
        }
    }

    /**
     * Writes the collected DOT lines when a result file was configured, with all nodes before all
     * links. An IOException is swallowed, so a bad path only means no graph file is produced.
     */
    private void dumpConfigurationBuild(String digraphFilename) {
        if (null != digraphFilename) {
            try (BufferedWriter out = new BufferedWriter(new FileWriter(digraphFilename))) {
                out.write(DIGRAPH_HEADER);
                
                for (String s : digraphNodes) {
                    out.write(s);
                }
                
                for (String s : digraphLinks) {
                    out.write(s);
                }
                
                out.write("}");
                
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Builds each top-level element that has an id; elements without one are skipped here.
     */
    private void createFiltersAndPipes(Element[] rootNodes)
            throws PipeFilterConfigurationManagerException {

        for (int i = 0; i < rootNodes.length; ++i) {
            Element node = rootNodes[i];
            String id = node.getAttribute("id");
            
            if (!StringUtil.isNullOrEmpty(id)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found top-level filter instance: " + id);
                }
                
                // Null prefix, instance id and template config make the filter id the element's
                // own id and use only the element's own Config children.
                Filter filter = createFilterInstance(node, null, null, null);
                // Stored here as well because a top-level references element otherwise reaches
                // filterInstances only through instantiateTemplate.
                filterInstances.put(id, filter);
            } 
        }
    }

    /**
     * A later definition with the same template name replaces an earlier one. The type stays
     * GENERIC when templatetype is empty.
     */
    void catalogFilterTemplates(Element[] rootNodes) {

        for (int i = 0; i < rootNodes.length; ++i) {
            Element node = rootNodes[i];
            String templateName = node.getAttribute("template");
            
            if (!StringUtil.isNullOrEmpty(templateName)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found Pipe & Filter template: " + templateName);
                }

                TemplateType templateType = TemplateType.GENERIC;
                String templateTypeStr = node.getAttribute("templatetype");
                
                if (!StringUtil.isNullOrEmpty(templateTypeStr)) {
                    templateType = TemplateType.getEnum(templateTypeStr);
                }
                
                FilterTemplate filterTemplate = new FilterTemplate(node, templateName, templateType);                
                templates.put(templateName, filterTemplate);
            }
        }
    }

    /**
     * Only the first top-level element is checked, and only when its tag is exactly Config, so a
     * Config element elsewhere is ignored. rootNodes must be non-empty; setupApp checks this
     * before calling.
     */
    String readConfigurationConfig(Element[] rootNodes) {
        
    	String digraphFilename = null;
        Element configNode = rootNodes[0];
        
        if (configNode.getTagName().equals("Config")) {
            String resultAttribute = configNode.getAttribute("result");
            
            if (!StringUtil.isNullOrEmpty(resultAttribute)) {
                digraphFilename = resultAttribute;
            }

            String systemIdAttribute = configNode.getAttribute("systemId");                        
            if (!StringUtil.isNullOrEmpty(systemIdAttribute)) {
                systemId = systemIdAttribute;
            }
            
            String languageId = configNode.getAttribute("language");
            if (!StringUtil.isNullOrEmpty(languageId)) {
            	BNResourceBundleFactory.setDefaultLocaleFromString(languageId);
            }
        }
        
        return digraphFilename;
    }

    /**
     * HashMap iteration order is unspecified, so filters are prepared in no particular graph
     * order.
     */
    private void callPrepareStart() {        
        Iterator<Filter> itr = filterInstances.values().iterator();
        while(itr.hasNext()){
            Filter filter = itr.next();
            filter.prepareStart();
        }
    }

    private void callPrepareDestroy() {
        Iterator<Filter> itr = filterInstances.values().iterator();
        while (itr.hasNext()) {
            Filter filter = itr.next();
            filter.prepareDestroy();
        }
    }

    /**
     * Calls prepareDestroy on every filter before any pipe is closed. The first PipeException from
     * a close ends the loop and is rethrown, so the remaining pipes stay open and
     * clearConfiguration is skipped.
     */
    public final void destroyApp() throws PipeFilterConfigurationManagerException {

        callPrepareDestroy();        

        Iterator<Pipe> pipes = pipeInstances.iterator();
        
		while (pipes.hasNext()) {
			try {
				Pipe p = pipes.next();
				p.close();
			} catch (PipeException e) {
				throw new PipeFilterConfigurationManagerException("", e);
			}
		}

        clearConfiguration();
    }

    /**
     * The subscription maps and systemId are not reset here.
     */
    void clearConfiguration() {
        filterOrder.clear();
        digraphNodes.clear();
        digraphLinks.clear();
        pipeInstances.clear();
        filterInstances.clear();
        templateInstances.clear();
        templates.clear();
        RoutingTable.getInstance().clear();
    }

    /**
     * Resolves one element into a filter by one of four cases: a class attribute builds a new
     * object; a references attribute expands the named template; with neither and no
     * referencetype, an already built template instance under the computed id is returned or an
     * exception thrown; with a referencetype, the template named by a matching UseTemplate entry
     * in templateConfig is expanded.
     */
    private Filter createFilterInstance(Element filterNode, String idPrefix,
            String templateInstanceId, Element[] templateConfig)
            throws PipeFilterConfigurationManagerException {
        
        Filter filter = null;
        String id = filterNode.getAttribute("id");
        // Computed first because the reuse lookup and every branch key on it; it throws when no id
        // can be derived.
        String filterId = determinFilterId(idPrefix, templateInstanceId, id);
        String filterClass = filterNode.getAttribute("class");
        
        if (!StringUtil.isNullOrEmpty(filterClass)) {
            // The config id can differ from filterId: for a template's root element it is the
            // instance id, which matches the rewritten template attribute of that instance's
            // Config elements.
            String configId = determinConfigId(idPrefix, templateInstanceId, id);            
            filter = instantiateFilter(filterNode, idPrefix, templateConfig, filterClass, filterId, configId);
        
        } else {
            // Read once for both template branches; it decides whether ids inside the template get
            // this filter id as prefix.
            boolean addPrefix = usePrefix(filterNode);
            String template = filterNode.getAttribute("references");
            String templateType = filterNode.getAttribute("referencetype");
            
            if (!StringUtil.isNullOrEmpty(template)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Instantiate template : " + template);
                }
                filter = instantiateTemplate(filterNode, id, filterId, template, addPrefix, templateConfig);
            
            } else {
                if (StringUtil.isNullOrEmpty(templateType)) {
                    if (templateInstances.containsKey(filterId)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Return template instance : " + filterId);
                        }
                        // Lets a pipe point at an existing template instance by id alone, provided
                        // that instance was expanded earlier in build order.
                        return templateInstances.get(filterId);
                    
                    } else {
                    	throw new PipeFilterConfigurationManagerException("Did not find any instant of filter : " + filterId);
                    }
                
                } else {
                	template = getTemplateToUse(filterNode, id, templateType, templateConfig);
                    if (template == null) {
                    	throw new PipeFilterConfigurationManagerException("Could not determin template to use for id: " + id + " with template type: " + templateType);
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Instantiate template : " + template);
                    }
                    filter = instantiateTemplate(filterNode, id, filterId, template, addPrefix, templateConfig);
                }
            }
        }
        
        return filter;
    }

    /**
     * Scans every UseTemplate element in templateConfig whose id equals the given id and whose
     * named template exists with the requested type; when several match, the last one wins.
     * Returns null for no match or null templateConfig.
     */
    private String getTemplateToUse(Element filterNode, String templateInstanceId, String templateType, Element[] templateConfig) {

    	String template = null;
    	
        for (int i = 0; null != templateConfig && i < templateConfig.length; ++i) {
            Element tc = templateConfig[i];
            if (tc.getTagName().equals("UseTemplate")) {
            	if(tc.getAttribute("id").equals(templateInstanceId)) {
		            String wantTemplate = tc.getAttribute("template");
		            FilterTemplate filterTemplate = templates.get(wantTemplate);
		            TemplateType wantTemplateType = TemplateType.getEnum(templateType);
		            
		        	if (null != filterTemplate && filterTemplate.getTemplateType() == wantTemplateType) {
		        		template = wantTemplate;
		        	}
            	}
            }
        }
        
        return template;
    }

    /**
     * Prefixing is on by default; any non-empty value other than exactly true turns it off, so
     * prefix="TRUE" or prefix="yes" both give false.
     */
    private boolean usePrefix(Element filterNode) {
        boolean addPrefix = true;
        String prefixValue = filterNode.getAttribute("prefix");
        
        if (!StringUtil.isNullOrEmpty(prefixValue)) {
        	addPrefix = prefixValue.equals("true");
            if (logger.isDebugEnabled()) {
                logger.debug("prefix : " + prefixValue);
            }
        }
        
        return addPrefix;
    }

    /**
     * Expands the named template for one instance. The instance element's children are
     * deep-copied, and its Config children aimed at this template are retargeted to the instance
     * id. They are then merged with the configs passed down from enclosing templates, and the
     * stored template node is built recursively with that merged list.
     */
    private Filter instantiateTemplate(Element filterNode, String id, String filterId, String template, boolean addPrefix, Element[] templateConfig)
            throws PipeFilterConfigurationManagerException {
       
        Filter filter = null;
        FilterTemplate filterTemplate = templates.get(template);
        
        if (null == filterTemplate) {
            throw new PipeFilterConfigurationManagerException("The following template was not found " + template);

        } else {
            Element templateNode = filterTemplate.getTemplateNode();
            
            if (null != templateNode) {
	            // Reuse is keyed by the full filterId, so a template referenced under different
	            // instance ids is built once per id.
	            if (templateInstances.containsKey(filterId)) {
		                if (logger.isDebugEnabled()) {
		                    logger.debug("Template already instantiated");
		                }
		                return templateInstances.get(filterId);
	
		            } else {
		                // The instance id is needed as the config id and, when prefixing is off,
		                // as the filter id source for the template's root element.
		                if (StringUtil.isNullOrEmpty(id)) {
		                    throw new PipeFilterConfigurationManagerException("Missing attribute id when instantiating template " + template);
		                }
		
		                // Works on a deep copy, so the attribute rewrite below leaves the parsed
		                // document unchanged.
		                Element[] newTemplateConfig = XMLUtil.getChildElements((Element)filterNode.cloneNode(true));
		                for(int tc=0; tc<newTemplateConfig.length; ++tc) {                    
		                    Element tcElem = newTemplateConfig[tc];
		                    if(tcElem.getTagName().equals("Config")) {
		                        if (tcElem.getAttribute("template").equals(template)) {
		                        	// Example: for instance id pump1 of template Pump, a child
		                        	// Config with template="Pump" becomes template="pump1", which
		                        	// getConfigNode later matches against config id pump1.
		                        	tcElem.setAttribute("template", id);
		                        }
		                    }
		                }
		                
		                Element[] mergedTemplateConfig = Util.mergeTemplateConfigs(templateConfig, newTemplateConfig);		                
		                // Example: filterId P and a template root element with id out give the
		                // root filter id P_out; with prefixing off it becomes out. A root element
		                // without an id gets P, or pump1-style instance id when prefixing is off.
		                String prefixId = addPrefix ? filterId : "";
		                filter = createFilterInstance(templateNode, prefixId, id, mergedTemplateConfig);
		                // The root filter is also registered under the instance's filterId, which
		                // may differ from its own id, as in the example above.
		                filterInstances.put(filterId, filter);
		                
                        if ( null != filter ) {
    		                templateInstances.put(filterId, filter);
                        }
		            }
            }
            // Stays null when the stored template holds no node.
            return filter;
        }       
    }

    /**
     * Loads filterClass with the thread's context class loader and needs a public no-argument
     * constructor for Class.newInstance. The filter is configured and registered before its Pipe
     * children are processed, and each Pipe child builds the upstream filters feeding it, so
     * construction runs depth-first from downstream to upstream.
     */
    private Filter instantiateFilter(Element filterNode, String idPrefix, Element[] templateConfig,
            							String filterClass, String filterId, String configId) throws PipeFilterConfigurationManagerException {

        Filter filter = null;
            
        // A second element resolving to the same filter id is an error rather than a replacement.
        if (null != filterInstances.get(filterId)) {
            throw new PipeFilterConfigurationManagerException("Filter already instantiated. Change id to an unique value. Id = " + filterId);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Instantiate class : " + filterClass + " with id " + filterId);
        }
        
        try {
            Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(filterClass);
            
            if (null != clazz) {
                filter = (Filter) clazz.newInstance();
                
                if (null != filter) {
                    Element configNode = getConfigNode(configId, filterNode, templateConfig);

                    filter.configure(filterId, configNode);
                    filterInstances.put(filterId, filter);

                    addGraphNode(filter, filterId, configNode);
                    
                    Element[] childNodes = XMLUtil.getChildElements(filterNode);

                    // Only children named Pipe are built here; Config children were already
                    // consumed by getConfigNode.
                    for (int i = 0, childNodeCount = childNodes.length; i < childNodeCount; ++i) {
                        Element node = childNodes[i];
                        
                        if ("Pipe".equals(node.getNodeName())) {
                            createPipeInstance(node, filter, idPrefix, templateConfig);
                        }
                    }
                }
            }
            
            return filter;

        } catch (ClassNotFoundException e) {
            throw new PipeFilterConfigurationManagerException("Class not found: " + filterClass, e);

        } catch (InstantiationException e) {
            throw new PipeFilterConfigurationManagerException("InstantiationException: " + filterClass, e);

        } catch (IllegalAccessException e) {
            throw new PipeFilterConfigurationManagerException("IllegalAccessException: " + filterClass, e);
        }
    }

    /**
     * Adds one record-shaped DOT node labelled with the filter id, its class name and a dump of
     * its config, using filterId as the DOT node name.
     */
    private void addGraphNode(Filter filter, String filterId, Element configNode) {
        StringBuilder digraphNode = new StringBuilder();
        digraphNode.append("\t"); 
        digraphNode.append(filterId);
        digraphNode.append(" [ label = \"Filter: ");
        digraphNode.append(filterId);
        // The escaped backslash puts the two characters \n into the DOT text, which Graphviz
        // renders as a line break inside the label.
        digraphNode.append("\\n");
        digraphNode.append(filter.getClass().getName());
        digraphNode.append("\\n");
        digraphNode.append(dumpNode(configNode, true));
        digraphNode.append("\" , shape=record]\n");

        digraphNodes.add(digraphNode.toString());
    }

    /**
     * Picks the id used to find template Config entries: the instance id when set, else the
     * element's id, else the prefix. Example: the root element of instance pump1 gets config id
     * pump1 whatever its own id; filters reached through its pipes pass no instance id and use
     * their own ids.
     */
    private String determinConfigId(String idPrefix, String templateInstanceId, String id) {
        
        String configId;
        if (!StringUtil.isNullOrEmpty(templateInstanceId)) {
            configId = templateInstanceId;
            
        } else if (!StringUtil.isNullOrEmpty(id)) {
            configId = id;
            
        } else {
            configId = idPrefix;
        }
        
        return configId;
    }

    /**
     * Examples: prefix P and id x give P_x; no id gives P; with neither, the template instance id
     * is used, and when that is empty too an exception is thrown.
     */
    private String determinFilterId(String idPrefix, String templateInstanceId, String id)
            					throws PipeFilterConfigurationManagerException {
        
        String filterId;
        
        if (!StringUtil.isNullOrEmpty(id)) {
            if (!StringUtil.isNullOrEmpty(idPrefix)) {
                filterId = idPrefix + "_" + id;
            } else {
                filterId = id;
            }
        } else {
            if (!StringUtil.isNullOrEmpty(idPrefix)) {
                filterId = idPrefix;
            
            } else {
            	if (StringUtil.isNullOrEmpty(templateInstanceId)) {
            		throw new PipeFilterConfigurationManagerException("Internal error - id of filter cannot be determined ");
            	}
                filterId = templateInstanceId;
            }
        }
        return filterId;
    }

    /**
     * Builds the pipe named by the class attribute and links it from each Filter child (upstream)
     * into nextFilter (downstream). A Pipe element without a class is ignored. The pipe gets only
     * its own Config children, no template configs and an empty id.
     */
    private void createPipeInstance(Element pipeNode, Filter nextFilter,
            String idPrefix, Element[] templateConfig)
            throws PipeFilterConfigurationManagerException {
        
        String pipeClass = pipeNode.getAttribute("class");

        if (!StringUtil.isNullOrEmpty(pipeClass)) {
            try {
                Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(pipeClass);
                
                if (null != clazz) {
                    Pipe pipe = (Pipe) clazz.newInstance();
                    
                    if (null != pipe) {
                        Element configNode = getConfigNode(null, pipeNode, null);

                        pipe.configure("", configNode);
                        Element[] childNodes = XMLUtil.getChildElements(pipeNode);
                        
                        if (childNodes.length > 0) {
                            for (int i = 0, childNodeCount = childNodes.length; i < childNodeCount; ++i) {
                                Element node = childNodes[i];
                                
                                if ("Filter".equals(node.getNodeName())) {
                                    
                                    // The enclosing template's prefix is passed down unless the
                                    // child turns prefixing off, in which case its id is used
                                    // unprefixed.
                                    String prefixId = usePrefix(node) ? idPrefix : "";
                                    Filter previousFilter = createFilterInstance(node, prefixId, null, templateConfig);
                                    
                                    if ((null != previousFilter) && (null != nextFilter)) {
                                    	
                                    	try {
                                    		 pipeInstances.add(pipe);
                                    		 pipe.setLinkables(previousFilter, nextFilter);
                                    		 
                                             // A repeated link appends the downstream id again,
                                             // since the Vector does not check for duplicates.
                                             if (filterOrder.containsKey(previousFilter.getId())) {
                                             	filterOrder.get(previousFilter.getId()).add(nextFilter.getId());
                                             } else {
                                             	Vector<String> list = new Vector<String>();
                                         		list.add(nextFilter.getId());
                                             	filterOrder.put(previousFilter.getId(), list);
                                             }
                                              
                                             addGraphLink(nextFilter, pipe, configNode, previousFilter);

                                    	} catch (PipeException e) {
                                    		throw new PipeFilterConfigurationManagerException("PipeException: " + pipeClass, e);
                                    	}
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new PipeFilterConfigurationManagerException("Class not found: " + pipeClass, e);

            } catch (InstantiationException e) {
                throw new PipeFilterConfigurationManagerException("InstantiationException: " + pipeClass, e);

            } catch (IllegalAccessException e) {
                throw new PipeFilterConfigurationManagerException("IllegalAccessException: " + pipeClass, e);
            }
        }
    }

    /**
     * Adds a DOT edge from upstream to downstream filter, labelled with the pipe class and its
     * config. Arrowheads are hidden, and \l ends each label line left-justified.
     */
    private void addGraphLink(Filter nextFilter, Pipe pipe, Element configNode, Filter previousFilter) {
        StringBuilder digraphLink = new StringBuilder();
        digraphLink.append("\t");
        digraphLink.append(previousFilter.getId());
        digraphLink.append(" -> ");
        digraphLink.append(nextFilter.getId());
        digraphLink.append("[arrowhead=\"none\", label=\"");
        digraphLink.append(pipe.getClass().getName());
        digraphLink.append("\\l");
        digraphLink.append(dumpNode(configNode, false));
        digraphLink.append("\"];\n");
        
        digraphLinks.add(digraphLink.toString());
    }

    /**
     * Starts from a deep copy of the element's last Config child, since each loop pass overwrites
     * the previous one. It then merges in, in list order, each templateConfig Config whose
     * template attribute equals id. Parameter children are stripped from the result. Returns null
     * when the element has no Config child and no template entry matches.
     */
    private Element getConfigNode(String id, Element node, Element[] templateConfig) {
        Element configNode = null;
        Element[] childNodes = XMLUtil.getChildElements(node, "Config");

        for (int i = 0; i < childNodes.length; ++i) {
            // Cloned so that merging and Parameter removal never change the parsed document.
            configNode = (Element) childNodes[i].cloneNode(true);
        }
        
        if ((null != id) && (null != templateConfig)) {
            for (int i = 0; i < templateConfig.length; ++i) {
                Element childNode = templateConfig[i];                
                if ("Config".equals(childNode.getNodeName())) {

                    String templateName = childNode.getAttribute("template");
                    if (!StringUtil.isNullOrEmpty(templateName)) {
                        if (templateName.equals(id)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Found config info for template: " + templateName);
                            }                            
                            configNode = Util.mergeElements(configNode, childNode);
                        }
                    }
                }
            }
        }
        
        if (configNode != null) {
	        // The Parameter elements are collected into an array first, so removing them does not
	        // disturb the iteration.
	        Element[] params = XMLUtil.getChildElements(configNode, "Parameter");
	        for(int i = 0; i < params.length; ++i) {
	            configNode.removeChild(params[i]);
	        }        	
        }
        
        if (logger.isDebugEnabled() && null != configNode) {
            String configNodeStr = DocumentTestUtil.asDocString(configNode);
            logger.debug("Return configNode:" + configNodeStr);            
        }
        
        return configNode;
    }

    /**
     * Returns the child elements of the document element, or null for a null file name, a parser
     * setup failure, a SAXException or an unreadable file; errors are logged, not thrown.
     * Validation is on only when xsdFile is given.
     */
    Element[] parseFile(String fileName, String xsdFile) {

    	Element[] rootNodes = null;
    	if(null == fileName) return rootNodes;
    	
        if (logger.isInfoEnabled()) {
            logger.info("Loading configuration from " + fileName);
        }
        
        DocumentBuilder docBuilder = null;
        // Reset before parsing so getDoc does not return a document from an earlier call once this
        // one fails.
        doc = null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setIgnoringElementContentWhitespace(true);
        docBuilderFactory.setNamespaceAware(true);
        
        if (null != xsdFile) {
            docBuilderFactory.setValidating(true);
            // With setValidating true and the schema language set to W3C XML Schema, the parser
            // validates against xsdFile instead of a DTD.
            docBuilderFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
            docBuilderFactory.setAttribute(JAXP_SCHEMA_SOURCE, xsdFile);
            if (logger.isInfoEnabled()) {
            	logger.info("Validating configuration using " + xsdFile);
            }
            
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("No XSD validation of configuration");
            }        
        }
        
        try {
            // Do not resolve external entities from the configuration document
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            docBuilder = docBuilderFactory.newDocumentBuilder();

        } catch (ParserConfigurationException e) {
            if (logger.isFatalEnabled()) {
                logger.fatal("Wrong parser configuration: " + e.getMessage());
            }
            
            return rootNodes;
        }
        
        File sourceFile = new File(fileName);

        try {
            // Routes parse warnings and errors to this class's logger.
            docBuilder.setErrorHandler(new XMLErrorHandler(logger));
            doc = docBuilder.parse(sourceFile);
            
            if (null != doc) {
                Element root = doc.getDocumentElement();
                
                if (null != root) {
                    rootNodes = XMLUtil.getChildElements(root);
                }
            }
            
        } catch (SAXException e) {
            if (logger.isFatalEnabled()) {
                logger.fatal("Wrong XML file structure: " + e.getMessage());
            }
            
            return null;

        } catch (IOException e) {
            if (logger.isFatalEnabled()) {
                logger.fatal("Could not read source file: " + e.getMessage());
            }
        }
        
        return rootNodes;
    }

    /**
     * Renders an element's child elements recursively as DOT label text: each child's name, its
     * text when not blank, and each attribute on its own line ending in \l. A top-level call
     * starts with | so the dump becomes a separate field of a record node. Nested calls indent
     * each name by two spaces, not increasing with depth. Returns an empty string for null.
     */
    private String dumpNode(Element node, boolean topLevel) {
        StringBuilder sb = new StringBuilder();
        
        if (null != node) {
            if (topLevel) {
                sb.append("|");
            }
            
            Element[] childNodes = XMLUtil.getChildElements(node);
            
            for (int i = 0; i < childNodes.length; ++i) {
                Element childNode = childNodes[i];
                
                sb.append(topLevel ? "" : "  ");
                sb.append(childNode.getNodeName());

                String nodeValue = XMLUtil.getChildText(childNode);
                if (nodeValue != null && nodeValue.trim().length() > 0) {
                    sb.append(": " + nodeValue);
                }
                sb.append("\\l");

                Attr[] attributes = XMLUtil.getAttributes(childNode);
                if (null != attributes) {
                    for (int attrIndex = 0; attrIndex < attributes.length; ++attrIndex) {
                        Attr attribute = attributes[attrIndex];
                        sb.append("  attr: ");
                        sb.append(attribute.getNodeName());
                        sb.append(": ");
                        // Braces are escaped because they group fields in Graphviz record labels
                        // and would otherwise change the node's layout.
                        sb.append(attribute.getNodeValue().replace("{", "\\{").replace("}", "\\}"));
                        sb.append("\\l");
                    }
                }
                
                sb.append(dumpNode(childNode, false));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Starts one walk from each filter that feeds another, with a path holding just that filter.
     * Routes are only ever added, so callers that removed links clear the table first.
     */
    private void updateRoutingTable() {
    	Iterator<String> itr = filterOrder.keySet().iterator();   
        while (itr.hasNext()) {
        	String filter = itr.next();
        	Vector<String> v = new Vector<String>();
        	v.add(filter);
        	addAddressToRoutingTable(filter, filter, v);
        }    			
    }


    /**
     * Walks downstream from currentFilter, prepending each visited id to a fresh copy of the path,
     * and records for each filter reached a route to endFilter carrying the path from that filter
     * back to endFilter. Example with links A->B and B->C, starting at A: sink C gets route (C, A,
     * [C,B,A]); unwinding, B gets (B, A, [B,A]); A gets none because it equals endFilter. No
     * visited set is kept, so the links must not form a cycle.
     */
    private void addAddressToRoutingTable(String endFilter, String currentFilter, Vector<String> address) {
	
    	String f = currentFilter;
    	
    	if (filterOrder.containsKey(currentFilter)) {
    		
    		Vector<String> filters = filterOrder.get(currentFilter);
    		for (int i=0;i<filters.size();i++) {
    			f = filters.elementAt(i);
    			// A copy per branch keeps sibling branches from extending the same path.
    			Vector<String> addr = new Vector<String>(address);
    			addr.add(0,f);
    			addAddressToRoutingTable(endFilter, f, addr);
    			// Inside the loop, so a filter with several downstream targets adds the same route
    			// once per target.
    			if (!endFilter.equals(currentFilter)) {
    				RoutingTable.getInstance().addRoute(currentFilter, endFilter, address);
     			}
    		}
    	} else {
    		RoutingTable.getInstance().addRoute(currentFilter, endFilter, address);
    	}
	}

	
	/**
	 * Check if a provider filter id already in the data structure.
	 * 
	 * @param subscriberAddress - Subscriber address.
	 * @param providerFilterId - Provider filter id.
	 * @return true if the subscriber is subscribed to the provider.
	 */
	public boolean isInSubscription(String subscriberAddress, String providerFilterId) {
		boolean result = false;

		synchronized (subscriberMap) {
			ArrayList<String> providerLst = subscriberMap.get(subscriberAddress);
			if (providerLst != null) {
				result = providerLst.contains(providerFilterId);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a list of the filter ids this provider has send the subscription start signal to.
	 * 
	 * @param providerFilterId - Filter id of the provider filter.
	 * @return A copy of the subscriber list, or null if the provider has no subscribers.
	 */
	public ArrayList<String> getSubscribers(String providerFilterId) {
		// A copy is returned so callers can iterate it while other threads change the
		// subscription.
		ArrayList<String> rtnLst = null;
		
		synchronized (providerMap) {
			ArrayList<String> subscriberLst = providerMap.get(providerFilterId);
			
			if (subscriberLst != null) {
				rtnLst = new ArrayList<String>(subscriberLst);
			}
		}
		
		return rtnLst;
	}
	
	/**
	 * Records the pair in both maps when providerFilterId names a registered filter, then notifies
	 * the provider; otherwise it returns false and changes nothing. Duplicates are not checked, so
	 * adding a pair twice stores it twice in each list and notifies twice. The two maps are locked
	 * one after the other, never together, and subscriberAdded runs after both locks are released.
	 */
	public boolean addToSubscription(String subscriberAddress, String providerFilterId) {
		boolean added = false;
		Filter providerFilter = this.getFilterInstance(providerFilterId);
		
		if (providerFilter != null) {
			synchronized (subscriberMap) {
				ArrayList<String> providerLst = subscriberMap.get(subscriberAddress);
				if (providerLst == null) {
					providerLst = new ArrayList<String>();
					subscriberMap.put(subscriberAddress, providerLst);
				}
				providerLst.add(providerFilterId);
			}
			
			synchronized (providerMap) {
				ArrayList<String> subscriberLst = providerMap.get(providerFilterId);
				if (subscriberLst == null) {
					subscriberLst = new ArrayList<String>();
					providerMap.put(providerFilterId, subscriberLst);
				}
				subscriberLst.add(subscriberAddress);
			}
			
			added = true;
			providerFilter.subscriberAdded(subscriberAddress);
		}
		return added;
	}
	
	/**
	 * With a provider id, removes one occurrence of the pair and returns whether the subscriber's
	 * list held it. With null, the subscriber is dropped from every provider it followed, and
	 * false is returned even if entries were removed. Only providers still in filterInstances are
	 * updated on the provider side, and subscriberRemoved runs while the provider lock is held.
	 */
	public boolean removeFromSubscription(String subscriberAddress, String providerFilterId) {
		boolean removed = false;
		ArrayList<String> providersToRemoveSubscribersFrom = new ArrayList<String>();

		synchronized (subscriberMap) {
			ArrayList<String> providerLst = subscriberMap.get(subscriberAddress);
			
			if (providerLst != null) {
				if (providerFilterId != null) {
					if (providerLst.remove(providerFilterId)) {
						removed = true;
					}
					// Queued whether or not it was found, so the provider-side entry is still
					// removed when the subscriber side lacked it.
					providersToRemoveSubscribersFrom.add(providerFilterId);
				} else {
					providersToRemoveSubscribersFrom.addAll(providerLst);
				}
				
				// The subscriber key goes once its list is empty, or always when every provider
				// was requested.
				if ((providerLst.size() == 0) || (providerFilterId == null)) {
					subscriberMap.remove(subscriberAddress);
				}
			}
		}

		synchronized (providerMap) {
			for (String p : providersToRemoveSubscribersFrom) {
				Filter providerFilter = this.getFilterInstance(p);
				if (providerFilter != null) {
					ArrayList<String> subscriberLst = providerMap.get(p);
					if (subscriberLst != null) {
						if (subscriberLst.remove(subscriberAddress)) {
							providerFilter.subscriberRemoved(subscriberAddress);
						}
						// Empty lists are dropped so getSubscribers returns null, not an empty
						// list, for a provider with no subscribers.
						if (subscriberLst.size() == 0) {
							providerMap.remove(p);
						}
					}
				}
			}
		}
		
		return removed;
	}

	/**
	 * Returns the live map itself, so package callers see and can change the stored templates.
	 */
	Map<String, FilterTemplate> getTemplates() {
		return templates;
	}

	/**
	 * Null before any parse and after a parse that failed.
	 */
	Document getDoc() {
		return doc;
	}
}

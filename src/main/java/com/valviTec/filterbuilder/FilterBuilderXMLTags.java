/*
 * String constants for the element and attribute names found in filter and pipe configuration XML.
 * Code that reads that markup can use one shared spelling for each name.
 */
package com.valviTec.filterbuilder;

public final class FilterBuilderXMLTags {
	public final static String FILTER_TAG = "Filter";
	public final static String PIPE_TAG = "Pipe";
	public final static String CONFIG_TAG = "Config";
	
	public final static String ID_ATTR= "id";
	public final static String TEMPLATE_ATTR = "template";
	public final static String TEMPLATE_TYPE_ATTR = "templatetype";
	public final static String CLASS_ATTR = "class";
	public final static String REFERENCES_ATTR = "references";
	public final static String REFERENCETYPE_ATTR = "referencetype";
	public final static String PREFIX_ATTR = "prefix";
	public final static String RESULT_ATTR = "result";


	public final static String USETEMPLATE_TAG = "UseTemplate";
	
	public final static String PARAMETER_TAG = "Parameter";
	public final static String TAG_ATTR = "tag";
	public final static String ATTRIBUTE_ATTR = "attribute";
	public final static String TYPE_ATTR = "type";
	
	public final static String CONFIGURATION_TAG = "Configuration";
	
	/**
	 * Private, so the class exists only as a holder for its static constants and is never
	 * instantiated.
	 */
	private FilterBuilderXMLTags() {
	}
}

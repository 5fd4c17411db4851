/*
 * Holds a DOM element together with a template name and its TemplateType; the constructor sets all
 * three and getters only read them back.
 */
package com.valviTec.filterbuilder;

import org.w3c.dom.Element;

public final class FilterTemplate {
	private Element templateNode = null;
	private String templateName = null;
	/**
	 * The GENERIC default is always replaced by the constructor argument, even when that argument
	 * is null.
	 */
	private TemplateType templateType = TemplateType.GENERIC;
	
	public FilterTemplate(Element templateNode, String templateName, TemplateType templateType) {
		this.templateNode = templateNode;
		this.templateName = templateName;
		this.templateType = templateType;
	}

	public Element getTemplateNode() {
		return templateNode;
	}

	public String getTemplateName() {
		return templateName;
	}

	public TemplateType getTemplateType() {
		return templateType;
	}
}

/*
 * Merges configuration elements. mergeElements combines two elements child by child by tag name.
 * mergeTemplateConfigs pairs two arrays of configurations by their template attribute and merges
 * each pair through mergeElements.
 */
package com.valviTec.filterbuilder;

import com.valviTec.commons.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Util {
	
	private Util() {
		
	}
	
	/**
	 * Fills a shallow clone of the master first with one result per update child, then with the
	 * master children no update child matched. For a shared tag, equal single text values keep the
	 * master copy; other content merges recursively with the update's attributes laid over it.
	 * Only the first master child with that tag is paired. Example: master a=1, b=x with update
	 * a=2 gives a=2 then b=x.
	 */
	public static Element mergeElements(Element masterConfig, Element updateConfig) {
		if (null==masterConfig) {
			return updateConfig;
		}
		else if (null==updateConfig) {
			return masterConfig;
		}
		
		ArrayList<Element> masterChildren = new ArrayList<Element>(Arrays.asList(XMLUtil.getChildElements(masterConfig)));
	
		ArrayList<Element> newMasterChildren  = new ArrayList<Element>();
		for (Element uc : XMLUtil.getChildElements(updateConfig)) {
			boolean found = false;
			for (int m=0; m < masterChildren.size(); m++) {
				Element mc = masterChildren.get(m);
				if (mc.getTagName().equals(uc.getTagName())) {
					// Both elements hold exactly one child node, and both are text values. Equal
					// values keep the master copy. Different values leave found false, so the
					// update's copy is taken instead.
					if (mc.getFirstChild() != null && mc.getFirstChild().getNextSibling() == null && uc.getFirstChild() != null && uc.getFirstChild().getNextSibling() == null
							&& mc.getFirstChild().getNodeType() == Node.TEXT_NODE && uc.getFirstChild().getNodeType() == Node.TEXT_NODE) {
						if (mc.getFirstChild().getNodeValue().equals(uc.getFirstChild().getNodeValue())) {
							//Keep existing master
							newMasterChildren.add((Element)mc.cloneNode(true));
							found = true;
						}
					}
					else {
						Element newElement = mergeElements(mc, uc);
						mergeAttributes(newElement, uc);
						found = true;
						newMasterChildren.add(newElement);
					}
					// The paired master child is removed so it is neither paired again nor
					// appended at the end.
					masterChildren.remove(m);
					break;
				}
			}
			if (!found) {
				newMasterChildren.add((Element)uc.cloneNode(true));
			}	
		}
		
		Element newMasterConfig = (Element)masterConfig.cloneNode(false);
		for (Element m : newMasterChildren) {
			XMLUtil.addChild(newMasterConfig, m);
		}
		for (Element m : masterChildren) {
			XMLUtil.addChild(newMasterConfig, m);
		}
			
		return newMasterConfig;
	}
	
	private static void mergeAttributes(Element master, Element update) {
		for (Attr attr : XMLUtil.getAttributes(update)) {
			master.setAttribute(attr.getName(), attr.getTextContent());
		}
	}
	
	/**
	 * A null master returns the updates array itself. Each update merges into the master entry
	 * with the same template attribute, or is cloned onto the end. Example: master [A] with
	 * updates [B, A'] gives [merge(A, A'), B].
	 */
	public static Element[] mergeTemplateConfigs(Element[] master, Element[] updates) {
		if (null == master) {
			return updates;
		}

		ArrayList<Element> masterA = new ArrayList<Element>(Arrays.asList(master));
		
	  for (int u=0; u < updates.length; u++) {
	   boolean found = false;
	   Element updateConfig = updates[u];
	   for (int m = 0; m < masterA.size(); m++) {
		   Element masterConfig = masterA.get(m);
		   if (updateConfig.getAttribute("template").equals(masterConfig.getAttribute("template"))) {
			   Element newConfig = mergeElements(masterConfig, updateConfig);
			   masterA.set(m, newConfig);
			   found=true;
			   break;
		   }
	   }
	   if (!found) {
		   Element newConfig = (Element)updateConfig.cloneNode(true);
		   masterA.add(newConfig);
	   }
	  }
	  return masterA.toArray(new Element[masterA.size()]);	
	}
}

/*
 * Single configure hook that takes an id and an XML configuration node.
 */
package com.valviTec.filterbuilder.filter;

import org.w3c.dom.Node;

public interface Configurable
{
    void configure(String id, Node configNode);
}

/*
 * Lifecycle hooks: configure with an id and XML node, then prepare for start and for destroy.
 */
package com.valviTec.filterbuilder.filter;

import org.w3c.dom.Node;

public interface LifeCycleInterface
{
    void configure(String id, Node configNode);
    void prepareStart();
    void prepareDestroy();
}

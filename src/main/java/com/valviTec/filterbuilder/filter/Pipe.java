package com.valviTec.filterbuilder.filter;

import org.w3c.dom.Node;

/**
 * A Pipe will use the setLinkables function to set its end points.
 * Thereafter calling in(...) will deliver a FilterEvent to its 
 * Linkable argument on the opposite side, ether the previous or the
 * next. 
 * Some Pipes will find the Linkable on the other side of the Pipe, 
 * others expect it to be sent to them. 
 * Some Pipes will only supply one or two Filters, other allows many.
 * 
 */
public abstract class Pipe implements Configurable
{
    /**
     * Set the two ends of the Pipe.
     * At least one must be supplied. 
     * So will New Pipe(Null, Null) fail but new Pipe(someLinkable, null)
     * succeed.
     * How many sources the Pipe may handle is up to the implementation.
     * @param previous The previous Filter/Linkable
     * @param next The next Filter/Linkable
     * @return true if both Linkables was accepted, false otherwise
     * @throws PipeException 
     */
    abstract public boolean setLinkables(Linkable previous, Linkable next) throws PipeException;
    
    /**
     * This function is called when a Linkable wants to send the
     * FilterEvent to the other side of the Pipe.
     * @param sender
     * @param event
     * @throws PipeException
     */
    abstract public void in(Linkable sender, FilterEvent event)  throws PipeException;
    /**
     * This is called when a Linkable want to send the FilterEvent
     * to itself without forwarding it to the other side of the Pipe.
     * @param sender
     * @throws PipeException
     */
    abstract public void out(Linkable sender, FilterEvent event)  throws PipeException;
    /**
     * Close the Pipe.
     * After calling this method the Pipe will discard all data given to it
     * and will not call any Linkables.
     * The Pipe still holds it references to the Linkables. 
     */
    abstract public void close() throws PipeException;
    /**
     * Return the previous filter.
     * In/Out relations will be described from the Filters point of view.
     * This means in-function calls will go to this Linkable, and out-function
     * calls will be called from this Linkable.
     * @return Previous Linkable.
     * @throws PipeException
     */
    abstract public Linkable getPreviousLinkable() throws PipeException;
    /**
     * Return the next Linkable.
     * In/Out relations will be described from the Linkables point of view.
     * This means in-function calls will go to this Linkable, and out-function
     * calls will be called from this Linkable.
     * @return Next Linkable.
     */
    abstract public Linkable getNextLinkable() throws PipeException;
    
    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Configurable#configure(java.lang.String, org.w3c.dom.Node)
     */
    @Override
    public void configure(String id, Node configNode)
    {
    }
}

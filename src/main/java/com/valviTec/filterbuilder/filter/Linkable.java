package com.valviTec.filterbuilder.filter;

/**
 * One end point of a Pipe. Pipes deliver events through fromNext and fromPrevious. In Filter, the
 * id given to addPrevious or addNext is what the id-based dispatch methods match on.
 */
public interface Linkable
{
    /**
     * Return the id of the filter
     * @return the id of the filter
     */
    String getId();
    /**
     * Called when a FilterEvent arrives through a Pipe from the next
     * side.
     * @param event
     */
    void fromNext(FilterEvent event);
    /**
     * Called when a FilterEvent arrives through a Pipe from the previous
     * side.
     * @param event
     */
    void fromPrevious(FilterEvent event);
    /**
     * Called when a previous Pipe is added to the Filter.
     * @param previousId
     * @param pipe
     */
    void addPrevious(String previousId, Pipe pipe);
    /**
     * Called when a next Pipe is added to the Filter.
     * @param nextId
     * @param pipe
     */
    void addNext(String nextId, Pipe pipe);
    /**
     * Called when a previous Pipe is removed from the Filter.
     * @param pipe
     */
    void removePrevious(Pipe pipe);
    /**
     * Called when a next Pipe is removed from the Filter.
     * @param pipe
     */
    void removeNext(Pipe pipe);
}

package com.valviTec.filterbuilder.filter;

public class CloneMultiplexer
    extends Multiplexer
{

    /**
     * Create an instance with id "";
     */
    public CloneMultiplexer()
    {
        super("");
    }

    /**
     * Create an instance with the given id
     * @param id
     */
    public CloneMultiplexer(String id)
    {
        super(id);
    }

    /**
     * The Multiplexer then dispatches next without sharing, so each of several next pipes gets its
     * own copy.
     */
    @Override
    public boolean cloneNext()
    {
        return true;
    }
}

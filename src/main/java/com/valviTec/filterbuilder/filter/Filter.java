package com.valviTec.filterbuilder.filter;

import java.util.ArrayList;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Pipeline node holding the pipes on its previous and next sides, each tagged with an id. It sends
 * events through them, cloning documents so that receivers do not share them unless asked to.
 */
public abstract class Filter
    implements Linkable, Configurable, LifeCycleInterface
{

    /**
     * Pairs a pipe with the id that the id-based dispatch methods match on.
     */
    class PipeElement
    {
        private String id = null;
        private Pipe pipe = null;

        public PipeElement(String id, Pipe pipe)
        {
            this.id = id;
            this.pipe = pipe;
        }

        public String getId()
        {
            return this.id;
        }

        public Pipe getPipe()
        {
            return this.pipe;
        }
    }

    /**
     * Each list is locked on itself while pipes are added or removed.
     */
    protected ArrayList<PipeElement> previousPipes = null;
    protected ArrayList<PipeElement> nextPipes = null;
    protected String filterId = "";

    /**
     * Create an instance.
     */
    protected Filter()
    {
        this("");
    }

    /**
     * Create an instance with id
     * @param id
     */
    protected Filter(String id)
    {
        this.filterId = id;
        previousPipes = new ArrayList<PipeElement>();
        nextPipes = new ArrayList<PipeElement>();
    }

    /**
     * Returns the id of the filter. 
     */
    @Override
    public final String getId()
    {
        return filterId;
    }

    /**
     * Be notified that a new pipe has been added. 
     */
    protected void pipeAdded()
    {
    }

    /**
     * Be notified that a pipe has been removed. 
     */
    protected void pipeRemoved()
    {
    }

    /** 
     * Be notified that a subscriber have been added.
     * @param subscriberId the id of the subscriber.
     */
    public void subscriberAdded(String subscriberId)
    {
    }

    /**
     * Be notified that a subscriber has been removed.
     * @param subscriberId the id of the subscriber.
     */
    public void subscriberRemoved(String subscriberId)
    {
    }

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Linkable#addPrevious(java.lang.String, com.valviTec.filterbuilder.filter.Pipe)
     */
    @Override
    final public void addPrevious(String previousId, Pipe pipe)
    {
        // Rejecting null here means the dispatch loops never call in() on a null pipe.
        if (pipe == null)
        {
            throw new NullPointerException("com.valviTec.filterbuilder.filter.Filter::addPrevious");
        }
        PipeElement e = new PipeElement(previousId, pipe);
        synchronized (previousPipes)
        {
            previousPipes.add(e);
        }
        // The hook runs after the lock is released, and by then the new pipe is already in the
        // list.
        pipeAdded();
    }

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Linkable#addNext(java.lang.String, com.valviTec.filterbuilder.filter.Pipe)
     */
    @Override
    final public void addNext(String nextId, Pipe pipe)
    {
        if (pipe == null)
        {
            throw new NullPointerException("com.valviTec.filterbuilder.filter.Filter::addNext(...)");
        }
        PipeElement e = new PipeElement(nextId, pipe);
        synchronized (nextPipes)
        {
            nextPipes.add(e);
        }
        pipeAdded();
    }

    /**
     * Returns a new list each call, so changing it does not change this filter's pipes.
     */
    final public ArrayList<Pipe> getNextPipes()
    {
        ArrayList<Pipe> nextPipeList  = new ArrayList<Pipe>();
        for(int idx = 0; idx < nextPipes.size(); idx++)
        {
            nextPipeList.add(nextPipes.get(idx).getPipe());
        }
        return nextPipeList;
    }

    final public ArrayList<Pipe> getPreviousPipes()
    {
        ArrayList<Pipe> previousPipeList  = new ArrayList<Pipe>();
        for(int idx = 0; idx < previousPipes.size(); idx++)
        {
            previousPipeList.add(previousPipes.get(idx).getPipe());
        }
        return previousPipeList;
    }
    
    
    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Linkable#removePrevious(com.valviTec.filterbuilder.filter.Pipe)
     */
    @Override
    final public void removePrevious(Pipe pipe)
    {
        // Matches by identity and removes only the first entry holding this pipe. A pipe added
        // twice stays in the list once.
        for (PipeElement p : previousPipes)
        {
            if (p.getPipe() == pipe)
            {
                synchronized (previousPipes)
                {
                    previousPipes.remove(p);
                }
                pipeRemoved();
                // Leaving the loop right after the remove is required. Continuing the for-each
                // after changing the list would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Linkable#removeNext(com.valviTec.filterbuilder.filter.Pipe)
     */
    @Override
    final public void removeNext(Pipe pipe)
    {
        for (PipeElement p : nextPipes)
        {
            if (p.getPipe() == pipe)
            {
                synchronized (nextPipes)
                {
                    nextPipes.remove(p);
                }
                pipeRemoved();
                break;
            }
        }
    }

    /**
    * Dispatches an event to all previous pipes.
    * Clones the document when there is more than one previous pipe.
    * @param event The event to dispatch.
    * @throws PipeException
    * @see #dispatchPrevious(FilterEvent, boolean)
    * @see FilterEvent
    */
    final protected void dispatchPrevious(FilterEvent event)
        throws PipeException
    {
        dispatchPrevious(event, false);
    }

    /**
     * Dispatches an event to all previous pipes.
     * Clones the document unless isShared is true or there is only one previous pipe.
     *
     * @param event
     * @param isShared
     * @throws PipeException
     * @see FilterEvent
     */
    final protected void dispatchPrevious(FilterEvent event, boolean isShared)
        throws PipeException
    {
        // With one pipe the original event is passed on. With three pipes and isShared false, each
        // pipe gets its own deep copy, and the original is never sent.
        boolean doClone = (isShared == false) && (previousPipes.size() > 1);
        FilterEvent e = event;
        for (PipeElement pipe : previousPipes)
        {
            if (doClone)
            {
                // Deep copy, so filters behind different pipes can change their documents
                // independently.
                e = new FilterEvent((Document)event.getEventData().cloneNode(true));
            }
            pipe.getPipe().in(this,
                              e);
        }
    }
    /**
     * Dispatches an event to a previous pipe with id.
     * @param id The id of the previous pipe.
     * @param event The FilterEvent to dispatch.
     * @return true if the previous filter was found and dispatched to.
     * @throws PipeException
     * @see #dispatchPrevious(String, FilterEvent, boolean)
     * 
     */
    final protected boolean dispatchPrevious(String id, FilterEvent event) throws PipeException
    {
        return dispatchPrevious(id, event, false);
    }

    /**
     * Dispatches an event to a previous pipe with id.
     * Document will always be cloned unless isShared is set to true.
     * @param id The id of the previous pipe.
     * @param event The FilterEvent to dispatch.
     * @param isShared If true will not clone the event
     * @return true if the previous filter was found and dispatched to.
     * @throws PipeException
     * @see FilterEvent
     */
    final protected boolean dispatchPrevious(String id, FilterEvent event, boolean isShared) throws PipeException
    {
        boolean receiverLocated = false;
        FilterEvent e = event;
        for (PipeElement pipe : previousPipes)
        {
            if (Objects.equals(pipe.getId(), id))
            {
                receiverLocated = true;
                // Unlike the broadcast form, this clones even when only one pipe could match,
                // unless isShared is true.
                if (isShared == false)
                {
                    e = new FilterEvent((Document)event.getEventData().cloneNode(true));
                }
                pipe.getPipe().in(this,
                                  e);
                // Only the first pipe with a matching id receives the event.
                break;
            }
        }

        return receiverLocated;
    }

    /**
     * Dispatches an event to the next pipes.
     * May clone the document.
     * @param event The FilterEvent to dispatch.
     * @throws PipeException
     * @see #dispatchNext(FilterEvent, boolean)
     * @see FilterEvent
     */
    final protected void dispatchNext(FilterEvent event) throws PipeException
    {
        dispatchNext(event, false);
    }

    /**
     * Dispatches an event to the next pipes.
     * May clone the document if isShared is false and if more than one next pipe exists.
     * @param event The FilterEvent to dispatch.
     * @param isShared var to control if the document should be cloned
     * @throws PipeException
     */
    final protected void dispatchNext(FilterEvent event, boolean isShared) throws PipeException
    {
        // Same cloning rule as dispatchPrevious. For example, two next pipes with isShared false
        // each receive a fresh deep copy.
        boolean doClone = (isShared == false) && (nextPipes.size() > 1);
        FilterEvent e = event;
        for (PipeElement pipe : nextPipes)
        {
            if (doClone)
            {
                e = new FilterEvent((Document)event.getEventData().cloneNode(true));
            }
            pipe.getPipe().in(this,
                              e);
        }
    }

    /**
     * Dispatches an event to a certain next pipe.
     * Will clone the document.
     * 
     * @param id  The id of the next filter.
     * @param event The FilterEvent to dispatch.
     * @return true if the next pipe with id was found
     * @throws PipeException
     * @see #dispatchNext(String, FilterEvent, boolean)
     */
    final protected boolean dispatchNext(String id, FilterEvent event) throws PipeException
    {
        return dispatchNext(id, event, false);
    }

    /**
     * Dispatches an event to a certain next pipes.
     * May clone the document if isShared is false. 
     * @param id
     * @param event The FilterEvent to dispatch.
     * @param isShared If true no clone is made.
     * @return true if the next pipe with id was found
     * @throws PipeException.
     * @see FilterEvent
     */
    final protected boolean dispatchNext(String id, FilterEvent event, boolean isShared) throws PipeException
    {
        boolean receiverLocated = false;
        FilterEvent e = event;
        for (PipeElement pipe : nextPipes)
        {
            if (Objects.equals(pipe.getId(), id))
            {
                receiverLocated = true;
                if (isShared == false)
                {
                    // Clones even for a single matching pipe unless isShared is true.
                    e = new FilterEvent((Document)event.getEventData().cloneNode(true));
                }
                pipe.getPipe().in(this,
                                  e);
                break;
            }
        }

        return receiverLocated;
    }

    /**
     * Dispatches an event to a next or a previous filter.
     * Will clone the document. 
     * @param id
     * @param event The FilterEvent to dispatch.

     * @return true if a next or previous pipe with id was found
     * @throws PipeException
     * @see #dispatch(String, FilterEvent, boolean)
     */
    final protected boolean dispatch(String id, FilterEvent event) throws PipeException
    {
        return dispatch(id, event, false);
    }

    /**
     * Dispatch an event to ether a next or a previous filter.
     * May clone if isShared is set to false
     * @param id
     * @param event
     * @param isShared
     * @return true if a next or previous pipe with id was found
     * @throws PipeException
     * @see FilterEvent
     */
    final protected boolean dispatch(String id, FilterEvent event, boolean isShared) throws PipeException
    {
        // The next side is tried first. The previous side is tried only when no next pipe matched,
        // so an id present on both sides reaches only the next one.
        boolean wasDispatched = dispatchNext(id, event, isShared);
        if (wasDispatched == false)
        {
            wasDispatched = dispatchPrevious(id, event, isShared);
        }
        return wasDispatched;
    }

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Linkable#fromPrevious(com.valviTec.filterbuilder.filter.FilterEvent)
     */
    @Override
    public abstract void fromPrevious(FilterEvent event);

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Linkable#fromNext(com.valviTec.filterbuilder.filter.FilterEvent)
     */
    @Override
    public abstract void fromNext(FilterEvent event);

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.Configurable#configure(java.lang.String, org.w3c.dom.Node)
     */
    @Override
    public void configure(String id, Node configNode)
    {
        // The default ignores configNode and keeps only the id.
        this.filterId = id;
    }

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.LifeCycleInterface#prepareStart()
     */
    @Override
    public void prepareStart()
    {
    }

    /* (non-Javadoc)
     * @see com.valviTec.filterbuilder.filter.LifeCycleInterface#prepareDestroy()
     */
    @Override
    public void prepareDestroy()
    {
    }
}

package com.valviTec.filterbuilder.filter;

/**
 * A SimplePipe represents a simple connection between two Linkables.
 * 
 * A SimplePipe may be closed (removed from its previous and next Linkables).
 */
public class SimplePipe extends Pipe {
	
	protected Linkable nextLinkable = null;
	protected Linkable previousLinkable = null;
		
	public SimplePipe() {
		
	}
	
	/**
	 * Creates a new instance connecting 'previous' to 'next' 
	 * @param previous the previous Linkable
	 * @param next the next Linkable 
	 */
	
	public SimplePipe(Linkable previous, Linkable next) {
		
		// Both ends are required before anything is registered.
		if(previous == null || next == null) throw new NullPointerException();
		
		previousLinkable = previous;
		nextLinkable = next;
		
		// Each end registers this pipe under the other end's id: previous knows it by next's id,
		// and next knows it by previous's id.
		previousLinkable.addNext(next.getId(),this);
		nextLinkable.addPrevious(previous.getId(),this);
		
	}
	
	/**
	 * Accepts a FilterEvent from the specified source Linkable and passes it on to out(). 
	 */
	
	public void in(Linkable source, FilterEvent event) throws PipeException {
		out(source,event);
	}
	
	/**
	 * Accepts a FilterEvent from the specified source Linkable and calls the appropriate
	 * Linkables fromPrevious or fromNext method. 
	 */
	
	public void out(Linkable source, FilterEvent event) throws PipeException {
		
		// After close() both ends are null, so any later event throws NullPointerException here.
		if(previousLinkable == null || nextLinkable == null) throw new NullPointerException();
		
		// The direction comes from which end sent the event. A source matching neither end causes
		// a PipeException.
		if(source.equals(nextLinkable)) {
			previousLinkable.fromNext(event);
		} else if(source.equals(previousLinkable)) {
			nextLinkable.fromPrevious(event);
		} else {
			throw new PipeException("Unknown source");
		}
		
	}
	
	/**
	 * Removes itself from its previous and next Linkables.
	 */
	
	public void close(){
		
		// Tolerates ends that are already null. Afterwards both ends are cleared.
		if(null != previousLinkable)
			previousLinkable.removeNext(this);
		if(null != nextLinkable)
			nextLinkable.removePrevious(this);
		
		previousLinkable = null;
		nextLinkable = null;
		
	}
	
	/**
	 * Sets the previous and next Linkables if they aren't already set and
	 * registers itself with them.
	 * @param previous the previous Linkable.
	 * @param next the next Linkable.
	 * @return true if successful, false if a previous or next Linkable is already set.
	 * @throws NullPointerException if previous or next is null.
	 */
	
	public boolean setLinkables(Linkable previous, Linkable next) throws PipeException {
		
		
		if(previous == null || next == null) throw new NullPointerException();
		
		// Returns true only when both ends were unset before the call.
		if(previousLinkable == null) {
			this.previousLinkable = previous;
			previousLinkable.addNext(next.getId(),this);
			if(nextLinkable == null) {
				this.nextLinkable = next;
				nextLinkable.addPrevious(previous.getId(),this);
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Returns the nextLinkable for this Pipe.
	 * @return the nextLinkable
	 */
	
	public Linkable getNextLinkable() throws PipeException {
		return nextLinkable;
	}
	
	/**
	 * Returns the previousLinkable for this Pipe.
	 * @return the previousLinkable
	 */
	
	public Linkable getPreviousLinkable() throws PipeException {
		return previousLinkable;
	}
}

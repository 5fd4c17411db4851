package com.valviTec.filterbuilder.filter.requestresponse;

/*
  Generic Interface for getting callbacks when a particular request has timed out  
 */

public interface RequestHandler {

	/**
	 * Returning Objects of this interface can get called back when a request times out 
	 * 
	 * @param request - The requestElement that caused this callback to happen 
	 */
	public void requestTimedOut(RequestElement request);
}

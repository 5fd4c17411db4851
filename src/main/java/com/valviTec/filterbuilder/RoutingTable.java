/*
 * Process-wide table that maps a start/end name pair to an ordered list of strings forming a
 * route. Each pair can be added once and is read back by the same pair. The table can be dumped to
 * a logger or a string, or emptied with clear.
 */
package com.valviTec.filterbuilder;

import com.valviTec.commons.logging.BNLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public final class RoutingTable {
	private static RoutingTable routingTable = new RoutingTable();
	
	/**
	 * Compares both ends by value, so a fresh key built in getRoute finds the entry stored by
	 * addRoute. Order matters: (a, b) and (b, a) are different keys, even though their summed
	 * hashes are equal.
	 */
	private class RouteKey {
		private String start;
		private String end;
		
		RouteKey (String s, String e) {
			start=s;
			end=e;
		}
		
		public boolean equals(Object obj) {
	        if (obj == this) {
	           return true;
	        }
	   
	       if (!(obj instanceof RouteKey)) {
	            return false;
	        }
	  
	       RouteKey other = (RouteKey)obj;
	   
	       return start.equals(other.start) && end.equals(other.end);
	    }
		
		public int hashCode() {
		     return start.hashCode() + end.hashCode();
		}
		
		public String toString() {
			return start + " >> " + end;
		}
	}
	
	private HashMap <RouteKey, Vector<String>> routes = new HashMap <RouteKey, Vector<String>>();
	
	private RoutingTable() {
		
	}
	
	public static RoutingTable getInstance() {
		return routingTable;
	}
	
	/**
	 * Returns false for a null end or a pair already present, and keeps the first route. The given
	 * vector itself is stored.
	 */
	public boolean addRoute(String start, String end, Vector<String> route) {
		if (null == start || null == end) {
			return false;
		}
		
		RouteKey routeId = new RouteKey(start, end);
		if (routes.containsKey(routeId)) {
			return false;
		}
		
		routes.put(routeId, route);
		return true;
	}
	
	/**
	 * Returns null for a null argument or an unknown pair.
	 */
	public Vector<String> getRoute(String start, String end) {
		if (null == start || null == end) {
			return null;
		}
		
		RouteKey routeId = new RouteKey(start, end);
		return routes.get(routeId);
	}
	
	/**
	 * Writes one debug line per route, in HashMap order, and only when debug logging is on.
	 */
	public void logRoutingTable(BNLogger logger) {
		if (null == logger) {
			return;
		}
			
		if (logger.isDebugEnabled()) {
			Set<RouteKey> routeKeys = routes.keySet();
			Iterator<RouteKey> itr = routeKeys.iterator();
		
			while (itr.hasNext()) {
				RouteKey key = itr.next();
				logger.debug("Routing info for route " + key + ": " + routes.get(key));
			}
		}
	}
	
	public String getRoutingTable() {
		StringBuilder rTable = new StringBuilder();
		Set<RouteKey> routeKeys = routes.keySet();
		Iterator<RouteKey> itr = routeKeys.iterator();
		
		while (itr.hasNext()) {
			RouteKey key = itr.next();
			rTable.append("Routing info for route " + key + ": " + routes.get(key) + "\n");
		}
		
		return rTable.toString();
	}
	
	public void clear() {
		routes.clear();
	}
}

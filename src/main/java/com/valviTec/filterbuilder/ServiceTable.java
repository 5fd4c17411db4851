/*
 * Process-wide map from service name to provider id, matched regardless of case because names are
 * lower-cased on both add and lookup.
 */
package com.valviTec.filterbuilder;

import java.util.HashMap;

public final class ServiceTable {
	private static ServiceTable serviceTable = new ServiceTable();
	private HashMap <String, String> services = new HashMap <String, String>();

	private ServiceTable() {
		
	}
	
	public static ServiceTable getInstance() {
		return serviceTable;
	}
	
	/**
	 * Refuses nulls and a name already present in any casing, so adding "Temp" after "temp"
	 * returns false and keeps the first provider.
	 */
	public boolean addService(String serviceName, String providerId) {
		if (null == serviceName || null == providerId) {
			return false;
		}
		
		String service=serviceName.toLowerCase();
			
		if (services.containsKey(service)) {
			return false;
		}
		
		services.put(service, providerId);
		return true;
	}
		
	public String getService(String serviceName) {
		if (null == serviceName) {
			return null;
		}
		
		String service=serviceName.toLowerCase();
		return services.get(service);
	}
}

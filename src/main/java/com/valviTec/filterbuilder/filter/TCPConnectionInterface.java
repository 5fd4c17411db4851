/*
 * Declares TCP connection operations: stop reading, health checks, closing, retry interval,
 * establishing.
 */
package com.valviTec.filterbuilder.filter;

public interface TCPConnectionInterface {
	public void stopReading();
	public boolean isConnectionOk();
	public void closeConnection();
	public long getConnectionRetryInterval();
	public void establishConnection();
	public boolean isAlive();
}

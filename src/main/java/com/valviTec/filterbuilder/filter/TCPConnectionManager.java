/*
 * Drives a filter's TCP connection from one pending command that the public methods set and a
 * polling loop consumes. Each pass of run calls handleConnectionCommand, which reads the command
 * under the lock. It then calls stop, close and establish on the filter without holding the lock,
 * and moves on through commandHandled. In monitor mode a dropped connection is closed and, if
 * automatic opening is on, reopened. connectionCount delays every attempt but the first by the
 * filter's retry interval.
 */
package com.valviTec.filterbuilder.filter;

import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.ThreadUtil;

/**
 * Runnable that polls every 100 ms while the filter is alive and drives its connection from the
 * pending command. The public open, close and reset methods only set that command; one given while
 * another is being handled is handled next.
 */
public class TCPConnectionManager
  implements Runnable
{
  public static final String CONNECTION_OPEN_ACTION = "OpenConnection";
  public static final String CONNECTION_CLOSE_ACTION = "CloseConnection";
  public static final String CONNECTION_RESET_ACTION = "ResetConnection";
  private static BNLogger logger = BNLoggerFactory.getLogger(TCPConnectionManager.class);
  
  private enum ConnectionCommand
  {
    MONITORCONNECTION, 
    OPENCONNECTION, 
    CLOSECONNECTION, 
    RESETCONNECTION, 
    WAITFORCOMMAND;
  }
  /**
   * Starting in monitor mode makes the first pass check the connection, and open it if automatic
   * opening is on.
   */
  private ConnectionCommand connectionCommand = ConnectionCommand.MONITORCONNECTION;
  /**
   * Differs from the initial command so the first pass logs the command when debug is enabled.
   */
  private ConnectionCommand previousConnectionCommand = ConnectionCommand.WAITFORCOMMAND;
  /**
   * Counts establish attempts; while it is zero the first attempt runs without the retry-interval
   * sleep.
   */
  private long connectionCount = 0L;
  private boolean automaticOpenConnection = true;
  private long lastResetConnectionMillies = 0L;
  
  public TCPConnectionManager(TCPConnectionInterface aFilter, boolean anAutomaticOpen)
  {
    this.automaticOpenConnection = anAutomaticOpen;
    this.filter = aFilter;
  }
  
  /**
   * Assigned in the constructor; if null, run returns at once.
   */
  private TCPConnectionInterface filter = null;
  
  public synchronized void openConnection()
  {
    this.connectionCommand = ConnectionCommand.OPENCONNECTION;
  }
  
  public synchronized void closeConnection()
  {
    this.connectionCommand = ConnectionCommand.CLOSECONNECTION;
  }
  
  public synchronized void resetConnection()
  {
    // Example: with a retry interval of 5000 and the last reset at 1000, a request at 5500 is
    // refused and one at 6001 is accepted. A zero timestamp lets the first reset through.
    if ((this.filter.isConnectionOk()) && 
      (this.lastResetConnectionMillies + this.filter.getConnectionRetryInterval() < 
      System.currentTimeMillis())) {
      this.connectionCommand = ConnectionCommand.RESETCONNECTION;
    } else if (logger.isDebugEnabled()) {
      logger.debug("Do not reset connection before connection retry interval has parsed");
    }
  }
  
  public synchronized ConnectionCommand getConnectionCommand()
  {
    return this.connectionCommand;
  }
  
  /**
   * Moves on from a handled command, unless a new one was given meanwhile.
   */
  private synchronized void commandHandled(ConnectionCommand handledCommand, ConnectionCommand nextCommand)
  {
    if (this.connectionCommand == handledCommand) {
      this.connectionCommand = nextCommand;
    }
  }
  
  public void handleConnectionCommand()
  {
    // Later steps use this snapshot, so a command set while the filter calls run keeps its place
    // for commandHandled to respect.
    ConnectionCommand currentConnectionCommand = getConnectionCommand();
    if (currentConnectionCommand.equals(ConnectionCommand.MONITORCONNECTION))
    {
      if (!this.filter.isConnectionOk())
      {
        this.filter.stopReading();
        this.filter.closeConnection();
        if (this.automaticOpenConnection)
        {
          // The sleep blocks this thread, so new commands wait until it ends.
          if (this.connectionCount > 0L) {
            ThreadUtil.sleep(this.filter.getConnectionRetryInterval());
          }
          this.connectionCount += 1L;
          this.filter.establishConnection();
        }
      }
    }
    else if (currentConnectionCommand.equals(ConnectionCommand.OPENCONNECTION))
    {
      // An already open connection only returns to monitoring and does not raise the count.
      if (!this.filter.isConnectionOk())
      {
        this.filter.establishConnection();
        this.connectionCount += 1L;
      }
      commandHandled(currentConnectionCommand, ConnectionCommand.MONITORCONNECTION);
    }
    else if (currentConnectionCommand.equals(ConnectionCommand.CLOSECONNECTION))
    {
      this.filter.stopReading();
      this.filter.closeConnection();
      if (this.automaticOpenConnection)
      {
        if (logger.isDebugEnabled()) {
          logger.debug("ConnectionManager Auto reestablish connection, sleep before retrying ");
        }
        if (this.connectionCount > 0L) {
          ThreadUtil.sleep(this.filter.getConnectionRetryInterval());
        }
        this.connectionCount += 1L;
        this.filter.establishConnection();
        commandHandled(currentConnectionCommand, ConnectionCommand.MONITORCONNECTION);
      }
      else
      {
        // No branch handles WAITFORCOMMAND, so nothing happens until another command is set.
        commandHandled(currentConnectionCommand, ConnectionCommand.WAITFORCOMMAND);
      }
    }
    else if (currentConnectionCommand.equals(ConnectionCommand.RESETCONNECTION))
    {
      if (logger.isDebugEnabled()) {
        logger.debug("Reset Connection");
      }
      this.filter.stopReading();
      this.filter.closeConnection();
      
      if (this.connectionCount > 0L) {
        ThreadUtil.sleep(this.filter.getConnectionRetryInterval());
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Reset Connection Connection closed");
      }
      this.connectionCount += 1L;
      this.filter.establishConnection();
      commandHandled(currentConnectionCommand, ConnectionCommand.MONITORCONNECTION);
      // Stamped after the reopen, so the next reset must wait the retry interval from the end of
      // this one.
      this.lastResetConnectionMillies = System.currentTimeMillis();
      if (logger.isDebugEnabled()) {
        logger.debug("Reset Connection Connection opened");
      }
    }
  }
  
  public void run()
  {
    if (this.filter != null) {
      while (this.filter.isAlive())
      {
        // Logs only on change; previous is updated only while debug is enabled.
        if ((logger.isDebugEnabled()) && (!this.previousConnectionCommand.equals(this.connectionCommand)))
        {
          logger.debug(String.format(
            "Current connection:%1$s", this.connectionCommand));
          
          this.previousConnectionCommand = this.connectionCommand;
        }
        handleConnectionCommand();
        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException ignored) {}
      }
    }
  }
}

package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;

/**
 *  Receives messages from the connection manager.
 *
 */
public interface MessageHandler{

  /**
   * Pass a Message object to the handler for processing.
   *
   * @param message
   */
  public void processMessage(Message message);

}

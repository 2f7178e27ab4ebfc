/*
 * Checked exception that carries only a message.
 */
package com.drabenix.remoteconnector.manager;

public final class NoHandlerException extends Exception {
  public NoHandlerException(String message){
    super(message);
  }

}

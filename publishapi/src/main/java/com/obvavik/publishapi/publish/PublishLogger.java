package com.obvavik.publishapi.publish;

/** Used to log information coming from the publish jobs */
public interface PublishLogger {

  /**
   * Logs a message
   * 
   * @param message  The message to log
   * @param msgType  The type of message
   */
  public void log(String message, MessageType msgType);

}

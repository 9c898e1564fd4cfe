package com.obvavik.publishapi.publish;

 /**
 * An application logger for publish.
 * @see Publish
 *
 */
public interface PublishLogger {
  /**
   * @param msg The message to log.
   * @param type The type of the message.
   */
  void log(String msg, MessageType type);
}

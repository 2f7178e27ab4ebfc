package com.drabenix.connector.manager;

/**
 * This interface provides the mechanism for processing a Message.
 */
public interface MessageHandler {

    /**
     * The single processMessage method whose implementation is the core 
     * processing of the message.
     *
     * @param message The message to process.
     */
    public void processMessage(Message message);
}

package com.dormeren.smartms.voip;

/**
 * Callbacks delivered to the handler registered through Stack.setEventHandler.
 */
public interface StackEventHandlerInterface {
    void handleEvent(String event, String data);

    void started(String sessionId, String groupId);

    void stopped(String sessionId, String groupId);

    void alive(String sessionId, String groupId);
}

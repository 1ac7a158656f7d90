/*
 * Callbacks an object registers through Stack.setEventHandler to hear of stack events, starts,
 * stops and liveness.
 */
package com.dormeren.smartms.voip;

public interface StackEventHandlerInterface {
    void handleEvent(String event, String data);

    void started(String status, String sessionId);

    void stopped(String status, String reason);

    void alive(String status, String content);
}

/*
 * Forwards each event to the registered handlers with both int arguments set to 0 and the action
 * dropped, and always reports it as handled. The constructor makes the newest instance the one
 * that getInstance returns.
 */
package com.garrotor.amreader.controller;

/**
 * A dispatcher for one screen's own events (the gallery's page changes, message 20): each event
 * goes as it is to the registered handlers. The last one created is the current one.
 */
public class DefaultTaskDispatcher extends EventDispatcher {
    private static DefaultTaskDispatcher instance;

    public DefaultTaskDispatcher() {
        instance = this;
    }

    public static DefaultTaskDispatcher getInstance() {
        return instance;
    }

    @Override
    public boolean handleEvent(int eventCode, String action, Object obj) {
        dispatchMessage(eventCode, 0, 0, obj);
        return true;
    }
}

/*
 * Keeps a list of Handlers and fans each dispatched event out as a separate Message to each of
 * them; subclasses decide in handleEvent which codes to act on or relay.
 */
package com.garrotor.amreader.controller;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class EventDispatcher {

	private static final String TAG = EventDispatcher.class.getSimpleName();
	private final List<Handler> handlers = new ArrayList<Handler>();

	public void clearHandlers() {
		this.handlers.clear();
	}

	/**
	 * A fresh Message is obtained for each handler because a Message can be sent only once; a
	 * handler added twice receives two messages.
	 */
	public final void dispatchMessage(int what, int arg1, int arg2, Object obj) {
		if (!this.handlers.isEmpty()) {
			Iterator<Handler> itr = this.handlers.iterator();
			while (itr.hasNext()) {
				Message message = Message.obtain(itr.next(), what, arg1, arg2, obj);
				message.sendToTarget();
			}
		}
	}

	public final void addHandler(Handler handler) {
		this.handlers.add(handler);
	}

	public boolean sendEvent(int eventCode) {
		return handleEvent(eventCode, null, null);
	}

	public abstract boolean handleEvent(int eventCode, String action, Object obj);

	public final void removeHandler(Handler handler) {
		this.handlers.remove(handler);
	}
}

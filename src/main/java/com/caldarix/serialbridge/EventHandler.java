/*
 * Callbacks for a websocket connection opening, and closing with a reason.
 */
package com.caldarix.serialbridge;

public interface EventHandler {
	
	void webSocketOpened();
	
	void webSocketClosed( String reason );
}

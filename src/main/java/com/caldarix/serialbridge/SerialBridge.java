/*
 * Starts the bridge from the command line: main builds a websocket server bound to localhost,
 * handing it a fresh serial-port holder and a SerialBridge whose callbacks log connection opens
 * and closes through one shared Logger, then starts it.
 */
package com.caldarix.serialbridge;

import com.caldarix.serialbridge.serial.SerialPortHolder;
import com.caldarix.serialbridge.websocket.WebsocketServer;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerialBridge implements EventHandler {
	
	private final Logger logger;
	
	public SerialBridge( Logger logger ) {
		        this.logger = logger;
	}
	
	public static void main( String[] args ) {
		        Logger logger = Logger.getLogger( SerialBridge.class.getName() );
		        // The first argument, if any, must be a decimal port number, or parseInt throws
		        // NumberFormatException; with no arguments the port is 8887.
		        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8887;
		        InetSocketAddress address = new InetSocketAddress( "localhost", port );
		        new WebsocketServer( logger, address, new SerialPortHolder(), new SerialBridge( logger ) ).start();
	}
	
	@Override
	public void webSocketOpened() {
		        this.logger.info( "Websocket opened" );
	}
	
	@Override
	public void webSocketClosed( String reason ) {
		        this.logger.log( Level.INFO, "Websocket closed {0}", new Object[]{ reason } );
	}
}

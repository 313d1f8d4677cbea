/*
 * Bridges websocket clients to serial ports. Each text message is read as a command and answered
 * with a JSON Response, and opening a port is handed to the shared SerialPortHolder along with
 * this server. Connection opens and closes are passed on to the EventHandler. Every reply goes
 * through sendToWebsocket, which uses a single ObjectMapper that nests the output under the
 * response's root name.
 */
package com.caldarix.serialbridge.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.caldarix.serialbridge.EventHandler;
import com.caldarix.serialbridge.serial.SerialPortHolder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebsocketServer extends WebSocketServer {
	
	private final Logger logger;
	private final SerialPortHolder serialPortHolder;
	private final EventHandler eventHandler;
	private final ObjectMapper mapper;
	
	public WebsocketServer( Logger logger, InetSocketAddress address, SerialPortHolder serialPortHolder, EventHandler eventHandler ) {
		        super( address );
		        this.logger = logger;
		        this.serialPortHolder = serialPortHolder;
		        this.eventHandler = eventHandler;
		        this.mapper = new ObjectMapper();
		        // Root wrapping puts each reply under its @JsonRootName key, so clients see
		        // serialResponse as the outer field.
		        this.mapper.enable( SerializationFeature.WRAP_ROOT_VALUE );
	}
	
	@Override
	public void onOpen( WebSocket webSocket, ClientHandshake clientHandshake ) {
		        // Each new connection first gets a fixed success reply, and only then are the
		        // event handler and the log told about it.
		        this.sendToWebsocket( webSocket, Response.success( "Connected to socket" ) );
		        eventHandler.webSocketOpened();
		        logger.log( Level.INFO, "Connected websocket {0}", new Object[]{ webSocket.getRemoteSocketAddress().getAddress().getHostAddress() } );
	}
	
	@Override
	public void onClose( WebSocket webSocket, int code, String reason, boolean remote ) {
		        // Only the close reason is passed on; the close code and the remote flag are
		        // dropped.
		        eventHandler.webSocketClosed( reason );
	}
	
	@Override
	public void onMessage( WebSocket webSocket, String message ) {
		        // Commands must match exactly: "get-serial", or "open " followed by a port name.
		        // Anything else is only logged, and the client gets no reply.
		        if ( message.equals( "get-serial" ) ) {
			            List<String> serialPortNames = this.serialPortHolder.getSerialPortNames();
			            this.sendToWebsocket( webSocket, PortsResponse.success( serialPortNames ) );
		        } else if ( message.startsWith( "open " ) ) {
			            // Splitting on single spaces gives two parts for "open COM3". "open a b"
			            // and "open  COM3" (double space) both give three parts, and "open " gives
			            // one, so all of these are rejected.
			            String[] parts = message.split( " " );
			            try {
				                if ( parts.length != 2 ) {
					                    throw new IllegalStateException( "Unexpected open command " + message );
				                }
				                String port = parts[1];
				                // Only an IllegalStateException is turned into a failure reply. On
				                // success, the reply's message is the port name.
				                this.serialPortHolder.openSerialPort( port, this );
				                this.sendToWebsocket( webSocket, Response.success( port ) );
			            } catch ( IllegalStateException ise ) {
				                this.sendToWebsocket( webSocket, Response.failure( ise ) );
			            }
		        } else {
			            logger.log( Level.WARNING, "Did not understand message from {0} {1}", new Object[]{ webSocket.getRemoteSocketAddress().getAddress().getHostAddress(), message } );
		        }
	}
	
	private void sendToWebsocket( WebSocket conn, Response response ) {
		        try {
			            // If serialization fails, the error is logged and nothing is sent, so the
			            // client gets no reply.
			            conn.send( this.mapper.writeValueAsString( response ) );
		        } catch ( JsonProcessingException jpe ) {
			            this.logger.severe( jpe.getMessage() );
		        }
	}
	
	@Override
	public void onError( WebSocket webSocket, Exception e ) {
		        this.logger.severe( e.getMessage() );
	}
	
	@Override
	public void onStart()
	{
		        this.logger.log( Level.INFO, "Started websocket {0}", new Object[]{ this.getAddress() } );
	}
}

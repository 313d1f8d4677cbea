/*
 * Integration tests that start the real bridge once on a free port and talk to it through
 * websocket clients. Each Client queues every text message it receives, so a test can wait for the
 * next one for up to five seconds. The ask helper sends a command and then waits for the reply.
 * The tests check the JSON status replies to connecting, get-serial and open commands, and one of
 * them links two pseudo-terminals with socat to check that bytes written on one end reach the
 * client.
 */
package com.caldarix.serialbridge;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerialBridgeTest {
	
	private static final String SUCCESS = "{\"serialResponse\":{\"status\":{\"success\":true,\"message\":";
	private static final String FAILURE = "{\"serialResponse\":{\"status\":{\"success\":false,\"message\":";
	private static URI address;
	
	@BeforeAll
	static void startBridge() throws Exception {
		        int port;
		        // Binding port 0 lets the system pick a free port; the socket is then closed so
		        // the bridge can bind that port.
		        try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			            port = socket.getLocalPort();
		        }
		        address = URI.create( "ws://localhost:" + port );
		        SerialBridge.main( new String[]{ String.valueOf( port ) } );
		        // Retries connecting up to 50 times, 100 ms apart (about five seconds in all),
		        // until the server accepts connections.
		        for ( int i = 0; i < 50 && !new Client().connectBlocking(); i++ ) {
			            Thread.sleep( 100 );
		        }
	}
	
	@Test
	void answersConnectedOnConnect() throws Exception {
		        assertEquals( SUCCESS + "\"Connected to socket\"}}}", Client.open().next() );
	}
	
	@Test
	void listsSerialPorts() throws Exception {
		        Client client = Client.open();
		        // Discards the greeting sent on connect, so the next message is the answer to
		        // get-serial.
		        client.next();
		        assertTrue( client.ask( "get-serial" ).startsWith( SUCCESS + "null},\"ports\":[" ) );
	}
	
	@Test
	void opensPortAndForwardsWhatTheBoardSends( @TempDir Path dir ) throws Exception {
		        Path device = dir.resolve( "device" );
		        Path board = dir.resolve( "board" );
		        // socat creates two linked raw pseudo-terminals: the bridge opens device, and the
		        // test writes to board as if it were the hardware.
		        Process socat = new ProcessBuilder( "socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + board ).start();
		        try {
			            // Waits up to five seconds for socat to create the board link.
			            for ( int i = 0; i < 50 && !Files.exists( board ); i++ ) {
				                Thread.sleep( 100 );
			            }
			            Client client = Client.open();
			            client.next();
			            assertEquals( SUCCESS + "\"" + device + "\"}}}", client.ask( "open " + device ) );
			            Files.writeString( board, "hello board\n" );
			            assertEquals( "hello board\n", client.next() );
		        } finally {
			            socat.destroy();
		        }
	}
	
	@Test
	void answersFailureForBadOpenAndGoesOn() throws Exception {
		        Client client = Client.open();
		        client.next();
		        assertEquals( FAILURE + "\"Unexpected open command open a b\"}}}", client.ask( "open a b" ) );
		        // Tries a path that does not exist and one that exists but is not a serial port;
		        // each reply must be a failure that names the path.
		        for ( String missing : new String[]{ "/dev/nothing", "/dev/null" } ) {
			            String answer = client.ask( "open " + missing );
			            assertTrue( answer.startsWith( FAILURE ) && answer.contains( missing ), answer );
		        }
		        // A successful get-serial after the failures shows that the connection still
		        // serves commands.
		        assertTrue( client.ask( "get-serial" ).startsWith( SUCCESS ) );
	}
	
	private static class Client extends WebSocketClient {
		        
		        private final LinkedBlockingQueue<String> messages;
		        
		        Client() {
			            super( address );
			            this.messages = new LinkedBlockingQueue<>();
		        }
		        
		        static Client open() throws Exception {
			            Client client = new Client();
			            assertTrue( client.connectBlocking() );
			            return client;
		        }
		        
		        String next() throws InterruptedException {
			            // Returns null if nothing arrives within five seconds, so a missing reply
			            // makes the assertion fail and the test does not hang.
			            return this.messages.poll( 5, TimeUnit.SECONDS );
		        }
		        
		        String ask( String message ) throws InterruptedException {
			            this.send( message );
			            return this.next();
		        }
		        
		        @Override
		        public void onOpen( ServerHandshake handshake ) {
		        }
		        @Override
		        public void onMessage( String message ) {
			            this.messages.add( message );
		        }
		        @Override
		        public void onClose( int code, String reason, boolean remote ) {
		        }
		        @Override
		        public void onError( Exception e ) {
		        }
	}
}

/*
 * Holds at most one open serial port and sends whatever that port receives on through a websocket
 * server. getSerialPortNames lists the system names of the ports present, and openSerialPort
 * replaces any held port with the named one. It then registers a listener that passes each
 * received chunk of bytes, decoded as a String, to the given server's broadcast.
 */
package com.caldarix.serialbridge.serial;

import com.caldarix.serialbridge.websocket.WebsocketServer;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.ArrayList;
import java.util.List;

public class SerialPortHolder {
	
	private SerialPort serialPort;
	
	public List<String> getSerialPortNames() {
		        List<String> names = new ArrayList<>();
		        for ( SerialPort port : SerialPort.getCommPorts() ) {
			            names.add( port.getSystemPortName() );
		        }
		        return names;
	}
	
	public void openSerialPort( String port, WebsocketServer server ) {
		        // The old port is closed and cleared before the new one is tried, so a failed open
		        // leaves no port held.
		        if ( this.serialPort != null ) {
			            this.serialPort.closePort();
			            this.serialPort = null;
		        }
		        SerialPort serialPort;
		        try {
			            serialPort = SerialPort.getCommPort( port );
		        } catch ( SerialPortInvalidPortException spipe ) {
			            // The lookup failure is rethrown as IllegalStateException, so callers get
			            // one exception type for both an unknown name and a failed open.
			            throw new IllegalStateException( "No serial port " + port, spipe );
		        }
		        if ( !serialPort.openPort() ) {
			            throw new IllegalStateException( "Could not open serial port " + port );
		        }
		        serialPort.addDataListener( new SerialPortDataListener() {
			            @Override
			            public int getListeningEvents() {
				                return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
			            }
			            
			            @Override
			            public void serialEvent( SerialPortEvent event ) {
				                // The bytes are decoded with the platform default charset.
				                server.broadcast( new String( event.getReceivedData() ) );
			            }
		        } );
		        // The field is set only after openPort succeeded and the listener was added.
		        this.serialPort = serialPort;
	}
}

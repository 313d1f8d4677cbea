/*
 * Carries the list of serial port names back to a websocket client next to the inherited status;
 * success replies hold the list, while failure replies hold the exception message and a null list.
 */
package com.caldarix.serialbridge.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PortsResponse extends Response {
	
	@JsonProperty
	private List<String> ports;
	
	private PortsResponse( boolean success, String message, List<String> ports ) {
		        super( success, message );
		        this.ports = ports;
	}
	
	public static PortsResponse success( List<String> ports ) {
		        return new PortsResponse( true, null, ports );
	}
	
	public static PortsResponse failure( Exception e ) {
		        return new PortsResponse( false, e.getMessage(), null );
	}
}

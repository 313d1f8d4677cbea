/*
 * Builds the status replies sent to websocket clients: each instance wraps a success flag and a
 * message in a nested Status object, which Jackson writes out as a status field.
 */
package com.caldarix.serialbridge.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * With root wrapping turned on in the server's mapper, Response.success("Connected to socket") is
 * written as {"serialResponse":{"status":{"success":true,"message":"Connected to socket"}}}.
 */
@JsonRootName( "serialResponse" )
public class Response {
	
	@JsonProperty
	private final Status status;
	
	Response( boolean success, String message ) {
		        this.status = new Status( success, message );
	}
	
	public static Response success( String message ) {
		        return new Response( true, message );
	}
	
	public static Response failure( String message ) {
		        return new Response( false, message );
	}
	
	/**
	 * The reply's message is the exception's own message, which can be null.
	 */
	public static Response failure( Exception e ) {
		        return Response.failure( e.getMessage() );
	}
	
	private class Status {
		        @JsonProperty
		        private final boolean success;
		        @JsonProperty
		        private final String message;
		        
		        Status( boolean success, String message ) {
			            this.success = success;
			            this.message = message;
		        }
	}
}

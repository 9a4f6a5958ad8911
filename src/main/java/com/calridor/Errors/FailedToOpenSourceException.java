/*
 * An IOException that carries either a given message or a wrapped IOException's toString text as
 * its message.
 */
package com.calridor.Errors;

import java.io.IOException;

public class FailedToOpenSourceException extends IOException {
	private static final long serialVersionUID = 1L;

	public FailedToOpenSourceException(String message) {
		super(message);
	}
	
	public FailedToOpenSourceException(IOException ioe) {
		super(ioe.toString());
	}
}

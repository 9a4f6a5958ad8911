/*
 * A checked exception that carries only a message.
 */
package com.calridor.Errors;

public class OldActionEngineException extends Exception {
	private static final long serialVersionUID = 2L;

	public OldActionEngineException(String message) {
		super(message);
	}
}

/*
 * Checked exception carrying only a message; getInstance throws it before init.
 */
package com.belnelor.engine;

public class EngineException extends Exception {
	public EngineException(String message) {
		super(message);
	}
}

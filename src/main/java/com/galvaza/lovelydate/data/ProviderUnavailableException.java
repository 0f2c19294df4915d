/*
 * Unchecked exception carrying no message or cause, only its type.
 */
package com.galvaza.lovelydate.data;

public class ProviderUnavailableException extends RuntimeException {

	public ProviderUnavailableException() {
		super();
	}

}

/*
 * Checked exception raised when a licence is refused; the refusal text becomes the exception's
 * message.
 */
package com.telberen.mathflow.sdk.license;

/**
 * Thrown when a licence is refused. The code is the refusal: 0 invalid, 1 expired, 2 could not be
 * checked out.
 */
public class LicenseException extends Exception {

	public LicenseException(String message, int code) {
		super(message);
	}
}

package com.lanvebex.enovia.e6wv2.foundation;

/**
 * Checked exception of the foundation layer, made from its cause.
 */
public class FoundationException extends Exception {

	public FoundationException(Throwable cause) {
		super(cause);
	}
}

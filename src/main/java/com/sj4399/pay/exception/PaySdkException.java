/*
 * An unchecked exception for SDK errors, with the four usual constructors that pass the message
 * and cause on to RuntimeException.
 */
package com.sj4399.pay.exception;

public class PaySdkException extends RuntimeException{

	public PaySdkException() {
		super();
	}
	
	public PaySdkException(String msg) {
		super(msg);
	}
	
	public PaySdkException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public PaySdkException(Throwable t) {
		super(t);
	}
	
}

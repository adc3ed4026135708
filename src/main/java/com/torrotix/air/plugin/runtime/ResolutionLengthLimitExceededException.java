/*
 * Unchecked exception raised when a replacement would grow the string being built past the length
 * limit. Resolve does not catch it, so it reaches the caller.
 */
package com.torrotix.air.plugin.runtime;

/**
 * Resolution length limit unchecked exception.
 */
public class ResolutionLengthLimitExceededException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ResolutionLengthLimitExceededException() { super(); }
    public ResolutionLengthLimitExceededException(String msg) { super(msg); }
    public ResolutionLengthLimitExceededException(Throwable e) { super(e); }
    public ResolutionLengthLimitExceededException(String msg, Throwable e) { super(msg, e); }
}

/*
 * Checked exception that a resolve frame raises at its loop limit; resolve catches it and returns
 * the input unchanged.
 */
package com.torrotix.air.plugin.runtime;

/**
 * Loop limit exceeded exception, thrown from resolves
 * 
 */
public class LoopLimitExceededException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoopLimitExceededException() { super(); }
    public LoopLimitExceededException(String msg) { super(msg); }
    public LoopLimitExceededException(Throwable e) { super(e); }
    public LoopLimitExceededException(String msg, Throwable e) { super(msg, e); }

}

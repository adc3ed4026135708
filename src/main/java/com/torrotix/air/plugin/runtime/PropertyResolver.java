package com.torrotix.air.plugin.runtime;

/**
 * PropertyResolver is the common interface for the property resolution classes
 * 
 */
public interface PropertyResolver {
    
    /**
     * Resolves the property expressions in the given string to their runtime values.
     * 
     * @param s the expression to parse, or null
     * @return the parsed and expanded expression
     */
    public String resolve(String s);

    /**
     * Resolves the property expressions in the given string to their runtime values.
     * 
     * This method may throw a ResolutionLengthLimitExceededException if the expression string being built up grows beyond the set limit
     * 
     * @param s the expression to parse
     * @param allPropertyMap if ,= should be escaped
     * @return the parsed and expanded expression
     */
    public String resolve(String s, boolean allPropertyMap);

}

package com.torrotix.air.plugin.runtime;

/**
 * PluginPropertyResolver implements the property resolver with defaults from the Abstract
 * 
 * It can resolve optional undefined variables to a blank value
 */
public class PluginPropertyResolver extends AbstractPropertyResolver implements PropertyResolver {


    /**
     * Constructor for PluginPropertyResolver.
     * 
     * @param propertyProvider
     */
    public PluginPropertyResolver(PluginPropertyProvider propertyProvider) {
        // Uses the one-argument constructor, so undefined optional tokens resolve to blank.
        super(propertyProvider);
    }
    
}

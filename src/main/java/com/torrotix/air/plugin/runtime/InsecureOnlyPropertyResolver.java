/*
 * Blocks any token whose property name is in the secure key set. Before each token is looked up,
 * the resolver calls preResolveWork, which here throws instead of letting the lookup run.
 */
package com.torrotix.air.plugin.runtime;

import java.util.Set;

/**
 * A <code>PropertyResolver</code> only able to resolve insecure properties.
 * 
 */
public class InsecureOnlyPropertyResolver extends AbstractPropertyResolver implements PropertyResolver {
    private Set<String> secureKeys;

    public InsecureOnlyPropertyResolver(PluginPropertyProvider propertyProvider, Set<String> secureKeys) {
        super(propertyProvider);
        this.secureKeys = secureKeys;
    }
    
    @Override
    protected void preResolveWork(String unresolveData) {
        // The name is extracted as resolveScript does, so ${p:key} and ${key} are both checked as
        // key.
        String cleanedKey = cleanPropertyName(getPropertyNameFromExpression(unresolveData));
        if (secureKeys.contains(cleanedKey)) {
            throw new IllegalArgumentException("Secure Values are not allowed.");
        }
    }
}

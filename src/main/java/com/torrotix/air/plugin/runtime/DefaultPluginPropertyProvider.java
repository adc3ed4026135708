/*
 * Supplies a PluginPropertyProvider with three maps fixed at construction: plugin properties,
 * shell environment and JVM environment. Each getter hands out a read-only view, and the resolver
 * reads them through getProperties and getCombinedEnvironment.
 */
package com.torrotix.air.plugin.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultPluginPropertyProvider extends PluginPropertyProvider{
    
    private final Map<String, String> props;
    private final Map<String, String> environment;
    private final Map<String, String> jvmEnvironment;
    
    public DefaultPluginPropertyProvider(Map<String, String> props, Map<String, String> environment, Map<String,String> jvmEnvironment) {
        // A null map becomes an empty one, so the getters never return null. A non-null map is
        // wrapped rather than copied, so later changes by the caller stay visible.
        this.props = (props == null) ? new HashMap<>() : Collections.unmodifiableMap(props);
        this.environment = (environment == null) ? new HashMap<>() : Collections.unmodifiableMap(environment);
        this.jvmEnvironment = (jvmEnvironment == null) ? new HashMap<>() : Collections.unmodifiableMap(jvmEnvironment);
    }
    
    @Override
    public Map<String, String> getEnvironment() {
        return Collections.unmodifiableMap(environment);
    }
    
    @Override
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(props);
    }
    
    @Override
    public Map<String, String> getJVMEnvironment() {
        return Collections.unmodifiableMap(jvmEnvironment);
    }
    
    
}

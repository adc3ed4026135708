package com.torrotix.air.plugin.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class PluginPropertyProvider {
	
	/**
	 * Return the raw properties provided to the plugin runtime
	 * 
	 * @return read-only Map containing all the props.
	 */
	abstract public Map<String, String> getProperties();
	
	/**
	 * Returns the read-only JVM environment properties
	 * @return
	 */
	abstract public Map<String, String> getJVMEnvironment();

	/**
	 * Returns the read-only shell environment properties
	 * @return
	 */
	abstract public Map<String, String> getEnvironment();

	
	/**
	 * JVM values go in first, so shell environment values win on duplicate keys. A new copy is
	 * built on every call.
	 */
	public Map<String, String> getCombinedEnvironment() {
	    Map<String, String> environment = new HashMap<>();
	    environment.putAll(getJVMEnvironment());
	    environment.putAll(getEnvironment());
	    return Collections.unmodifiableMap(environment);
    }
}

/*
 * Reads every argument but the last as a key=value pair, copies the JVM's system properties into a
 * map, and hands both maps and the shell environment to one provider. A resolver over that
 * provider expands the last argument, which is printed.
 */
import java.util.HashMap;
import java.util.Map;

import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.air.plugin.runtime.PluginPropertyResolver;

/**
 * Resolves an expression from key=value arguments, the shell environment and the JVM's system properties.
 * 
 * Usage: java -cp "target/classes:target/dependency/*" example/ResolveExample.java [key=value ...] expression
 */
public class ResolveExample {

    public static void main(String[] args) {
        // With no arguments there is no expression to resolve, so the program exits with status 2.
        if (args.length == 0) {
            System.err.println("usage: ResolveExample [key=value ...] expression");
            System.exit(2);
        }
        Map<String, String> props = new HashMap<>();
        for (int i = 0; i < args.length - 1; i++) {
            // The limit of 2 keeps later '=' in the value, so "a=b=c" gives key "a" and value
            // "b=c". An argument with no '=' maps to an empty value.
            String[] pair = args[i].split("=", 2);
            props.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Map<String, String> jvmEnvironment = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            jvmEnvironment.put(name, System.getProperty(name));
        }
        DefaultPluginPropertyProvider provider = new DefaultPluginPropertyProvider(props, System.getenv(), jvmEnvironment);
        System.out.println(new PluginPropertyResolver(provider).resolve(args[args.length - 1]));
    }
}

/*
 * Tests the resolver through the public classes with small in-memory maps and compares the text
 * that resolve returns. Most tests give a DefaultPluginPropertyProvider a property map, a shell
 * map and a JVM map, passing null for maps they don't use. They then check lookup syntax, source
 * order, nesting, escaping, loop and length limits, secure keys and the order of subclass hooks.
 * The loop-limit test sets a system property and clears it in a finally block, so it does not
 * change other tests.
 */
package com.torrotix.air.plugin.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * One test for each job of the resolver, through the public classes as a user calls them.
 */
public class PropertyResolverTest {

    /**
     * Reads the arguments as alternating keys and values, so it needs an even count. A repeated
     * key keeps its last value.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static PluginPropertyResolver resolver(String... keysAndValues) {
        // Gives only the property map; the shell and JVM maps are null.
        return new PluginPropertyResolver(new DefaultPluginPropertyProvider(map(keysAndValues), null, null));
    }

    @Test
    public void requiredLookups() {
        PluginPropertyResolver r = resolver("name", "world", "a:b", "colon");
        assertEquals("[world|world|world|world|world]", r.resolve("[${p:name}|${property:name}|${a:name}|${agent:name}|${name}]"));
        // A required reference that finds nothing, including one with a blank name, stays in the
        // output exactly as written.
        assertEquals("x ${p:missing} ${a:missing} ${missing} ${p: } y", r.resolve("x ${p:missing} ${a:missing} ${missing} ${p: } y"));
        // the name is the text after the first colon
        assertEquals("colon", r.resolve("${p:a:b}"));
        // Null input returns null, and empty input returns an empty string.
        assertNull(r.resolve(null));
        assertEquals("", r.resolve(""));
    }

    @Test
    public void optionalLookups() {
        PluginPropertyResolver r = resolver("name", "world", "empty", "");
        assertEquals("[world|world|world|world|world]", r.resolve("[${p?:name}|${property?:name}|${a?:name}|${agent?:name}|${?:name}]"));
        // An optional reference ("?:") to a missing name becomes an empty string.
        assertEquals("[||||]", r.resolve("[${p?:x}|${property?:x}|${a?:x}|${agent?:x}|${?:x}]"));
        assertEquals("abc", r.resolve("${?:x}abc"));
        assertEquals("|", r.resolve("${p?:missing}|"));
        // A name that exists with an empty value resolves to "", so the reference is not kept.
        assertEquals("tail", r.resolve("${p:empty}tail"));
        assertEquals("prepost", r.resolve("pre${?:x}post"));

        // With false as the second argument, a missing optional reference stays as written instead
        // of being removed.
        AbstractPropertyResolver keeping = new AbstractPropertyResolver(new DefaultPluginPropertyProvider(map("name", "world"), null, null), false) {};
        assertEquals("world ${p?:x} ${?:x}", keeping.resolve("${p?:name} ${p?:x} ${?:x}"));
    }

    @Test
    public void environments() {
        DefaultPluginPropertyProvider provider = new DefaultPluginPropertyProvider(map("HOME", "prop"),
                map("SHELL_ONLY", "sh", "DUP", "shell", "PATH", "/bin"), map("java.home", "/jdk", "DUP", "jvm", "HOME", "/jvm"));
        PluginPropertyResolver r = new PluginPropertyResolver(provider);
        // A name found in several sources resolves from the shell map first, so DUP gives "shell"
        // rather than "jvm".
        assertEquals("sh /jdk shell", r.resolve("${SHELL_ONLY} ${p:java.home} ${DUP}"));
        assertEquals("/bin /bin ${env/NONE}", r.resolve("${env/PATH} ${PATH} ${env/NONE}"));
        // The property map wins for a plain name, so HOME gives "prop". The "env/" prefix skips
        // the property map, so env/HOME falls through to the JVM value "/jvm".
        assertEquals("prop /jvm", r.resolve("${HOME} ${env/HOME}"));

        PluginPropertyResolver empty = new PluginPropertyResolver(new DefaultPluginPropertyProvider(null, null, null));
        // With no sources at all, a required reference stays and an optional one becomes empty.
        assertEquals("${p:x} ", empty.resolve("${p:x} ${?:x}"));
    }

    @Test
    public void nesting() {
        // "money" holds '$' and a backslash, which must come through literally. "a}b" can be
        // reached only by escaping the brace inside the reference.
        PluginPropertyResolver r = resolver("name", "world", "greet", "hello ${p:name}", "outer", "<${p:greet}>",
                "money", "$1 \\n", "a}b", "brace");
        assertEquals("hello world", r.resolve("${p:greet}"));
        // A value that holds references is resolved again: outer gives "<${p:greet}>", then
        // "<hello ${p:name}>", then "<hello world>".
        assertEquals("<hello world>, world and hello world", r.resolve("${p:outer}, ${name} and ${p:greet}"));
        assertEquals("costs $1 \\n", r.resolve("costs ${p:money}"));
        assertEquals("brace", r.resolve("${p:a\\}b}"));
    }

    @Test
    public void allPropertiesEscaping() {
        PluginPropertyResolver r = resolver("v", "a=b,c\\d", "name", "x=${p:v}", "list/allProperties", "k=${p:v},n=${p:name}");
        // With true, backslash, '=' and ',' in each substituted value are escaped, including
        // values expanded inside other values. The literal text around the references is left as
        // it is.
        assertEquals("given=,\\ a\\=b\\,c\\\\d x\\=a\\=b\\,c\\\\d", r.resolve("given=,\\ ${p:v} ${p:name}", true));
        assertEquals("a=b,c\\d", r.resolve("${p:v}"));
        // A key ending in "/allProperties" gets the same escaping even through the one-argument
        // resolve.
        assertEquals("k=a\\=b\\,c\\\\d,n=x\\=a\\=b\\,c\\\\d", r.resolve("${p:list/allProperties}"));
    }

    @Test
    public void endlessReferences() {
        PluginPropertyResolver r = resolver("self", "x${p:self}", "same", "${p:same}", "a", "${p:b}", "b", "-${p:a}",
                "l1", "${p:l2}", "l2", "${p:l3}", "l3", "end", "back", "${p:l3} then ${p:back}");
        // A reference that leads back to itself, directly or through other keys, stays as written.
        assertEquals("${p:self}", r.resolve("${p:self}"));
        assertEquals("${p:back}", r.resolve("${p:back}"));
        assertEquals("${p:same}", r.resolve("${p:same}"));
        assertEquals("${p:a}", r.resolve("${p:a}"));
        assertEquals("x end", r.resolve("x ${p:l1}"));
        // l1 to l2 to l3 needs three levels, so a limit of 2 leaves the outer reference
        // unresolved.
        System.setProperty(AbstractPropertyResolver.LOOP_LIMIT_KEY, "2");
        try {
            assertEquals("x ${p:l1}", r.resolve("x ${p:l1}"));
        } finally {
            System.clearProperty(AbstractPropertyResolver.LOOP_LIMIT_KEY);
        }
    }

    @Test
    public void lengthLimit() {
        // the limit is set for the test JVM in the pom
        String big = String.join("", Collections.nCopies(AbstractPropertyResolver.lengthLimit + 20, "x"));
        // "big" is 20 characters over the limit. Both the direct reference and the nested one must
        // throw.
        PluginPropertyResolver r = resolver("big", big, "nested", "a ${p:big}");
        for (String s : Arrays.asList("${p:big}", "${p:nested}")) {
            assertThrows(s, ResolutionLengthLimitExceededException.class, () -> r.resolve(s));
        }
    }

    @Test
    public void secureKeys() {
        // "password" is marked secure, so it cannot be resolved directly, as a plain name, or
        // through another value that refers to it.
        InsecureOnlyPropertyResolver r = new InsecureOnlyPropertyResolver(new DefaultPluginPropertyProvider(
                map("user", "bob", "password", "secret", "login", "${p:user}:${p:password}"), null, null),
                new HashSet<>(Arrays.asList("password")));
        assertEquals("bob", r.resolve("${p:user}"));
        for (String s : Arrays.asList("${p:password}", "${password}", "pw ${p:login}")) {
            assertThrows(s, IllegalArgumentException.class, () -> r.resolve(s));
        }
    }

    @Test
    public void subclassHooks() {
        List<String> calls = new ArrayList<>();
        AbstractPropertyResolver r = new AbstractPropertyResolver(new DefaultPluginPropertyProvider(
                map("name", "world", "greet", "hello ${p:name}"), null, null)) {
            @Override
            protected void preResolveWork(String unresolveData) {
                calls.add("pre " + unresolveData);
            }

            @Override
            protected void postResolveScript(String unresolve, String resolved) {
                calls.add("script " + unresolve + " -> " + resolved);
            }

            @Override
            protected void postResolveWork(String unresolve, String resolved) {
                calls.add("work " + unresolve + " -> " + resolved);
            }
        };
        assertEquals("<hello world>", r.resolve("<${p:greet}>"));
        // For each reference, pre and script run before its value is expanded. Work runs after the
        // expansion is complete, so the inner reference finishes before the outer one.
        assertEquals(Arrays.asList("pre ${p:greet}", "script ${p:greet} -> hello ${p:name}",
                "pre ${p:name}", "script ${p:name} -> world", "work ${p:name} -> world",
                "work ${p:greet} -> hello world"), calls);
    }
}

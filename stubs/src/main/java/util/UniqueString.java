/*
 * Stand-in for TLC, the model checker that hosts these values: an interned string, one instance
 * for each text.
 */
package util;

import java.util.concurrent.ConcurrentHashMap;

public final class UniqueString {
    private static final ConcurrentHashMap<String, UniqueString> INTERNED = new ConcurrentHashMap<>();

    private final String str;

    private UniqueString(String str) {
        this.str = str;
    }

    public static UniqueString uniqueStringOf(String str) {
        return INTERNED.computeIfAbsent(str, UniqueString::new);
    }

    @Override
    public String toString() {
        return str;
    }
}

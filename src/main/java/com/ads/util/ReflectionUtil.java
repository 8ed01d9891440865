package com.ads.util;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Tells whether a class has a public method of a given name, caching the names per type key. */
public final class ReflectionUtil {
    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_PROPERTIES = "properties";
    public static final String TYPE_VIEW = "view";
    public static final String BASE_TYPE = "base";

    private ReflectionUtil() {
    }

    public static boolean isSupported(Map<String, Set<String>> cache, Class<?> cls, String typeKey, String methodName) {
        synchronized (cache) {
            Set<String> names = cache.get(typeKey);
            if (names == null) {
                names = new HashSet<String>();
                for (Method method : cls.getMethods()) {
                    names.add(method.getName());
                }
                cache.put(typeKey, names);
            }
            return names.contains(methodName);
        }
    }
}

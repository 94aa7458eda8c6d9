/*
 * Stand-in for the host's API: Jira's static access to its components. The host registers them.
 */
package com.atlassian.jira.component;

import java.util.HashMap;
import java.util.Map;

public final class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = new HashMap<>();

    private ComponentAccessor() {
    }

    /** The component registered for the type, or null. */
    public static synchronized <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    /** The host's set-up: registers the component for the type. */
    public static synchronized <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }
}

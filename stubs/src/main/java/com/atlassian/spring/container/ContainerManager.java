/*
 * Stand-in for the host's API: the host's container, which hands out its components by bean name.
 */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContainerManager {
    private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ContainerManager() {
    }

    /** Null when no component of that name is registered. */
    public static Object getComponent(String name) {
        return COMPONENTS.get(name);
    }

    /**
     * Set-up for the example host: registers a component under its bean name, replacing an earlier
     * one.
     */
    public static void register(String name, Object component) {
        COMPONENTS.put(name, component);
    }
}

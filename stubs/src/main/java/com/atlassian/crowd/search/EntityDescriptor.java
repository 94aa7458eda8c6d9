/*
 * Stand-in for the host's API: names the kind of entity a Crowd query is about.
 */
package com.atlassian.crowd.search;

public final class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor();
    private static final EntityDescriptor GROUP = new EntityDescriptor();

    private EntityDescriptor() {
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }
}

/*
 * Stand-in for the host's API: a stored entity property, a JSON value.
 */
package com.atlassian.jira.entity.property;

public class EntityProperty {
    private final String value;

    public EntityProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

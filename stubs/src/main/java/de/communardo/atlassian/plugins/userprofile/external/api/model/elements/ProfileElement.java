/*
 * Stand-in for the host's API: a field of the Communardo user-profile plug-in.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

public abstract class ProfileElement {
    private final int id;
    private final String name;

    protected ProfileElement(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

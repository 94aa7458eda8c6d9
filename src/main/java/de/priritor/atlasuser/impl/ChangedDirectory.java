package de.priritor.atlasuser.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A directory with a new name, description, attributes and active flag over an existing one. Id,
 * type and allowed operations come from the existing directory.
 */
public class ChangedDirectory implements Directory {

    private final Directory directory;
    private final String name;
    private final String description;
    private final Map<String, String> attributes;
    private final boolean active;

    public ChangedDirectory(@Nonnull Directory directory, String name, String description,
                            @Nonnull Map<String, String> attributes, boolean active) {
        this.directory = directory;
        this.name = name;
        this.description = description;
        this.attributes = new HashMap<>(attributes);
        this.active = active;
    }

    @Override
    public Long getId() {
        return directory.getId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DirectoryType getType() {
        return directory.getType();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return directory.getAllowedOperations();
    }

    /**
     * Returns a copy, like the directory it stands over.
     */
    @Override
    public Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }
}

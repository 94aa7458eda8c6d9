/*
 * Stand-in for the host's API: Crowd's mutable directory value.
 */
package com.atlassian.crowd.model.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DirectoryImpl implements Directory {
    private Long id;
    private String name;
    private String description;
    private DirectoryType type;
    private String implementationClass;
    private boolean active;
    private Set<OperationType> allowedOperations = new HashSet<>();
    private Map<String, String> attributes = new HashMap<>();

    public DirectoryImpl() {
    }

    /** Copies every value of the given directory. */
    public DirectoryImpl(Directory directory) {
        this.id = directory.getId();
        this.name = directory.getName();
        this.description = directory.getDescription();
        this.type = directory.getType();
        this.active = directory.isActive();
        this.allowedOperations = new HashSet<>(directory.getAllowedOperations());
        this.attributes = new HashMap<>(directory.getAttributes());
        // This stub copies the implementation class only from another DirectoryImpl and offers no
        // getter for it, unlike Crowd, whose Directory exposes getImplementationClass() so the
        // copy constructor takes it from any directory.
        if (directory instanceof DirectoryImpl) {
            this.implementationClass = ((DirectoryImpl) directory).implementationClass;
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    public void setType(DirectoryType type) {
        this.type = type;
    }

    public void setImplementationClass(String implementationClass) {
        this.implementationClass = implementationClass;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return new HashSet<>(allowedOperations);
    }

    public void setAllowedOperations(Set<OperationType> allowedOperations) {
        this.allowedOperations = new HashSet<>(allowedOperations);
    }

    @Override
    public Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
}

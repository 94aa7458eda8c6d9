/*
 * Stand-in for the host's API: a user's value of a Communardo profile field.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import java.util.Objects;

/**
 * Two data are equal when they are of the same kind and hold equal values.
 */
public abstract class ProfileElementData<T> {
    private final T value;

    protected ProfileElementData(T value) {
        this.value = value;
    }

    protected T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(value, ((ProfileElementData<?>) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

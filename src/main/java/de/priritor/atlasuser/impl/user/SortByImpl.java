/*
 * Holds the attribute name and sort direction, both fixed at construction and returned unchanged
 * by the getters.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.SortBy;

/**
 * Sorts by the first value of one attribute.
 */
public class SortByImpl implements SortBy {

    private final String attributeName;
    /**
     * When false, the sort is descending.
     */
    private final boolean ascending;

    public SortByImpl(String attributeName, boolean ascending) {
        this.attributeName = attributeName;
        this.ascending = ascending;
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String getAttributeName() {
        return attributeName;
    }
}

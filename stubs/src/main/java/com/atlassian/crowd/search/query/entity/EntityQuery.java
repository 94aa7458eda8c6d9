/*
 * Stand-in for the host's API: a Crowd query for users or groups of one directory, paged by start
 * index and maximum.
 */
package com.atlassian.crowd.search.query.entity;

public class EntityQuery<T> {
    public static final int ALL_RESULTS = -1;

    private final Class<T> returnType;
    private final int startIndex;
    private final int maxResults;

    public EntityQuery(Class<T> returnType, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}

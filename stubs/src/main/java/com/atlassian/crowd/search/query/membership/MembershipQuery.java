/*
 * Stand-in for the host's API: a Crowd query for the groups of a user (parents).
 */
package com.atlassian.crowd.search.query.membership;

public class MembershipQuery<T> {
    private final Class<T> returnType;
    private final String entityNameToMatch;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, String entityNameToMatch, int maxResults) {
        this.returnType = returnType;
        this.entityNameToMatch = entityNameToMatch;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    public int getMaxResults() {
        return maxResults;
    }
}

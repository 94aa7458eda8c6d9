/*
 * Stand-in for the host's API: a Crowd query for the direct members of a group (children) or the
 * groups of a user (parents).
 */
package com.atlassian.crowd.search.query.membership;

public class MembershipQuery<T> {
    private final Class<T> returnType;
    private final boolean findChildren;
    private final String entityNameToMatch;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, boolean findChildren, String entityNameToMatch, int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityNameToMatch = entityNameToMatch;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    /** True for the members of a group, false for the groups of a user. */
    public boolean isFindChildren() {
        return findChildren;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    public int getMaxResults() {
        return maxResults;
    }
}

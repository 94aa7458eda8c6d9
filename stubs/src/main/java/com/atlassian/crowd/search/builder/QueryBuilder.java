/*
 * Stand-in for the host's API: builds Crowd entity and membership queries.
 */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private int startIndex = 0;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, startIndex, maxResults);
        }

        /** Members of the group named next. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor group) {
            return new PartialMembershipQuery<>(returnType, true);
        }

        /** Groups of the user named next. */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor user) {
            return new PartialMembershipQuery<>(returnType, false);
        }
    }

    public static class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final boolean findChildren;
        private String name;

        PartialMembershipQuery(Class<T> returnType, boolean findChildren) {
            this.returnType = returnType;
            this.findChildren = findChildren;
        }

        public PartialMembershipQuery<T> withName(String name) {
            this.name = name;
            return this;
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, findChildren, name, maxResults);
        }
    }
}

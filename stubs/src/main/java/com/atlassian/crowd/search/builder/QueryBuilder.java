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

    /**
     * The entity descriptor is ignored in this stub, so user and group queries differ only by
     * return type, unlike Crowd, whose queries keep the entity descriptor.
     */
    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private int startIndex = 0;

        PartialEntityQuery(Class<T> returnType) {
            this.returnType = returnType;
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, startIndex, maxResults);
        }

        /** Groups of the user named next. */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor user) {
            return new PartialMembershipQuery<>(returnType);
        }
    }

    public static class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private String name;

        PartialMembershipQuery(Class<T> returnType) {
            this.returnType = returnType;
        }

        public PartialMembershipQuery<T> withName(String name) {
            this.name = name;
            return this;
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, name, maxResults);
        }
    }
}

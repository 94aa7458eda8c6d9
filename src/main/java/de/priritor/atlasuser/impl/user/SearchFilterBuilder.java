/*
 * Each fluent setter replaces one part of a user search and returns the builder, so calls chain,
 * and a repeated call to the same setter wins. build snapshots the current state into a private
 * filter whose sets and list cannot be modified. The builder can therefore keep changing and build
 * again without touching filters already built. The built filter also reports whether activity or
 * attribute parts are set, and lists the attributes those parts refer to.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the parts of a user search. An unset part does not restrict the search: empty sets, no
 * attribute filters, null flags and bounds. The directory defaults to ANY_DIRECTORY.
 */
public class SearchFilterBuilder {

    private long directoryId = AtlasUserKeys.ANY_DIRECTORY;
    private Boolean activityState;
    private String baseAttributesContain;
    /**
     * Sets and the list start empty, not null, because build copies them with Set.copyOf and
     * List.copyOf, which throw NullPointerException on a null collection.
     */
    private Set<String> inGroups = new HashSet<>();
    private Set<String> notInGroups = new HashSet<>();
    private Set<String> applicationAccess = new HashSet<>();
    private Set<String> includedUsernames = new HashSet<>();
    private Set<String> excludedUsernames = new HashSet<>();
    private List<AttributeFilter> attributeFilters = new ArrayList<>();
    private Boolean lastKnownActivityPresent;
    private Long lastKnownActivityBefore;
    private Long lastKnownActivityOnOrAfter;

    public SearchFilterBuilder directoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    /**
     * true finds active users only, false inactive ones only.
     */
    public SearchFilterBuilder activityState(Boolean activityState) {
        this.activityState = activityState;
        return this;
    }

    public SearchFilterBuilder baseAttributesContain(String baseAttributesContain) {
        this.baseAttributesContain = baseAttributesContain;
        return this;
    }

    /**
     * Replaces the set rather than adding to it: inGroups("a").inGroups("b") leaves {"b"}.
     * Duplicate arguments collapse, and no arguments gives an empty set. A null name makes build
     * throw, since Set.copyOf rejects null elements.
     */
    public SearchFilterBuilder inGroups(String... groups) {
        this.inGroups = new HashSet<>(Arrays.asList(groups));
        return this;
    }

    public SearchFilterBuilder notInGroups(String... groups) {
        this.notInGroups = new HashSet<>(Arrays.asList(groups));
        return this;
    }

    public SearchFilterBuilder applicationAccess(String... applicationKeys) {
        this.applicationAccess = new HashSet<>(Arrays.asList(applicationKeys));
        return this;
    }

    public SearchFilterBuilder includedUsernames(String... usernames) {
        this.includedUsernames = new HashSet<>(Arrays.asList(usernames));
        return this;
    }

    public SearchFilterBuilder excludedUsernames(String... usernames) {
        this.excludedUsernames = new HashSet<>(Arrays.asList(usernames));
        return this;
    }

    /**
     * Every filter must hold.
     */
    public SearchFilterBuilder attributeFilters(AttributeFilter... attributeFilters) {
        // Unlike the sets, the list keeps argument order and duplicates. A null filter makes build
        // throw, since List.copyOf rejects null elements.
        this.attributeFilters = new ArrayList<>(Arrays.asList(attributeFilters));
        return this;
    }

    public SearchFilterBuilder lastKnownActivityPresent(Boolean lastKnownActivityPresent) {
        this.lastKnownActivityPresent = lastKnownActivityPresent;
        return this;
    }

    /**
     * The two activity bounds are independent; either, both or neither may be set.
     */
    public SearchFilterBuilder lastKnownActivityBefore(Long lastKnownActivityBefore) {
        this.lastKnownActivityBefore = lastKnownActivityBefore;
        return this;
    }

    public SearchFilterBuilder lastKnownActivityOnOrAfter(Long lastKnownActivityOnOrAfter) {
        this.lastKnownActivityOnOrAfter = lastKnownActivityOnOrAfter;
        return this;
    }

    public SearchFilter build() {
        // The filter copies everything in its constructor, so setter calls after build do not
        // reach it.
        return new ImmutableSearchFilter(this);
    }

    /**
     * The built filter; its sets and list are copies of the builder's.
     */
    private static class ImmutableSearchFilter implements SearchFilter {
        private final long directoryId;
        private final Boolean activityState;
        private final String baseAttributesContain;
        private final Set<String> inGroups;
        private final Set<String> notInGroups;
        private final Set<String> applicationAccess;
        private final Set<String> includedUsernames;
        private final Set<String> excludedUsernames;
        private final List<AttributeFilter> attributeFilters;
        private final Boolean lastKnownActivityPresent;
        private final Long lastKnownActivityBefore;
        private final Long lastKnownActivityOnOrAfter;

        /**
         * Scalars are copied as they stand. Collections become unmodifiable copies, so callers of
         * the getters get UnsupportedOperationException if they try to change them.
         */
        private ImmutableSearchFilter(SearchFilterBuilder builder) {
            this.directoryId = builder.directoryId;
            this.activityState = builder.activityState;
            this.baseAttributesContain = builder.baseAttributesContain;
            // Set.copyOf keeps no particular element order.
            this.inGroups = Set.copyOf(builder.inGroups);
            this.notInGroups = Set.copyOf(builder.notInGroups);
            this.applicationAccess = Set.copyOf(builder.applicationAccess);
            this.includedUsernames = Set.copyOf(builder.includedUsernames);
            this.excludedUsernames = Set.copyOf(builder.excludedUsernames);
            // List.copyOf keeps the order given to attributeFilters.
            this.attributeFilters = List.copyOf(builder.attributeFilters);
            this.lastKnownActivityPresent = builder.lastKnownActivityPresent;
            this.lastKnownActivityBefore = builder.lastKnownActivityBefore;
            this.lastKnownActivityOnOrAfter = builder.lastKnownActivityOnOrAfter;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public Boolean getActivityState() {
            return activityState;
        }

        @Override
        public String getBaseAttributesContain() {
            return baseAttributesContain;
        }

        @Override
        public Set<String> getInGroups() {
            // The copy is returned as it stands; it needs no further copy because it cannot be
            // modified.
            return inGroups;
        }

        @Override
        public Set<String> getNotInGroups() {
            return notInGroups;
        }

        @Override
        public Set<String> getApplicationAccess() {
            return applicationAccess;
        }

        @Override
        public Set<String> getIncludedUsernames() {
            return includedUsernames;
        }

        @Override
        public Set<String> getExcludedUsernames() {
            return excludedUsernames;
        }

        @Override
        public List<AttributeFilter> getAttributeFilters() {
            return attributeFilters;
        }

        @Override
        public Boolean getLastKnownActivityPresent() {
            return lastKnownActivityPresent;
        }

        @Override
        public Long getLastKnownActivityBefore() {
            return lastKnownActivityBefore;
        }

        @Override
        public Long getLastKnownActivityOnOrAfter() {
            return lastKnownActivityOnOrAfter;
        }

        @Override
        public boolean hasLastKnownActivity() {
            // Any one of the three activity parts is enough. For example, setting only
            // lastKnownActivityBefore(1000L) gives true.
            return lastKnownActivityPresent != null || lastKnownActivityBefore != null || lastKnownActivityOnOrAfter != null;
        }

        @Override
        public boolean hasAttributeFilter() {
            return !attributeFilters.isEmpty();
        }

        /**
         * The attribute filters' attributes, plus ATTR_LAST_KNOWN_ACTIVITY when the search
         * filters on activity.
         */
        @Override
        public List<String> getAttributesForLastKnownActivity() {
            // A new list is built on every call, so callers may change it freely.
            final List<String> attributes = new ArrayList<>();
            // Filter attributes come first, in filter order, and duplicates are kept: two filters
            // on "a" list "a" twice. With filters on "a" and "b" plus a before-bound, the result
            // is "a", "b", then the activity attribute.
            attributeFilters.forEach(filter -> attributes.addAll(filter.getAttributeNames()));
            if (hasLastKnownActivity()) {
                attributes.add(AtlasUserKeys.ATTRIBUTE_LAST_KNOWN_ACTIVITY);
            }
            return attributes;
        }
    }
}

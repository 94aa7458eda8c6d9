package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import java.util.List;
import java.util.Set;

/**
 * Used to filter results with available filters. The filter is an AND filter with the exception for attributes. Here
 * allof and anyof is provided. If neither is provided, the attribute-map filter is not used.
 *
 * This filter can be created via this Builder
 */
public interface SearchFilter
{
    /**
     * All criteria set on the builder combine with AND. The attribute filters are the exception,
     * offering allof and anyof.
     */
    static SearchFilterBuilder builder()
    {
        return new SearchFilterBuilder();
    }

    long getDirectoryId();

    Boolean getActivityState();

    String getBaseAttributesContain();

    Set<String> getInGroups();

    Set<String> getNotInGroups();

    Set<String> getApplicationAccess();

    Set<String> getIncludedUsernames();

    Set<String> getExcludedUsernames();

    List<AttributeFilter> getAttributeFilters();

    Boolean getLastKnownActivityPresent();

    Long getLastKnownActivityBefore();

    Long getLastKnownActivityOnOrAfter();

    boolean hasLastKnownActivity();

    /**
     * Per the class comment, attribute filtering is applied only when allof or anyof was provided.
     */
    boolean hasAttributeFilter();

    /**
     * Returns the attributes used for filter evaluation. When just the username is used, the UsernameFetchStrategy is
     * USERNAME_ONLY to invoke the fastest way in directories.
     * This will include the attribute $$LAST_KNOWN_ACTIVITY if needed to filter on activity
     * @return the attributes used for filter evaluation.
     */
    List<String> getAttributesForLastKnownActivity();
}

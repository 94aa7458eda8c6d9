package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.AbstractAttributeFilter;
import de.priritor.atlasuser.impl.user.LongAttributeFilter;
import de.priritor.atlasuser.impl.user.StringAttributeFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to filter attributes with optional dependencies between the attributes. For example this filter can be used
 * to filter users that have either value a or value b for attributes A and B or value c for attributes C and D.
 *
 * This filter can be created via the Builder {@link de.priritor.atlasuser.impl.user.AttributeFilterBuilder}
 */
public interface AttributeFilter
{
    /**
     * The attributes of this filter are required for evaluating the filter
     * @return the required attributes
     */
    List<String> getAttributeNames();

    /**
     * Evaluates the attributes map that must contain all attributes that are named in the getAttributeNames-list.
     * By default the test depends on all attributes
     * Subclasses should override this method to get more restrictive semantics.
     * @param attributes the map with all attributes
     * @return true if the user with these attributes matches this filter
     */
    boolean test(Map<String, Set<String>> attributes);

    /**
     * The varargs name the attributes the filter reads. Per the test contract, the map given to
     * test must contain every one of them.
     */
    static AttributeFilter present(String... attributes)
    {
        return new AbstractAttributeFilter.PresentAttributeFilter(attributes);
    }
    static AttributeFilter notPresent(String... attributes)
    {
        return new AbstractAttributeFilter.NotPresentAttributeFilter(attributes);
    }
    static AttributeFilter notEmpty(String... attributes)
    {
        return new AbstractAttributeFilter.NotEmptyAttributeFilter(attributes);
    }
    /**
     * The attribute map holds string sets, so these filters compare values from that map against a
     * long bound rather than as text.
     */
    static AttributeFilter equalTo(long compareTo,String... attributes)
    {
        return new LongAttributeFilter.EqualLongAttributeFilter(compareTo, attributes);
    }
    static AttributeFilter greater(long compareTo, String... attributes)
    {
        return new LongAttributeFilter.GreaterLongAttributeFilter(compareTo, attributes);
    }
    static AttributeFilter greaterOrEqual(long compareTo, String... attributes)
    {
        return new LongAttributeFilter.GreaterOrEqualLongAttributeFilter(compareTo, attributes);
    }
    static AttributeFilter lower(long compareTo, String... attributes)
    {
        return new LongAttributeFilter.LowerLongAttributeFilter(compareTo, attributes);
    }
    static AttributeFilter lowerOrEqual(long compareTo, String... attributes)
    {
        return new LongAttributeFilter.LowerOrEqualLongAttributeFilter(compareTo, attributes);
    }

    /**
     * Overload of equalTo(long, ...). A String first argument selects the string comparison. An
     * integer literal such as equalTo(5, "A") binds to the long version instead.
     */
    static AttributeFilter equalTo(String compareTo, String... attributes)
    {
        return new StringAttributeFilter.EqualsStringAttributeFilter(compareTo, attributes);
    }
}

/*
 * Describes a sort order as an attribute name plus a direction; name() sorts by ATTR_NAME
 * ascending, and name(false) sorts descending.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SortByImpl;

public interface SortBy
{
    boolean isAscending();
    String getAttributeName();

    static SortBy name()
    {
        return name(true);
    }
    static SortBy name(boolean ascending)
    {
        return new SortByImpl("ATTR_NAME", ascending);
    }
}

/*
 * Identifies a group by its name and directory id, and is serializable through Jackson. Equality
 * accepts any AtlasGroupReference with the same directory id and exactly the same name.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.group.AtlasGroupReference;

import java.util.Objects;

import javax.annotation.Nonnull;

public class ImmutableAtlasGroupReference implements AtlasGroupReference
{
    private final String groupName;
    private final long directoryId;

    @JsonCreator
    public ImmutableAtlasGroupReference( @JsonProperty("groupName") @Nonnull final String groupName, @JsonProperty("directoryId") final long directoryId )
    {
        this.groupName = groupName;
        this.directoryId = directoryId;
    }

    @Nonnull
    @Override
    public String getGroupName()
    {
        return groupName;
    }

    @Override
    public long getDirectoryId()
    {
        return directoryId;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( groupName, directoryId );
    }

    @Override
    public boolean equals( final Object other )
    {
        // Names are compared with String.equals, so the comparison is case-sensitive.
        return other instanceof AtlasGroupReference
                    && directoryId == ( (AtlasGroupReference) other ).getDirectoryId()
                    && groupName.equals( ( (AtlasGroupReference) other ).getGroupName() );
    }

    @Override
    public String toString()
    {
        // Used in the adapter's error strings. For a group "admins" in directory 10000, create
        // reports "admins : 10000 already exists".
        return groupName + " : " + directoryId;
    }
}

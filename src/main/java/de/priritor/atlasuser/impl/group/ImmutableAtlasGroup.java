/*
 * Holds a group as a reference plus a map from attribute name to a set of values. Each set is
 * copied on the way in and on the way out, so neither callers nor this object can change the
 * other's sets. Jackson builds instances from the "reference" and "attributes" properties. The
 * group name is not a separate field; it is read from the ATTR_GROUPNAME attribute.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class ImmutableAtlasGroup implements AtlasGroup
{
    private final Map<String, Set<String>> attributes;
    private final AtlasGroupReference atlasGroupReference;

    ImmutableAtlasGroup( @Nonnull final AtlasGroupReference atlasGroupReference, @Nonnull final Map<String, Set<String>> attributes )
    {
        this.atlasGroupReference = atlasGroupReference;
        this.attributes = new HashMap<>();
        // Copies every value set. A null set in the given map makes the HashSet constructor throw
        // NullPointerException.
        attributes.forEach( ( key, val ) -> this.attributes.put( key, new HashSet<>( val ) ) );
    }

    /**
     * Declares the concrete reference type so Jackson can build it, then delegates to the copying
     * constructor.
     */
    @JsonCreator
    ImmutableAtlasGroup( @JsonProperty("reference") final ImmutableAtlasGroupReference atlasGroupReference, @JsonProperty("attributes") final Map<String, Set<String>> attributes)
    {
        this((AtlasGroupReference) atlasGroupReference, attributes);
    }

    @Nonnull
    @Override
    public AtlasGroupReference getReference()
    {
        return atlasGroupReference;
    }

    @Nonnull
    @Override
    public Map<String, Set<String>> getAttributes()
    {
        final Map<String, Set<String>> ret = new HashMap<>();
        // Returns a new map of new sets, so changes made by the caller never reach this object.
        attributes.forEach( ( key, value ) -> ret.put( key, new HashSet<>( value ) ) );
        return ret;
    }

    @Nonnull
    @Override
    public Set<String> getAttributeValues( @Nonnull final String key )
    {
        final Collection<String> value = attributes.get( key );
        // A missing key and a key with an empty set both give an immutable empty set. Otherwise a
        // modifiable copy is returned.
        if( value == null || value.isEmpty() )
            return Collections.emptySet();
        else
            return new HashSet<>( value );
    }

    @Override
    public boolean containsKey( @Nonnull final String key )
    {
        // True even for a key whose set is empty, although getAttributeValues returns nothing for
        // that key.
        return attributes.containsKey( key );
    }

    @Nonnull
    @Override
    public Set<String> getAttributeKeys()
    {
        return new HashSet<>( attributes.keySet() );
    }

    /**
     * Left out of JSON because the name is already serialized inside the attributes. Returns null
     * when ATTR_GROUPNAME yields no value.
     */
    @JsonIgnore
    @Override
    public String getGroupName()
    {
       return get("ATTR_GROUPNAME").orElse(null);
    }
}

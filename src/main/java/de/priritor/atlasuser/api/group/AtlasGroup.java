package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes a group as a map of attribute names to sets of values. This interface declares no
 * mutators, and new instances come from builder().
 */
public interface AtlasGroup {

	/**
	 * Each call returns a new, empty builder.
	 */
	public static AtlasGroupBuilder builder() {
		return new AtlasGroupBuilder();
	}

	/**
	 * @return Name of this group.
	 */
	@Nullable
	String getGroupName();

	/**
	 * Reference to this group, containing only the name and the id of the
	 * directory the group is stored in.
	 *
	 * @return Reference to this group. Never <code>null</code>.
	 */
	@Nonnull
	AtlasGroupReference getReference();

	/**
	 * @param name of the attribute.
	 * @return true if the given attribute name is a key of the current group.
	 */
	public boolean containsKey(@Nonnull String name);

	/**
	 * @return The internally stored value map, containing all name/value pairs.
	 */
	public Map<String, Set<String>> getAttributes();

	/**
	 * @return Returns a set of all attribute names for this group.
	 */
	@Nonnull
	@JsonIgnore
	Set<String> getAttributeKeys();

	/**
	 * Attributes can have multiple values assigned. Therefore, this method
	 * returns a set.
	 *
	 * @param name of the attribute to get connected values for.
	 * @return Returns a set of values assigned to the attribute or an empty set
	 *         if this attribute does not exist.
	 */
	@Nonnull
	@JsonIgnore
	Set<String> getAttributeValues(@Nonnull final String name);

	/**
	 * @param name of the attribute to get the first value for.
	 * @return Optional of the first value of all values assigned to a certain
	 *         attribute in case the group has at least one value for this
	 *         attribute assigned. Else, an empty Optional will be returned.
	 */
	@Nonnull
	@JsonIgnore
	public default Optional<String> get(@Nonnull final String name) {
		// This depends on getAttributeValues returning an empty set, not null, for an unknown
		// attribute.
		final Iterator<String> iterator = getAttributeValues(name).iterator();
		// If there are several values, the first is whichever the returned set's iterator yields
		// first, so it depends on that set's ordering.
		if (iterator.hasNext()) {
			return Optional.of(iterator.next());
		} else {
			return Optional.empty();
		}
	}
}

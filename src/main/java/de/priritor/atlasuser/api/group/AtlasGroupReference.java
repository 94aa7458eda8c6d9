package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.impl.group.ImmutableAtlasGroupReference;

import javax.annotation.Nonnull;

/**
 * A simple reference to a group, with the name of the group and the directory id.
 */
public interface AtlasGroupReference {

	/**
	 * Creates a new {@link AtlasGroupReference} from the given group name and
	 * directory id.
	 * 
	 * @param groupName
	 *            Name of group represented by the reference.
	 * @param directoryId
	 *            Id of directory
	 * @return The AtlasGroupReference representing the group name.
	 */
	@Nonnull
	static AtlasGroupReference create(@Nonnull final String groupName, final long directoryId) {
		// The factory sits on the interface so callers can build a reference without depending on
		// the implementation class in the impl package.
		return new ImmutableAtlasGroupReference(groupName, directoryId);
	}

	/**
	 * @return The name of this reference.
	 */
	@Nonnull
	String getGroupName();

	/**
	 * @return The directory id from this reference.
	 */
	long getDirectoryId();
}

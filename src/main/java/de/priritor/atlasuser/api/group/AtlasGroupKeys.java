package de.priritor.atlasuser.api.group;

/**
 * <div class="lead">Collection of all keys, used for {@link AtlasGroup} attributes.</div>
 */
public final class AtlasGroupKeys {
	public final static String ATTRIBUTE_GROUPNAME = "ATTR_GROUPNAME";
	public final static String ATTRIBUTE_MEMBERS = "ATTR_MEMBERS";

	private AtlasGroupKeys() {

	}

	/**
	 * Of the group keys, only the group name counts as unique. ATTRIBUTE_MEMBERS, any other key
	 * and null all give false.
	 */
	public static boolean isUnique(final String attributeName) {
		return ATTRIBUTE_GROUPNAME.equals(attributeName);
	}
}

package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.user.ImmutableAtlasUserReference;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Reference to refer to a user defined by a certain attribute name with a certain attribute value within a certain
 * directory.
 */
public interface AtlasUserReference extends Serializable {

	/**
	 * The attribute to match; isFindById, isFindByName and isFindByEmail compare it against fixed
	 * literals.
	 */
	@Nonnull
	String getFindByAttributeName();

	/**
	 * @return Value of the only attribute that was used to create this userReference.
	 */
	@Nonnull
	String getFindByAttributeValue();

	long getDirectoryId();

	@JsonIgnore
	public default boolean isFindById() {
		// The literal must stay equal to AtlasUserKeys.ATTRIBUTE_ID; it is written out here rather
		// than referencing the constant.
		return getFindByAttributeName().equals("ATTR_ID");
	}

	@JsonIgnore
	public default boolean isFindByName() {
		// The literal must stay equal to AtlasUserKeys.ATTRIBUTE_USERNAME.
		return getFindByAttributeName().equals("ATTR_NAME");
	}

	@JsonIgnore
	public default boolean isFindByEmail() {
		// The literal must stay equal to AtlasUserKeys.ATTRIBUTE_EMAIL.
		return getFindByAttributeName().equals("ATTR_EMAIL");
	}

	/**
	 * Builds a new instance of an {@link AtlasUserReference}, used to find a
	 * single user in the context of a given <code>directoryId</code>, using a value
	 * found in the given attribute (<code>findByAttributeName</code>).
	 * 
	 * @param findByAttributeName
	 *            Name of the attribute to search the user with.
	 * @param findByAttributeValue
	 *            Value of the attribute to find the user. It is converted
	 *            with <code>String.valueOf</code>.
	 * @param directoryId
	 *            Id of the directory the user is searched in.
	 * @return New instance of an {@link AtlasUserReference}
	 */
	@Nonnull
	public static AtlasUserReference create(@Nonnull final String findByAttributeName,
			@Nonnull final Object findByAttributeValue, final long directoryId) {
		// String.valueOf accepts any object; for example, 42L becomes "42", and a null value
		// becomes the four-character string "null" instead of throwing.
		return new ImmutableAtlasUserReference(findByAttributeName, String.valueOf(findByAttributeValue), directoryId);
	}
}

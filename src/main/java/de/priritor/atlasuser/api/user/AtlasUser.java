package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable user as a map of attribute names to value sets, also usable as a
 * java.security.Principal. To change a user, use newBuilder and build a new instance.
 */
@Immutable
public interface AtlasUser extends Principal {

	/**
	 * Jira's attributes start with JIRA_TYPE + ATTRIBUTE_SEPARATOR, which equals
	 * AtlasUserKeys.PREFIX_JIRA.
	 */
	public static final String JIRA_TYPE = "JIRA";

	public static final String ATTRIBUTE_SEPARATOR = ".";

	/**
	 * Jira Service Desk organizations of the user. With the Jira prefix this is
	 * AtlasUserKeys.ATTRIBUTE_JIRA_ORGANIZATIONS.
	 */
	public static final String ATTR_ORGANIZATIONS = "ATTR_ORGANIZATIONS";

	/**
	 * "true" lets missing organizations be created. With the Jira prefix this is
	 * AtlasUserKeys.ATTRIBUTE_JIRA_ORGANIZATIONS_CREATE.
	 */
	public static final String ATTR_ORGANIZATIONS_CREATE = "ATTR_ORGANIZATIONS_CREATE";

	/**
	 * Starts from an empty builder, unlike newBuilder, which copies this user.
	 */
	public static AtlasUserBuilder builder() {
		return new AtlasUserBuilder();
	}

	/**
	 * The builder starts with this user's data. Because the type is immutable, building it
	 * produces a new user and leaves this one unchanged.
	 */
	public default AtlasUserBuilder newBuilder() {
		return new AtlasUserBuilder().from(this);
	}

	/**
	 * @return Returns a reference object used to identify the current user.
	 */
	@Nonnull
	AtlasUserReference getReference();

	/**
	 * @param key
	 *            String of the attribute to check.
	 * @return true if this key is an attribute key of the current user.
	 */
	public boolean containsKey(@Nonnull final String key);

	/**
	 * @return The internally stored value map, containing all name/value pairs.
	 */
	public Map<String, Set<String>> getAttributes();

	/**
	 * Compares this user object with another one. This method is not designed
	 * to return true if two user objects are equal, but returns true if the
	 * current user object is a <strong>complete</strong> subset or a
	 * <strong>complete</strong> superset of the user object that is used for
	 * comparison.
	 * 
	 * With <strong>complete</strong> we mean that all values from the subset
	 * object have to be present in the superset object, and these values have
	 * to be <code>equals</code> to the attribute values of the superset object.
	 * The superset may have more key/value pairs than the subset, but it must
	 * have all values from the subset object in order to return true.
	 * 
	 * Note, this method is not symmetric. In particular, you do not receive the
	 * same result by invoking
	 * <code>superset.isEqualSuperset(subset, attributesToIgnore)</code>. It is
	 * evaluated by checking that the first object contains all key/value pairs
	 * of the second object.
	 * 
	 * @param attributesToIgnore
	 *            Attribute keys to be ignored while comparing.
	 * @param other
	 *            Other AtlasUser to which should be compared with the current
	 *            AtlasUser instance.
	 * @return Returns true if the current user object is a subset/superset of
	 *         the user object used as parameter.
	 */
	public boolean isEqualSuperset(final AtlasUser other, Collection<String> attributesToIgnore);

	/**
	 * Compares this user object with another one. This method is not designed
	 * to return true if two user objects are equal, but returns true if the
	 * current user object is a <strong>complete</strong> subset or a
	 * <strong>complete</strong> superset of the user object that is used for
	 * comparison.
	 * 
	 * With <strong>complete</strong> we mean that all values from the subset
	 * object have to be present in the superset object, and these values have
	 * to be <code>equals</code> to the attribute values of the superset object.
	 * The superset may have more key/value pairs than the subset, but it must
	 * have all values from the subset object in order to return true.
	 * 
	 * Note, this method is not symmetric. In particular, you do not receive the
	 * same result by invoking
	 * <code>superset.isEqualSuperset(subset, attributesToIgnore)</code>. It is
	 * evaluated by checking that the first object contains all key/value pairs
	 * of the second object.
	 * 
	 * @param attributesToIgnore
	 *            Attribute keys to be ignored while comparing.
	 * @param other
	 *            Other AtlasUser to which should be compared with the current
	 *            AtlasUser instance.
	 * @return Returns true if the current user object is a subset/superset of
	 *         the user object used as parameter.
	 */
	public default boolean isEqualSuperset(final AtlasUser other, final String... attributesToIgnore) {
		// A call that passes only other resolves to the one-argument overload, not to this one,
		// because Java prefers the non-varargs method. That overload ignores the timestamp, while
		// an explicit empty array here ignores nothing.
		return isEqualSuperset(other, Arrays.asList(attributesToIgnore));
	}

	/**
	 * Compares this user object with another one, ignoring the timestamp
	 * attribute. This method is not designed
	 * to return true if two user objects are equal, but returns true if the
	 * current user object is a <strong>complete</strong> subset or a
	 * <strong>complete</strong> superset of the user object that is used for
	 * comparison.
	 * 
	 * With <strong>complete</strong> we mean that all values from the subset
	 * object have to be present in the superset object, and these values have
	 * to be <code>equals</code> to the attribute values of the superset object.
	 * The superset may have more key/value pairs than the subset, but it must
	 * have all values from the subset object in order to return true.
	 * 
	 * Note, this method is not symmetric. In particular, you do not receive the
	 * same result by invoking
	 * <code>superset.isEqualSuperset(subset, attributesToIgnore)</code>. It is
	 * evaluated by checking that the first object contains all key/value pairs
	 * of the second object.
	 * 
	 * @param other
	 *            Other AtlasUser to which should be compared with the current
	 *            AtlasUser instance.
	 * @return Returns true if the current user object is a subset/superset of
	 *         the user object used as parameter.
	 */
	public default boolean isEqualSuperset(final AtlasUser other) {
		// The timestamp records the last modification time, so it would differ between users whose
		// other attributes match; it is ignored by default for that reason.
		return isEqualSuperset(other, Collections.singleton(AtlasUserKeys.ATTRIBUTE_TIMESTAMP));
	}

	@JsonIgnore
	public default boolean isActive() {
		// Only the first value is checked. A missing attribute, or any value other than "true" in
		// any letter case, gives false, following Boolean.parseBoolean.
		return Boolean.parseBoolean(get(AtlasUserKeys.ATTRIBUTE_ACTIVE).orElse("false"));
	}

	@JsonIgnore
	public default boolean isAdminOrSysAdmin() {
		// True if either flag reads as "true"; missing flags count as false. The sysadmin flag is
		// read only when the admin flag is not already true.
		return Boolean.parseBoolean(get(AtlasUserKeys.ATTRIBUTE_IS_ADMIN).orElse("false"))
				|| Boolean.parseBoolean(get(AtlasUserKeys.ATTRIBUTE_IS_SYSADMIN).orElse("false"));
	}

	/**
	 * @return Returns a set of all attribute names for this user.
	 */
	@Nonnull
	@JsonIgnore
	Set<String> getAttributeKeys();

	/**
	 * Attributes can have multiple values assigned. Therefore, this method
	 * returns a set.
	 *
	 * @param key
	 *            of the attribute to get values for.
	 * @return Returns a set of values assigned to the attribute or an empty set
	 *         if this attribute does not exist.
	 */
	@Nonnull
	@JsonIgnore
	Set<String> getAttributeValues(@Nonnull final String key);

	/**
	 * @return Optional of the first value of all values assigned to a certain
	 *         attribute in case the user has at least one value for this
	 *         attribute assigned. Else, an empty Optional will be returned.
	 */
	@Nonnull
	@JsonIgnore
	public default Optional<String> get(@Nonnull final String key) {
		// This depends on getAttributeValues returning an empty set, not null, for an unknown
		// attribute.
		final Iterator<String> iterator = getAttributeValues(key).iterator();
		// If there are several values, which one counts as first depends on the returned set's
		// iteration order.
		if (iterator.hasNext()) {
			return Optional.of(iterator.next());
		} else {
			return Optional.empty();
		}
	}
}

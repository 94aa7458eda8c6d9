package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;

import java.util.Optional;

/**
 * Function used to create AtlasUserResults for a given AtlasUser. The function
 * may also return an empty Optional of AtlasUserResult.
 */
@FunctionalInterface
public interface AtlasUserFunction {
	/**
	 * Returning an empty Optional means this user produced no result. The status object is the
	 * same callback that the caller passed to applyToAll.
	 */
	public Optional<AtlasUserResult> apply(AtlasUser user, AtlasUserStatusObject statusObject);
}

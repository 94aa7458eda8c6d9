package de.priritor.atlasuser.api.user;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Lookups by application key. The keys from getAvailableApplicationKeys are the expected input for
 * the other two methods. Group-based access and direct user access come back as separate sets, so
 * full access for a key needs both.
 */
public interface ApplicationAccessAdapter {

	/**
	 * Gives the keys of all available applications. This method may be used to prepare reports and analyses.
	 *
	 * @return Set of application keys.
	 */
	@Nonnull
	Set<String> getAvailableApplicationKeys();

	/**
	 * Gives a set of group names, which are defined as giving access to an application, identified by the provided
	 * key.
	 *
	 * @param applicationKey the key of the application to get groups with access to this application.
	 * @return Set of group names identifying the groups having access to the application, identified by the
	 *         parameter <code>applicationKey</code>.
	 */
	@Nonnull
	Set<String> getGroupsGivingAccess(final String applicationKey);

	/**
	 * Gives a set of user names, which are defined as having direct access to an application, identified by the
	 * provided application key.
	 *
	 * @param applicationKey the key of the application to get users with direct access to this application.
	 * @return Set of user names identifying the users having direct access to the application,
	 *         identified by the parameter <code>applicationKey</code>.
	 */
	@Nonnull
	Set<String> getUsersWithDirectAccess(final String applicationKey);

}

package de.priritor.atlasuser.api.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <div class="lead">Collection of all keys, used for {@link AtlasUser}
 * attributes. It contains keys used in other applications as well as local keys
 * and keys used for unique directory properties.</div>
 */
public final class AtlasUserKeys {
	// useful user Attributes
	public final static String ATTRIBUTE_EMAIL = "ATTR_EMAIL";
	public final static String ATTRIBUTE_FULLNAME = "ATTR_FULLNAME";
	public final static String ATTRIBUTE_FIRSTNAME = "ATTR_FIRSTNAME";
	public final static String ATTRIBUTE_LASTNAME = "ATTR_LASTNAME";
	/**
	 * The stored key is "ATTR_NAME", not "ATTR_USERNAME", and AtlasUserReference.isFindByName
	 * compares against that literal.
	 */
	public final static String ATTRIBUTE_USERNAME = "ATTR_NAME";
	public final static String ATTRIBUTE_NEW_USERNAME = "ATTR_NEW_NAME";
	/**
	 * AtlasUserReference.isFindById compares against this literal value, so changing it here alone
	 * breaks that check.
	 */
	public final static String ATTRIBUTE_ID = "ATTR_ID";
	public final static String ATTRIBUTE_USER_KEY = "ATTR_USER_KEY";
	public final static String ATTRIBUTE_ADDITIONAL_ID = "ATTR_ADDITIONAL_ID";
	public final static String ATTRIBUTE_ACTIVE = "ATTR_ACTIVE";
	public final static String ATTRIBUTE_IS_IGNORE_ACTIVE_ON_UPDATE = "ATTR_IS_IGNORE_ACTIVE_ON_UPDATE";
	public final static String ATTRIBUTE_GROUPS = "ATTR_GROUPS";
	public final static String ATTRIBUTE_IS_CREATE_GROUPS = "ATTR_IS_CREATE_GROUPS";
	public final static String ATTRIBUTE_IS_KEEP_GROUPS = "ATTR_IS_KEEP_GROUPS";
	public final static String ATTRIBUTE_GROUPS_TO_KEEP = "ATTR_GROUPS_TO_KEEP";
	public final static String ATTRIBUTE_PASSWORD = "ATTR_PASSWORD";

	/**
	 * Timestamp corresponding to the last modification time of an
	 * {@link AtlasUser}.
	 */
	public final static String ATTRIBUTE_TIMESTAMP = "ATLAS_USER_TIMESTAMP";
	/**
	 * These keys do not follow the ATTR_ naming; their exact spelling, including case and dots, is
	 * the key and must not be normalised.
	 */
	public final static String ATTRIBUTE_LAST_AUTHENTICATED = "lastAuthenticated";
	public final static String ATTRIBUTE_BITBUCKET_LAST_AUTHENTICATED = "ATTR_BITBUCKET_LAST_AUTHENTICATED";
	public final static String ATTRIBUTE_CONFLUENCE_LAST_AUTHENTICATED = "ATTR_CONFLUENCE_LAST_AUTHENTICATED";
	public final static String ATTRIBUTE_LOGIN_COUNT = "login.count";
	public final static String ATTRIBUTE_LOGIN_LAST_LOGIN_MILLIS = "login.lastLoginMillis";
	public final static String ATTRIBUTE_LAST_ACTIVITY_MILLIS = "lastActivityMillis";

	/**
	 * Contains the timestamp, when an {@link AtlasUser} object last time consolidated its last authentication
	 * information from the different applications.
	 */
	public final static String ATTRIBUTE_LAST_AUTH_CONSOLIDATED = "ATTR_LAST_AUTH_CONSOLIDATED";

	/**
	 * In contrast to {@value #ATTRIBUTE_LAST_AUTH_CONSOLIDATED} which reflects the last time the users last
	 * authentication information was consolidated from the different applications,
	 * {@value #ATTRIBUTE_LAST_KNOWN_ACTIVITY} contains the last known authentication information for this user.
	 */
	public final static String ATTRIBUTE_LAST_KNOWN_ACTIVITY = "ATTR_LAST_KNOWN_ACTIVITY";

	/**
	 * Marks a user as anonymized.
	 */
	public final static String ATTRIBUTE_IS_ANONYMIZED = "ATTR_IS_ANONYMIZED";

	public final static String PREVIOUS_LOGIN_MILLIS = "login.previousLoginMillis";
	public final static String CURRENT_FAILED_COUNT = "login.currentFailedCount";

	public final static String ATTRIBUTE_IS_ADMIN = "ATTR_IS_ADMIN";
	public final static String ATTRIBUTE_IS_SYSADMIN = "ATTR_IS_SYSADMIN";

	public final static String PREFIX_CONFLUENCE = "CONFLUENCE.";
	public final static String PREFIX_JIRA = "JIRA.";

	/**
	 * Built from PREFIX_JIRA, so the values are "JIRA.ATTR_ORGANIZATIONS_CREATE" and
	 * "JIRA.ATTR_ORGANIZATIONS".
	 */
	public final static String ATTRIBUTE_JIRA_ORGANIZATIONS_CREATE = PREFIX_JIRA + "ATTR_ORGANIZATIONS_CREATE";
	public final static String ATTRIBUTE_JIRA_ORGANIZATIONS = PREFIX_JIRA + "ATTR_ORGANIZATIONS";

	public final static String PREFIX_BITBUCKET = "BITBUCKET.";
	/**
	 * These three prefixes are private, so outside code sees them only through
	 * APPLICATION_PREFIXES.
	 */
	private final static String PREFIX_BAMBOO = "BAMBOO.";
	private final static String PREFIX_FECRU = "FECRU.";
	private final static String PREFIX_NOOP = "NOOP.";
	public final static String PREFIX_COMMUNARDO_UP = "COMMUNARDO_UP.";

	/**
	 * Unmodifiable, in declaration order, with seven entries. Every prefix ends in a dot, so a
	 * prefix test for "JIRA." does not match a name such as "JIRAX".
	 */
	public final static List<String> APPLICATION_PREFIXES = Collections.unmodifiableList(Arrays.asList(PREFIX_CONFLUENCE, PREFIX_JIRA, PREFIX_BITBUCKET, PREFIX_BAMBOO, PREFIX_FECRU, PREFIX_NOOP, PREFIX_COMMUNARDO_UP));

	/**
	 * Sentinel directory ids with distinct negative values. ANY_DIRECTORY and
	 * NO_TIMESTAMP_AVAILABLE share the value -1 but mean different things, so they must not be
	 * compared with each other.
	 */
	public final static long ANY_DIRECTORY = -1L;
	public final static long NO_DIRECTORY = -2L;
	public final static long ALL_DIRECTORIES = -3L;
	public final static String ANY_APPLICATION = "ANY_APPLICATION";
	public final static String NO_APPLICATION = "NO_APPLICATION";

	/*
	 * Application keys in crowd.
	 */
	public final static String APPLICATION_KEY_CONFLUENCE = "conf";
	/**
	 * "stash" is the application key for Bitbucket and is unrelated to PREFIX_BITBUCKET, which is
	 * used in attribute names.
	 */
	public final static String APPLICATION_KEY_BITBUCKET = "stash";

	/*
	 * Flag to inform AtlasSynch modules, that there is no timestamp available in the current module.
	 */
	public final static Long NO_TIMESTAMP_AVAILABLE = -1L;

	private AtlasUserKeys() {

	}

	/**
	 * ATTR_ID, ATTR_USER_KEY and ATTR_NAME count as unique. Email does not, and null gives false.
	 */
	public static boolean isUnique(final String attributeName) {
		return ATTRIBUTE_ID.equals(attributeName) || ATTRIBUTE_USER_KEY.equals(attributeName) || ATTRIBUTE_USERNAME.equals(attributeName);
	}

}

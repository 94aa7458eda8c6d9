/*
 * Maps Confluence user data to and from AtlasUser attributes. Reading collects the user key,
 * profile properties under "CONFLUENCE.UD.", the content properties that were asked for under
 * "CONFLUENCE.CP." and the last login time, then hands off to the Communardo profile and profile
 * picture adapters. Writing goes the other way: it strips the prefix, removes a property when its
 * attribute has no values, truncates long values, and writes only values that differ. Each write
 * marks the result UPDATED unless it is already ADDED. The profile key list is built once in the
 * constructor and shared by reads and getKeys.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceApplicationAttributeAdapter.class);
    private final UserDetailsManager userDetailsManager;
    /**
     * Attribute keys for profile properties take the form "CONFLUENCE.UD." followed by the key, so
     * a profile key k appears as CONFLUENCE.UD.k.
     */
    private static final String PREFIX_USER_DETAILS = "UD.";
    private static final String PREFIX_CONTENT_PROPERTY = "CP.";

    // ------------------- CONFLUENCE SPECIFIC KEYS -------------------

    /**
     * Attribute key formerly used to supply a Confluence user key on creation;
     * it is rejected by {@link #prepareForCreate}.
     */
    public static final String ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION = "CONFLUENCE.createWithThisKey";
    /**
     * Values of this length or longer are cut before they are written, so a 300-character value is
     * stored as its first 254 characters.
     */
    private static final int MAX_SIZE = 254;
    private final UserAccessor userAccessor;
    /**
     * Unqualified profile keys, gathered once at construction from all profile groups and never
     * rebuilt afterwards.
     */
    private final Collection<String> userDetailsKeys;
    /**
     * The same keys with the "CONFLUENCE.UD." prefix. getKeys returns these, so content-property
     * keys are not advertised.
     */
    private final List<String> qualifiedKeys;
    private final ContentPropertyManager contentPropertyManager;
    private final PersonalInformationManager personalInformationManager;
    private final LoginManager loginManager;
    private final CommunardoUserProfileAdapter communardoUserProfileAdapter;
    private final ConfluenceIndexer confluenceIndexer;
    private final ConfluenceProfilePictureAdapter confluenceProfilePictureAdapter;

    @Autowired
    public ConfluenceApplicationAttributeAdapter(@ConfluenceImport UserDetailsManager userDetailsManager,
            @ConfluenceImport UserAccessor userAccessor,
            @ConfluenceImport ContentPropertyManager contentPropertyManager,
            @ConfluenceImport PersonalInformationManager personalInformationManager,
            @ConfluenceImport LoginManager loginManager, @ConfluenceImport ConfluenceIndexer confluenceIndexer,
            CommunardoUserProfileAdapter communardoUserProfileAdapter,
            ConfluenceProfilePictureAdapter confluenceProfilePictureAdapter) {
        this.userDetailsManager = userDetailsManager;
        this.userAccessor = userAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.loginManager = loginManager;
        this.communardoUserProfileAdapter = communardoUserProfileAdapter;
        this.confluenceIndexer = confluenceIndexer;
        this.confluenceProfilePictureAdapter = confluenceProfilePictureAdapter;
        // This must run after userDetailsManager is assigned, because getUserDetailsKeys reads it.
        // qualifiedKeys in turn is derived from userDetailsKeys.
        userDetailsKeys = getUserDetailsKeys();
        qualifiedKeys = userDetailsKeys.stream().map(key -> "CONFLUENCE." + PREFIX_USER_DETAILS + key).collect(
                Collectors.toList());
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.CONFLUENCE;
    }

    @Override
    public Collection<String> getKeys() {
        return qualifiedKeys;
    }

    @Nullable
    @Override
    public String getUsernameForKey(@Nonnull String key) {
        // The argument is a Confluence user key string, not a username. The method returns null
        // when no existing user has that key.
        final ConfluenceUser confluenceUser = userAccessor.getExistingUserByKey(new UserKey(key));
        if (confluenceUser == null) {
            return null;
        }
        return confluenceUser.getName();
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder,
            Collection<String> knownKeys) {
        // Precondition: the Crowd user's name resolves to a Confluence user, because the result is
        // used without a null check.
        final ConfluenceUser confluenceUser = userAccessor.getUserByName(crowdUser.getName());

        // The Communardo and picture adapters below are also addressed by this user key rather
        // than by the username.
        atlasUserBuilder.with("ATTR_USER_KEY", confluenceUser.getKey().getStringValue());
        // Every profile key is queried, and only non-null values become attributes.
        userDetailsKeys.forEach(key -> {
            final String value = userDetailsManager.getStringProperty(confluenceUser, key);
            if (value != null) {
                atlasUserBuilder.with("CONFLUENCE." + PREFIX_USER_DETAILS + key, value);
            }
        });

        // Unlike profile properties, content properties are read only for the keys requested in
        // knownKeys.
        readContentProperties(confluenceUser, atlasUserBuilder, knownKeys);

        final long lastAuthenticated = getLastAuthenticatedFromApplicationLevel(crowdUser);
        // Only a positive millisecond timestamp is stored, as its decimal string. Otherwise no
        // attribute is added.
        if (lastAuthenticated > 0) {
            atlasUserBuilder.with("ATTR_CONFLUENCE_LAST_AUTHENTICATED", String.valueOf(lastAuthenticated));
        }

        // read Communardo user profile
        communardoUserProfileAdapter.readProfileAttributes(confluenceUser.getKey().getStringValue(), atlasUserBuilder);
        confluenceProfilePictureAdapter.readProfilePictureAttributes(confluenceUser.getKey().getStringValue(), atlasUserBuilder);

        return atlasUserBuilder;
    }

    @Override
    public long getLastAuthenticatedFromApplicationLevel(User crowdUser) {
        // A missing login record or a missing last-success date both yield NO_TIMESTAMP_AVAILABLE.
        final LoginInfo loginInfo = loginManager.getLoginInfo(crowdUser.getName());
        if (loginInfo != null) {
            final Date lastSuccessfulLoginDate = loginInfo.getLastSuccessfulLoginDate();
            if (lastSuccessfulLoginDate != null) {
                return lastSuccessfulLoginDate.getTime();
            }
        }
        return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser,
            AtlasUserResultBuilder resultBuilder) {

        // This has the same precondition as reading: the name must resolve to a Confluence user.
        final ConfluenceUser confluenceUser = userAccessor.getUserByName(crowdUser.getName());

        // Order: user details, then content properties, then the Communardo profile, then the
        // profile picture. Each step may mark the result UPDATED.
        updateUserDetails(atlasUser, confluenceUser, resultBuilder);
        updateContentProperties(atlasUser, confluenceUser, resultBuilder);
        communardoUserProfileAdapter.updateProfileAttributes(confluenceUser.getKey().getStringValue(), atlasUser, resultBuilder);
        confluenceProfilePictureAdapter.updateProfilePicture(atlasUser, confluenceUser.getKey().getStringValue(), resultBuilder);
        return resultBuilder;
    }

    private void updateUserDetails(AtlasUser atlasUser, ConfluenceUser confluenceUser,
            AtlasUserResultBuilder resultBuilder) {
        // Only CONFLUENCE.UD. attributes are handled here, so CONFLUENCE.UD.k writes profile
        // property k. The key is not checked against userDetailsKeys.
        atlasUser.getAttributeKeys()
                .stream()
                .filter(key -> key.startsWith("CONFLUENCE." + PREFIX_USER_DETAILS))
                .forEach(key -> {
                    final String strippedKey = key.substring(
                            ("CONFLUENCE." + PREFIX_USER_DETAILS).length());
                    final Set<String> values = atlasUser.getAttributeValues(key);
                    // An attribute that is present with no values deletes the property instead of
                    // leaving it unchanged.
                    if (values.isEmpty()) {
                        userDetailsManager.removeProperty(confluenceUser, strippedKey);
                        return;
                    }

                    // When there are several values, the set's iteration order decides which one
                    // is kept.
                    String atlasUserValue = values.iterator().next();
                    if (values.size() > 1) {
                        logger.warn("{} contains more than one value, using {}", key, atlasUserValue);
                    }
                    if (atlasUserValue.length() >= MAX_SIZE) {
                        atlasUserValue = atlasUserValue.substring(0, MAX_SIZE);
                        logger.warn("Trimmed value for {} to {}", key, atlasUserValue);
                    }

                    final String currentValue = userDetailsManager.getStringProperty(confluenceUser, strippedKey);
                    // Writing only on a real change keeps unchanged users from being reported as
                    // UPDATED. An ADDED result stays ADDED so that a new user is not relabelled.
                    if (!Objects.equals(atlasUserValue, currentValue)) {
                        userDetailsManager.setStringProperty(confluenceUser, strippedKey, atlasUserValue);
                        if (resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                            resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                        }
                    }
                });
    }

    private void readContentProperties(ConfluenceUser confluenceUser, AtlasUserBuilder atlasUserBuilder,
            Collection<String> knownKeys) {
        // knownKeys is narrowed to bare content-property names. When none were requested, no
        // lookups happen.
        final Collection<String> filteredKeys = filterContentPropertyKeys(knownKeys);
        if (filteredKeys.isEmpty()) {
            return;
        }
        final UserKey userKey = confluenceUser.getKey();
        // This check comes before getOrCreatePersonalInformation, so reading never creates
        // personal information for a user who has none.
        if (!personalInformationManager.hasPersonalInformation(userKey)) {
            return;
        }
        final PersonalInformation personalInformation = personalInformationManager
                .getOrCreatePersonalInformation(confluenceUser);

        for (final String key : filteredKeys) {
            final String value = contentPropertyManager.getTextProperty(personalInformation, key);
            if (value != null) {
                atlasUserBuilder.with("CONFLUENCE." + PREFIX_CONTENT_PROPERTY + key, value);
            }
        }
    }

    private void updateContentProperties(AtlasUser atlasUser, ConfluenceUser confluenceUser,
            AtlasUserResultBuilder resultBuilder) {
        // The keys are collected first so that personal information is fetched or created only
        // when at least one CONFLUENCE.CP. attribute is supplied.
        final List<String> contentPropertyKeys = atlasUser.getAttributeKeys()
                .stream()
                .filter(key -> key.startsWith("CONFLUENCE." + PREFIX_CONTENT_PROPERTY))
                .collect(Collectors.toList());
        if (contentPropertyKeys.isEmpty()) {
            return;
        }
        final PersonalInformation personalInformation = personalInformationManager
                .getOrCreatePersonalInformation(confluenceUser);
        boolean propChanged = false;
        for (final String key : contentPropertyKeys) {
            final String strippedKey = key.substring(("CONFLUENCE." + PREFIX_CONTENT_PROPERTY).length());
            final Set<String> values = atlasUser.getAttributeValues(key);
            if (values.isEmpty()) {
                // A removal does not set propChanged or mark the result, so a run that only
                // removes properties triggers no reindex.
                contentPropertyManager.removeProperty(personalInformation,
                        strippedKey);
                continue;
            }

            String atlasUserValue = values.iterator().next();
            if (values.size() > 1) {
                logger.warn("{} contains more than one value, using {}", key, atlasUserValue);
            }
            if (atlasUserValue.length() >= MAX_SIZE) {
                atlasUserValue = atlasUserValue.substring(0, MAX_SIZE);
                logger.warn("Trimmed value for {} to {}", key, atlasUserValue);
            }

            final String currentValue = contentPropertyManager.getTextProperty(
                    personalInformation, strippedKey);
            if (!Objects.equals(atlasUserValue, currentValue)) {
                contentPropertyManager.setTextProperty(
                        personalInformation, strippedKey, atlasUserValue);
                if (resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                    resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                }
                propChanged = true;
            }
        }
        // Reindexing happens once after the loop, so there is one index call however many
        // properties changed.
        if (propChanged) {
            confluenceIndexer.index(personalInformation);
        }
    }

    /**
     * ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION is no longer supported.
     */
    @Override
    public AtlasUserResultBuilder prepareForCreate(AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder) {
        // Only the presence of the key matters, not its value. Without it, the builder is returned
        // unchanged.
        if (!atlasUser.containsKey(ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION)) {
            return resultBuilder;
        }

        // The failure is recorded on the builder rather than thrown, so creation fails through the
        // returned result.
        resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString(
                "Key " + ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION
                        + " is no longer supported.");
        return resultBuilder;
    }

    private Collection<String> getUserDetailsKeys() {
        final List<String> ret = new ArrayList<>();
        // Keys from all groups are concatenated in group order. A key that appears in two groups
        // is listed twice.
        userDetailsManager.getProfileGroups().forEach(group -> ret.addAll(userDetailsManager.getProfileKeys(group)));
        return Collections.unmodifiableCollection(ret);
    }

    @Override
    public boolean canSearchMembershipsForMultipleGroups() {
        return false;
    }

    @Nonnull
    public static Collection<String> filterContentPropertyKeys(@Nullable Collection<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> returnList = new ArrayList<>();
        for (final String key : keys) {
            if (key.startsWith("CONFLUENCE." + PREFIX_CONTENT_PROPERTY)) {
                returnList.add(key
                        .substring("CONFLUENCE.".length() + PREFIX_CONTENT_PROPERTY.length()));
            }
        }
        return returnList;
    }

}

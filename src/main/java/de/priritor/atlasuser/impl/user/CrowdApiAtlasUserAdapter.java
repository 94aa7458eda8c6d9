/*
 * Reads and writes users through Crowd's DirectoryManager. readUser assembles an AtlasUser from
 * the Crowd user's core fields and attributes, its direct groups, the product's attributes, the
 * admin flags and the last known activity. Every lookup goes through findUniqueUser, which
 * searches by name, by the product's user key, through a prebuilt AttributeIndex, or by scanning
 * whole directories. Writes validate first, then apply in order: rename, core fields, password,
 * Crowd attributes, groups, product attributes, and finally the timestamp. Single-user operations
 * collect their outcome and any exception in an AtlasUserResultBuilder, while buildIndex,
 * applyToAll and search throw instead.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.LicenseCountProvider;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserValidator;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.commons.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Crowd-backed AtlasUserAdapter. Core attributes map onto the Crowd user's fields, ATTR_GROUPS onto
 * its direct memberships in its own directory, and every other attribute onto a Crowd user
 * attribute, except the product's own attributes, which the ApplicationAttributeAdapter reads and
 * writes. Operations report failures inside their result and do not throw.
 */
@Component
@ExportAsService(AtlasUserAdapter.class)
public class CrowdApiAtlasUserAdapter implements AtlasUserAdapter {

    /**
     * Only used for debug output: missing permissions, activity values that are not numbers, and
     * users that vanished after a search.
     */
    private static final Logger logger = LoggerFactory.getLogger(CrowdApiAtlasUserAdapter.class);

    /**
     * Keys stored in the Crowd user's own fields (the password only written), or, for ATTR_GROUPS,
     * as memberships.
     */
    private static final List<String> CORE_KEYS = List.of(AtlasUserKeys.ATTRIBUTE_USERNAME, AtlasUserKeys.ATTRIBUTE_EMAIL,
            AtlasUserKeys.ATTRIBUTE_FULLNAME, AtlasUserKeys.ATTRIBUTE_FIRSTNAME, AtlasUserKeys.ATTRIBUTE_LASTNAME,
            AtlasUserKeys.ATTRIBUTE_ACTIVE, AtlasUserKeys.ATTRIBUTE_ID, AtlasUserKeys.ATTRIBUTE_PASSWORD, AtlasUserKeys.ATTRIBUTE_GROUPS);

    /**
     * Keys that steer an operation and are never stored, keys that are read from elsewhere, and
     * the timestamp, which the adapter writes itself.
     */
    private static final List<String> NOT_STORED_KEYS = List.of(AtlasUserKeys.ATTRIBUTE_NEW_USERNAME,
            AtlasUserKeys.ATTRIBUTE_IS_CREATE_GROUPS, AtlasUserKeys.ATTRIBUTE_IS_KEEP_GROUPS, AtlasUserKeys.ATTRIBUTE_GROUPS_TO_KEEP,
            AtlasUserKeys.ATTRIBUTE_IS_IGNORE_ACTIVE_ON_UPDATE, AtlasUserKeys.ATTRIBUTE_USER_KEY, AtlasUserKeys.ATTRIBUTE_IS_ADMIN,
            AtlasUserKeys.ATTRIBUTE_IS_SYSADMIN, AtlasUserKeys.ATTRIBUTE_LAST_KNOWN_ACTIVITY, AtlasUserKeys.ATTRIBUTE_TIMESTAMP,
            AtlasUserKeys.ATTRIBUTE_CONFLUENCE_LAST_AUTHENTICATED, AtlasUserKeys.ATTRIBUTE_BITBUCKET_LAST_AUTHENTICATED);

    /**
     * Keys that start with this prefix are never written as Crowd attributes by
     * updateCrowdAttributes; isCrowdAttribute skips them.
     */
    private static final String PREFIX_PROFILE_PICTURE = "ATTR_PROFILE_PICTURE_";

    /**
     * Crowd user attributes holding a last activity, in epoch milliseconds.
     */
    private static final List<String> ACTIVITY_KEYS = List.of(AtlasUserKeys.ATTRIBUTE_LAST_AUTHENTICATED,
            AtlasUserKeys.ATTRIBUTE_LOGIN_LAST_LOGIN_MILLIS, AtlasUserKeys.ATTRIBUTE_LAST_ACTIVITY_MILLIS);

    /**
     * Does every Crowd read and write: user and group lookups, searches, attribute storage,
     * memberships, renames and removals.
     */
    private final DirectoryManager directoryManager;
    /**
     * Gives the directory ids in search order, tells whether an id exists and picks the first
     * writable directory for a create.
     */
    private final DirectoryAdapter directoryAdapter;
    /**
     * Supplies the product-specific part of a user: extra keys, user-key lookup, prefixed
     * attributes, product-level last authentication and the create hook.
     */
    private final ApplicationAttributeAdapter applicationAttributeAdapter;
    private final LicenseCountProvider licenseCountProvider;
    /**
     * When null, validate() passes every user unchecked.
     */
    @Nullable
    private final AtlasUserValidator atlasUserValidator;
    /**
     * When null, hasAccess is false for every key. A filter that lists NO_APPLICATION then lets
     * every user through, and any other non-null filter marks every user as FILTERED.
     */
    @Nullable
    private final ApplicationAccessAdapter applicationAccessAdapter;
    /**
     * When null, readUser sets neither ATTR_IS_ADMIN nor ATTR_IS_SYSADMIN.
     */
    @Nullable
    private final PermissionChecker permissionChecker;

    /**
     * The validator, the access adapter and the permission checker are optional, as not every
     * product has them.
     */
    @Autowired
    public CrowdApiAtlasUserAdapter(@ComponentImport final DirectoryManager directoryManager,
                                    final DirectoryAdapter directoryAdapter,
                                    final ApplicationAttributeAdapter applicationAttributeAdapter,
                                    final LicenseCountProvider licenseCountProvider,
                                    @Nullable final AtlasUserValidator atlasUserValidator,
                                    @Nullable final ApplicationAccessAdapter applicationAccessAdapter,
                                    @Nullable final PermissionChecker permissionChecker) {
        this.directoryManager = directoryManager;
        this.directoryAdapter = directoryAdapter;
        this.applicationAttributeAdapter = applicationAttributeAdapter;
        this.licenseCountProvider = licenseCountProvider;
        this.atlasUserValidator = atlasUserValidator;
        this.applicationAccessAdapter = applicationAccessAdapter;
        this.permissionChecker = permissionChecker;
    }

    // ------------------------------------------------------------------ single users

    /**
     * The user is created in the reference's directory, or for ANY_DIRECTORY in the first writable
     * one. The application filter does not apply, as there is no user yet to test.
     */
    @Override
    public AtlasUserResultBuilder createAndReturnBuilder(@Nonnull final AtlasUser candidate, final long timeStamp,
                                                         @Nullable final AttributeIndex attributeIndex,
                                                         @Nullable final Collection<String> applicationIdFilter) {
        // The result is keyed by the candidate's reference and records the input, so early returns
        // already carry it.
        final AtlasUserResultBuilder resultBuilder = new AtlasUserResultBuilder(candidate.getReference()).inputUser(candidate);
        // The product's hook runs first, and the || short-circuits, so the validator is not called
        // once the hook has set a failure. validate is called with create=true and rename=false,
        // which runs validateForCreate and then validateForUpdate.
        if (applicationAttributeAdapter.prepareForCreate(candidate, resultBuilder).isFailure()
                || !validate(candidate, resultBuilder, true, false)) {
            return resultBuilder;
        }
        final String username = candidate.getName();
        // A missing or blank name ends the create before any directory is read or written.
        if (username == null || username.trim().isEmpty()) {
            return resultBuilder.errorType(AtlasUserResult.ErrorType.DIRECTORY_NOT_FOUND).errorString("ATTR_NAME is needed to create a user");
        }

        try {
            // Uniqueness is checked in every directory in search order, not just the target one. A
            // name held in any directory blocks the create with NOT_UNIQUE.
            final Optional<UserWithAttributes> existingUser = findByName(directoryIds(AtlasUserKeys.ANY_DIRECTORY), username);
            if (existingUser.isPresent()) {
                return resultBuilder.errorType(AtlasUserResult.ErrorType.NOT_UNIQUE)
                        .errorString("User " + username + " exists already in directory " + existingUser.get().getDirectoryId());
            }
            final long directoryId;
            // An explicit directory in the reference is used as given. Only ANY_DIRECTORY asks the
            // directory adapter for one.
            if (candidate.getReference().getDirectoryId() != AtlasUserKeys.ANY_DIRECTORY) {
                directoryId = candidate.getReference().getDirectoryId();
            } else {
                try {
                    directoryId = directoryAdapter.getFirstWritableDirectoryId();
                } catch (AtlasUserRuntimeException e) {
                    // A runtime failure while picking a writable directory becomes a
                    // DIRECTORY_NOT_FOUND result carrying that exception's message.
                    return resultBuilder.errorType(AtlasUserResult.ErrorType.DIRECTORY_NOT_FOUND).errorString(e.getMessage());
                }
            }

            final UserTemplate userTemplate = new UserTemplate(username, directoryId);
            // Active is the default. setCoreFields with setActive=true overrides it only when the
            // candidate holds ATTR_ACTIVE. Its changed-flag is ignored here, because everything is
            // new on a create.
            userTemplate.setActive(true);
            setCoreFields(userTemplate, candidate, true);
            final String password = candidate.get(AtlasUserKeys.ATTRIBUTE_PASSWORD).orElse(null);
            // Without ATTR_PASSWORD the user is added with a null credential.
            directoryManager.addUser(directoryId, userTemplate, password == null ? null : new PasswordCredential(password));
            // The operation is set once the Crowd user exists, before the attributes, groups and
            // product data are written.
            resultBuilder.operation(AtlasUserResult.Operation.ADDED);

            // The user is read back with its attributes. updateCrowdAttributes compares against
            // the stored keys and values, and updateGroups needs the user's directory and name.
            final UserWithAttributes crowdUser = directoryManager.findUserWithAttributesByName(directoryId, username);
            updateCrowdAttributes(crowdUser, candidate);
            updateGroups(crowdUser, candidate, resultBuilder);
            applicationAttributeAdapter.updateApplicationAttributes(crowdUser, candidate, resultBuilder);
            // A create always stores the timestamp, whereas an update stores it only when the
            // operation ends as UPDATED.
            storeTimestamp(crowdUser, timeStamp);
            // The result is read from Crowd again after all writes, so it shows what was stored.
            // Only the candidate's keys are passed as known product keys.
            resultBuilder.resultingUser(readUser(directoryManager.findUserWithAttributesByName(directoryId, username), candidate.getAttributeKeys()));
        } catch (Exception e) {
            // Every exception, including the checked Crowd ones, is turned into result data, so
            // this method itself never throws.
            ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
        return resultBuilder;
    }

    @Nonnull
    @Override
    public AtlasUserResult readFirstUniqueUser(@Nonnull final AtlasUserReference candidate, @Nullable final AttributeIndex attributeIndex,
                                               @Nullable final Collection<String> applicationIdFilter) {
        final AtlasUserResultBuilder resultBuilder = new AtlasUserResultBuilder(candidate);
        try {
            // A user that is not found, or that is not unique, arrives here as an exception and is
            // mapped into the result.
            final UserWithAttributes crowdUser = findUniqueUser(candidate, attributeIndex);
            // A filtered user yields FILTERED with no resultingUser, so its data is not returned.
            if (isFiltered(crowdUser, applicationIdFilter)) {
                return resultBuilder.operation(AtlasUserResult.Operation.FILTERED).build();
            }
            // knownKeys is null, so product attributes that are only read on request are left out.
            resultBuilder.resultingUser(readUser(crowdUser, null));
        } catch (Exception e) {
            ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
        return resultBuilder.build();
    }

    /**
     * Validation runs before anything is written: validateForRenaming when ATTR_NEW_NAME, else
     * ATTR_NAME, asks for another name, then validateForUpdate. Only the keys the candidate holds
     * are changed.
     */
    @Nonnull
    @Override
    public AtlasUserResultBuilder updateAndReturnBuilder(@Nonnull final AtlasUser candidate, final long timeStamp,
                                                         @Nullable final AttributeIndex attributeIndex,
                                                         @Nullable final Collection<String> applicationIdFilter) {
        final AtlasUserResultBuilder resultBuilder = new AtlasUserResultBuilder(candidate.getReference()).inputUser(candidate);
        try {
            // The existing user is located first. Its directory, not the reference's, decides
            // where all later writes go.
            UserWithAttributes crowdUser = findUniqueUser(candidate.getReference(), attributeIndex);
            // The initial state is read with the candidate's keys, so the result can show the
            // before and after values of the same attributes.
            final AtlasUser initialUser = readUser(crowdUser, candidate.getAttributeKeys());
            resultBuilder.initialUser(initialUser);
            if (isFiltered(crowdUser, applicationIdFilter)) {
                // A filtered user is not changed; its current state is reported as both the
                // initial and the resulting user.
                return resultBuilder.operation(AtlasUserResult.Operation.FILTERED).resultingUser(initialUser);
            }

            // Taken from the found user, so a reference with ANY_DIRECTORY still writes into one
            // concrete directory.
            final long directoryId = crowdUser.getDirectoryId();
            // The validators see the user in the directory it was found in.
            final AtlasUser userToValidate = new AtlasUserBuilder().from(candidate)
                    .findBy(AtlasUserReference.create(candidate.getReference().getFindByAttributeName(),
                            candidate.getReference().getFindByAttributeValue(), directoryId))
                    .build();
            // ATTR_NEW_NAME takes precedence over ATTR_NAME. If the found user is "alice" and the
            // candidate holds ATTR_NAME "Alice", the names match ignoring case and there is no
            // rename. If it holds "bob", the user is renamed to "bob".
            final String newName = candidate.get(AtlasUserKeys.ATTRIBUTE_NEW_USERNAME)
                    .orElse(candidate.get(AtlasUserKeys.ATTRIBUTE_USERNAME).orElse(null));
            final boolean rename = newName != null && !newName.equalsIgnoreCase(crowdUser.getName());
            if (!validate(userToValidate, resultBuilder, false, rename)) {
                return resultBuilder;
            }

            boolean changed = false;
            if (rename) {
                // After the rename the user is read again under the new name. Every later write
                // and the final read use crowdUser.getName(), which must be the new name.
                directoryManager.renameUser(directoryId, crowdUser.getName(), newName);
                crowdUser = directoryManager.findUserWithAttributesByName(directoryId, newName);
                changed = true;
            }

            // The template starts as a copy of the current user, so the core fields the candidate
            // lacks keep their stored values.
            final UserTemplate userTemplate = new UserTemplate(crowdUser);
            // With ATTR_IS_IGNORE_ACTIVE_ON_UPDATE "true", the active flag is left alone even if
            // the candidate holds ATTR_ACTIVE.
            final boolean ignoreActive = Boolean.parseBoolean(candidate.get(AtlasUserKeys.ATTRIBUTE_IS_IGNORE_ACTIVE_ON_UPDATE).orElse("false"));
            // updateUser is only called when one of the six compared core fields actually differs.
            if (setCoreFields(userTemplate, candidate, !ignoreActive)) {
                directoryManager.updateUser(directoryId, userTemplate);
                changed = true;
            }
            final Optional<String> password = candidate.get(AtlasUserKeys.ATTRIBUTE_PASSWORD);
            if (password.isPresent()) {
                // A given password is always written and counts as a change, even if it equals the
                // stored one.
                directoryManager.updateUserCredential(directoryId, crowdUser.getName(), new PasswordCredential(password.get()));
                changed = true;
            }
            // |= evaluates the right side every time. Attributes and groups are therefore always
            // written, even when an earlier step already changed something.
            changed |= updateCrowdAttributes(crowdUser, candidate);
            changed |= updateGroups(crowdUser, candidate, resultBuilder);
            if (changed) {
                // With no Crowd-side change the operation stays NOT_MODIFIED, unless the product
                // adapter changes it next.
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
            }
            // Runs after the UPDATED decision. The product adapter may set the operation itself,
            // and the following check then sees its choice.
            applicationAttributeAdapter.updateApplicationAttributes(crowdUser, candidate, resultBuilder);
            // The timestamp is stored for any update that ends as UPDATED, whether the change came
            // from Crowd fields or from the product adapter.
            if (resultBuilder.getOperation() == AtlasUserResult.Operation.UPDATED) {
                storeTimestamp(crowdUser, timeStamp);
            }
            // The user is read by its current name, which is the new name after a rename, so the
            // result shows the stored state.
            resultBuilder.resultingUser(readUser(directoryManager.findUserWithAttributesByName(directoryId, crowdUser.getName()),
                    candidate.getAttributeKeys()));
        } catch (Exception e) {
            ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
        return resultBuilder;
    }

    @Nonnull
    @Override
    public AtlasUserResult delete(@Nonnull final AtlasUserReference candidate, @Nullable final AttributeIndex attributeIndex,
                                  @Nullable final Collection<String> applicationIdFilter) {
        final AtlasUserResultBuilder resultBuilder = new AtlasUserResultBuilder(candidate);
        try {
            final UserWithAttributes crowdUser = findUniqueUser(candidate, attributeIndex);
            // The user is read before the filter check, so even a FILTERED result carries the
            // user's data as initialUser.
            resultBuilder.initialUser(readUser(crowdUser, null));
            if (isFiltered(crowdUser, applicationIdFilter)) {
                return resultBuilder.operation(AtlasUserResult.Operation.FILTERED).build();
            }
            // The user is removed from the directory it was found in. With ANY_DIRECTORY that is
            // the first directory in search order that holds a match.
            directoryManager.removeUser(crowdUser.getDirectoryId(), crowdUser.getName());
            resultBuilder.operation(AtlasUserResult.Operation.DELETED);
        } catch (Exception e) {
            ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
        return resultBuilder.build();
    }

    /**
     * A user that is not found is created. An existing one is left as it is with NONE, gets the
     * candidate's values added with COPY (single-valued core values that are set stay, groups are
     * only joined), and is updated with the candidate as it is with MOVE, which also removes the
     * attributes the candidate lacks.
     */
    @Nonnull
    @Override
    public AtlasUserResultBuilder createOrUpdateAndReturnBuilder(@Nonnull final AtlasUser candidate, final CopyBehaviour copyBehaviour,
                                                                 final long timeStamp, @Nullable final AttributeIndex attributeIndex,
                                                                 @Nullable final Collection<String> applicationIdFilter) {
        final AtlasUserResultBuilder resultBuilder = new AtlasUserResultBuilder(candidate.getReference()).inputUser(candidate);
        final UserWithAttributes crowdUser;
        try {
            // Only a UserNotFoundException leads to a create. Any other lookup failure, such as a
            // user that is not unique, ends here as a failed result.
            crowdUser = findUniqueUser(candidate.getReference(), attributeIndex);
        } catch (UserNotFoundException e) {
            // The create builds and returns its own result builder; the one made above is dropped.
            return createAndReturnBuilder(candidate, timeStamp, attributeIndex, applicationIdFilter);
        } catch (Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }

        // COPY and MOVE both become an update, differing only in the candidate they pass. Any
        // other behaviour leaves the user unchanged.
        switch (copyBehaviour) {
            case COPY:
            case MOVE:
                try {
                    // The existing user is read with the candidate's keys, so its product
                    // attributes that are only read on request line up with the candidate's.
                    final AtlasUser existingUser = readUser(crowdUser, candidate.getAttributeKeys());
                    return updateAndReturnBuilder(copyBehaviour == CopyBehaviour.COPY ? addedTo(existingUser, candidate)
                            : withRemovals(existingUser, candidate), timeStamp, attributeIndex, applicationIdFilter);
                } catch (Exception e) {
                    return ExceptionToResultBuilderMapper.map(resultBuilder, e);
                }
            default:
                try {
                    // Leaves the operation at NOT_MODIFIED and reports the existing user as both
                    // the initial and the resulting user.
                    final AtlasUser existingUser = readUser(crowdUser, candidate.getAttributeKeys());
                    return resultBuilder.initialUser(existingUser).resultingUser(existingUser);
                } catch (Exception e) {
                    return ExceptionToResultBuilderMapper.map(resultBuilder, e);
                }
        }
    }

    /**
     * The candidate with its values added to the existing user's.
     */
    private AtlasUser addedTo(final AtlasUser existingUser, final AtlasUser candidate) {
        // Only the candidate's keys are set, so attributes the candidate does not mention are not
        // touched by the following update.
        final AtlasUserBuilder builder = new AtlasUserBuilder().findBy(candidate.getReference());
        for (final String key : candidate.getAttributeKeys()) {
            final Set<String> values = new HashSet<>(existingUser.getAttributeValues(key));
            // Suppose the existing email is {"a@x"} and the candidate's is {"b@x"}: the email
            // stays {"a@x"}, because a set core value wins. An empty core value, such as a missing
            // first name, takes the candidate's value. A Crowd attribute with {"A"} and {"B"}
            // becomes {"A","B"}, and so do groups.
            if (values.isEmpty() || !CORE_KEYS.contains(key) || key.equals(AtlasUserKeys.ATTRIBUTE_GROUPS)) {
                values.addAll(candidate.getAttributeValues(key));
            }
            builder.with(key, values);
        }
        // ATTR_IS_KEEP_GROUPS makes updateGroups only add memberships, never remove them.
        return builder.with(AtlasUserKeys.ATTRIBUTE_IS_KEEP_GROUPS, "true").build();
    }

    /**
     * The candidate, with each attribute of the existing user that it lacks given without values,
     * so that the update removes it. The core attributes, the groups, what is not stored and the
     * activity timestamps stay.
     */
    private static AtlasUser withRemovals(final AtlasUser existingUser, final AtlasUser candidate) {
        // Starts from the whole candidate, including its reference, so the update finds the same
        // user.
        final AtlasUserBuilder builder = new AtlasUserBuilder().from(candidate);
        for (final String key : existingUser.getAttributeKeys()) {
            // An attribute the candidate lacks is set to an empty value set, which makes
            // updateCrowdAttributes delete it. Core keys, groups, keys that are not stored and
            // activity timestamps are never cleared this way.
            if (!candidate.containsKey(key) && !CORE_KEYS.contains(key) && !NOT_STORED_KEYS.contains(key) && !ACTIVITY_KEYS.contains(key)) {
                builder.with(key, Collections.emptyList());
            }
        }
        return builder.build();
    }

    // ------------------------------------------------------------------ all users

    /**
     * Maps each value of the attribute to the name of the user holding it, over the users of the
     * directory (for ANY_DIRECTORY the users visible through the search order).
     */
    @Nullable
    @Override
    public AttributeIndex buildIndex(final long directoryId, @Nonnull final String attributeName, @Nonnull final AtlasUserStatusObject statusObject)
            throws AttributeNotSearchableException, AttributeNotUniqueException, AtlasUserOperationFailedException {
        // The password and product-prefixed attributes are rejected before any user is read.
        requireSearchable(attributeName);
        final Map<String, String> indexMap = new HashMap<>();
        final Map<String, Set<String>> duplicateMap = new HashMap<>();
        try {
            // Users are indexed in case-insensitive name order; only the first user of a given
            // name in search order is seen.
            final List<UserWithAttributes> users = visibleUsers(directoryIds(directoryId));
            int count = 0;
            for (final UserWithAttributes user : users) {
                // Each user is read in full, but only this attribute is asked for among the keys
                // that are read on request.
                for (final String value : readUser(user, Collections.singleton(attributeName)).getAttributeValues(attributeName)) {
                    // putIfAbsent returns the name that already holds this value, or null for its
                    // first holder.
                    final String otherUsername = indexMap.putIfAbsent(value, user.getName());
                    if (otherUsername != null) {
                        // A duplicate value in an attribute AtlasUserKeys treats as unique aborts
                        // the whole build. For other attributes it is recorded, and findUniqueUser
                        // later answers such a value as not unique.
                        if (AtlasUserKeys.isUnique(attributeName)) {
                            throw new AttributeNotUniqueException(attributeName, value, otherUsername, user.getName());
                        }
                        // The set is seeded with the first holder and sorted by name. If "alice"
                        // and then "bob" both hold X, indexMap keeps X→alice and duplicateMap gets
                        // X→{alice, bob}.
                        duplicateMap.computeIfAbsent(value, key -> new TreeSet<>(Collections.singleton(otherUsername))).add(user.getName());
                    }
                }
                // The counter goes up before the message is built, so it shows users done so far,
                // such as "3 of 10".
                statusObject.setStatusMessage("Indexed " + attributeName + " of " + (++count) + " of " + users.size() + " users");
            }
        } catch (DirectoryNotFoundException | OperationFailedException | UserNotFoundException e) {
            // Crowd's checked exceptions become the api's failure exception; an unknown directory
            // surfaces here too.
            throw new AtlasUserOperationFailedException(e);
        }
        return new AttributeIndex(attributeName, indexMap, duplicateMap);
    }

    @Override
    public void applyToAll(final long directoryId, @Nonnull final AtlasUserFunction functionToApply, @Nonnull final AtlasUserStatusObject statusObject,
                           @Nullable final Collection<String> applicationIdFilter)
            throws AtlasUserOperationFailedException, de.priritor.atlasuser.api.exception.DirectoryNotFoundException {
        // Integer.MAX_VALUE means there is no limit in practice.
        applyToAll(directoryId, functionToApply, statusObject, Integer.MAX_VALUE, applicationIdFilter);
    }

    /**
     * Runs over the users in name order until the status object is cancelled or maxResults users
     * were visited. Filtered users are only counted.
     */
    @Override
    public void applyToAll(final long directoryId, @Nonnull final AtlasUserFunction functionToApply, @Nonnull final AtlasUserStatusObject statusObject,
                           final int maxResults, @Nullable final Collection<String> applicationIdFilter)
            throws AtlasUserOperationFailedException, de.priritor.atlasuser.api.exception.DirectoryNotFoundException {
        try {
            int visited = 0;
            // An unknown directory id surfaces as the api's DirectoryNotFoundException.
            for (final UserWithAttributes user : visibleUsers(requireDirectoryIds(directoryId))) {
                // The check runs before each user. visited++ compares the value from before the
                // increment, so with maxResults 2 two users are visited and the third stops the
                // loop. Filtered users count toward the limit.
                if (statusObject.isCancelled() || visited++ >= maxResults) {
                    return;
                }
                if (isFiltered(user, applicationIdFilter)) {
                    statusObject.addFiltered();
                } else {
                    // The function gets the user without its product attributes that are only read
                    // on request. A result it returns is added to the status object.
                    functionToApply.apply(readUser(user, null), statusObject).ifPresent(statusObject::add);
                }
            }
        } catch (DirectoryNotFoundException | OperationFailedException | UserNotFoundException e) {
            throw new AtlasUserOperationFailedException(e);
        }
    }

    /**
     * The filter's parts combine with AND. Cheap parts are tested on the Crowd user; the attribute
     * filters, the last known activity and a sort attribute other than the name need the whole
     * user.
     */
    @Nonnull
    @Override
    public UserSearchResult search(@Nonnull final SearchFilter searchFilter, @Nonnull final SortBy sortBy, final CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException, de.priritor.atlasuser.api.exception.DirectoryNotFoundException {
        // Every name in every attribute filter is checked before any user is read, so an
        // unsupported filter fails fast.
        for (final AttributeFilter attributeFilter : searchFilter.getAttributeFilters()) {
            for (final String attributeName : attributeFilter.getAttributeNames()) {
                if (!isSearchable(attributeName)) {
                    throw new InvalidSearchFilterException("Searching by " + attributeName + " is not supported");
                }
            }
        }
        // Full reads are costly because of groups, product data and permissions. They are skipped
        // when only the cheap checks apply and the sort is by name.
        final boolean readWholeUser = searchFilter.hasAttributeFilter() || searchFilter.hasLastKnownActivity()
                || !AtlasUserKeys.ATTRIBUTE_USERNAME.equals(sortBy.getAttributeName());
        // These keys go to readUser and to the search result, so that activity and sort attributes
        // are loaded even when they are only read on request.
        final Set<String> knownKeys = new HashSet<>(searchFilter.getAttributesForLastKnownActivity());
        knownKeys.add(sortBy.getAttributeName());

        try {
            // Insertion order keeps the name order of visibleUsers. Because the sort below is
            // stable, users with equal sort values stay in name order.
            final Map<UserWithAttributes, String> sortValues = new LinkedHashMap<>();
            for (final UserWithAttributes user : visibleUsers(requireDirectoryIds(searchFilter.getDirectoryId()))) {
                if (matchesCrowdUser(user, searchFilter)) {
                    // atlasUser stays null when no full read is needed; the null then skips
                    // matchesWholeUser and makes the name the sort value.
                    final AtlasUser atlasUser = readWholeUser ? readUser(user, knownKeys) : null;
                    if (atlasUser == null || matchesWholeUser(atlasUser, searchFilter)) {
                        // A missing sort attribute gives null. The comparator below places such
                        // users last.
                        sortValues.put(user, atlasUser == null ? user.getName() : atlasUser.get(sortBy.getAttributeName()).orElse(null));
                    }
                }
            }
            Comparator<String> valueOrder = String.CASE_INSENSITIVE_ORDER;
            // Only the value order is reversed; nullsLast wraps it afterwards. Ascending gives
            // "a", "B", null, and descending gives "B", "a", null, so users without a value end up
            // last in both directions.
            if (!sortBy.isAscending()) {
                valueOrder = valueOrder.reversed();
            }
            final List<UserWithAttributes> sortedUsers = new ArrayList<>(sortValues.keySet());
            sortedUsers.sort(Comparator.comparing(sortValues::get, Comparator.nullsLast(valueOrder)));
            // Without a handle a fresh one is used that nobody can cancel.
            return new CrowdUserSearchResult(sortedUsers, knownKeys, cancelHandle == null ? new SimpleCancelHandle() : cancelHandle);
        } catch (DirectoryNotFoundException | OperationFailedException | UserNotFoundException e) {
            throw new AtlasUserOperationFailedException(e);
        }
    }

    private boolean matchesCrowdUser(final UserWithAttributes user, final SearchFilter searchFilter)
            throws DirectoryNotFoundException, OperationFailedException {
        // A null activity state matches both active and inactive users.
        if (searchFilter.getActivityState() != null && user.isActive() != searchFilter.getActivityState()) {
            return false;
        }
        final String contained = searchFilter.getBaseAttributesContain();
        // The text has to appear in at least one of name, email and display name, ignoring case.
        // Null fields never match, and an empty text disables the check.
        if (contained != null && !contained.isEmpty() && !containsIgnoringCase(user.getName(), contained)
                && !containsIgnoringCase(user.getEmailAddress(), contained) && !containsIgnoringCase(user.getDisplayName(), contained)) {
            return false;
        }
        // An empty inclusion list means no restriction. Otherwise the name must equal one entry,
        // ignoring case.
        if (!searchFilter.getIncludedUsernames().isEmpty() && !containsIgnoringCase(searchFilter.getIncludedUsernames(), user.getName())) {
            return false;
        }
        if (containsIgnoringCase(searchFilter.getExcludedUsernames(), user.getName())) {
            return false;
        }
        // Group checks run in the user's own directory on direct memberships only, so membership
        // through nested groups does not count.
        if (!searchFilter.getInGroups().isEmpty() && !isInAnyGroup(user, searchFilter.getInGroups())) {
            return false;
        }
        if (!searchFilter.getNotInGroups().isEmpty() && isInAnyGroup(user, searchFilter.getNotInGroups())) {
            return false;
        }
        // An empty access list means no restriction. NO_APPLICATION and ANY_APPLICATION are
        // handled in hasAccessToAny.
        return searchFilter.getApplicationAccess().isEmpty() || hasAccessToAny(user, searchFilter.getApplicationAccess());
    }

    private boolean matchesWholeUser(final AtlasUser user, final SearchFilter searchFilter) {
        // Every attribute filter has to hold (AND); an empty list passes.
        if (!searchFilter.getAttributeFilters().stream().allMatch(filter -> filter.test(user.getAttributes()))) {
            return false;
        }
        // readUser stores this value as a long, so parsing it back yields the same number.
        final Long lastKnownActivity = user.get(AtlasUserKeys.ATTRIBUTE_LAST_KNOWN_ACTIVITY).map(Long::valueOf).orElse(null);
        // true asks for users with an activity, false for users without one, and null does not
        // check.
        if (searchFilter.getLastKnownActivityPresent() != null && searchFilter.getLastKnownActivityPresent() != (lastKnownActivity != null)) {
            return false;
        }
        // The upper bound is exclusive, and a user without activity fails it. With before 1000,
        // 999 passes and 1000 does not.
        if (searchFilter.getLastKnownActivityBefore() != null
                && (lastKnownActivity == null || lastKnownActivity >= searchFilter.getLastKnownActivityBefore())) {
            return false;
        }
        // The lower bound is inclusive. With on-or-after 500, the value 500 passes. Combined with
        // before 1000, the users kept are those from 500 to 999.
        return searchFilter.getLastKnownActivityOnOrAfter() == null
                || (lastKnownActivity != null && lastKnownActivity >= searchFilter.getLastKnownActivityOnOrAfter());
    }

    /**
     * When the product cannot search memberships of several groups at once, the user is checked
     * against one group at a time.
     */
    private boolean isInAnyGroup(final UserWithAttributes user, final Set<String> groupNames)
            throws DirectoryNotFoundException, OperationFailedException {
        if (applicationAttributeAdapter.canSearchMembershipsForMultipleGroups()) {
            // One query fetches all the user's direct groups, which are then compared with the
            // wanted names, ignoring case.
            return getGroupNames(user).stream().anyMatch(groupName -> containsIgnoringCase(groupNames, groupName));
        }
        for (final String groupName : groupNames) {
            // Otherwise each wanted group costs one membership query, stopping at the first hit.
            if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), groupName)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ keys, access and licences

    @Override
    public Collection<String> getKeys() {
        // Duplicates between the core keys and the product's keys are not removed.
        final List<String> keys = new ArrayList<>(CORE_KEYS);
        keys.add(AtlasUserKeys.ATTRIBUTE_USER_KEY);
        keys.addAll(applicationAttributeAdapter.getKeys());
        return keys;
    }

    @Override
    public Set<String> getAvailableApplicationKeys() {
        // Without an access adapter no application keys are offered.
        return applicationAccessAdapter == null ? Collections.emptySet() : applicationAccessAdapter.getAvailableApplicationKeys();
    }

    @Override
    public Set<String> getGroupsForApplicationAccess(final String applicationName) {
        // Without an access adapter no group gives access.
        return applicationAccessAdapter == null ? Collections.emptySet() : applicationAccessAdapter.getGroupsGivingAccess(applicationName);
    }

    @Override
    public int getAvailableConfluenceUserLicenses() {
        // Licence counts are passed through unchanged from the provider.
        return licenseCountProvider.getAvailableConfluenceUserLicenses();
    }

    @Override
    public int getAvailableBitbucketUserLicenses() {
        return licenseCountProvider.getAvailableBitbucketUserLicenses();
    }

    @Override
    public int getAvailableJiraCoreUserLicenses() {
        return licenseCountProvider.getAvailableJiraCoreUserLicenses();
    }

    @Override
    public int getAvailableJiraSoftwareUserLicenses() {
        return licenseCountProvider.getAvailableJiraSoftwareUserLicenses();
    }

    @Override
    public int getAvailableJSMUserLicenses() {
        return licenseCountProvider.getAvailableJSMUserLicenses();
    }

    // ------------------------------------------------------------------ finding users

    /**
     * Looks in the reference's directory, or for ANY_DIRECTORY in each directory in search order,
     * where the first directory holding a match wins.
     *
     * @throws UserNotFoundException when no user matches
     * @throws AtlasUserNotUniqueException when several users match in one directory
     */
    private UserWithAttributes findUniqueUser(final AtlasUserReference reference, @Nullable final AttributeIndex attributeIndex)
            throws UserNotFoundException, AtlasUserNotUniqueException, AttributeNotSearchableException, DirectoryNotFoundException,
            OperationFailedException {
        final String attributeName = reference.getFindByAttributeName();
        final String value = reference.getFindByAttributeValue();
        // A blank value would match nothing useful, so it is rejected as not searchable instead of
        // searched.
        if (value.trim().isEmpty()) {
            throw new AttributeNotSearchableException(attributeName + " with a blank value");
        }
        // Searching by the password or by product-prefixed attributes is refused here, before any
        // directory is read.
        requireSearchable(attributeName);
        // An unknown explicit directory throws Crowd's DirectoryNotFoundException.
        final List<Long> directoryIds = directoryIds(reference.getDirectoryId());

        final Optional<UserWithAttributes> user;
        // The strategies are tried in this order: name, product user key, the given index (only if
        // it was built for this same attribute), and finally a full scan of the directories.
        if (reference.isFindByName()) {
            user = findByName(directoryIds, value);
        } else if (AtlasUserKeys.ATTRIBUTE_USER_KEY.equals(attributeName)) {
            // The product resolves its key to a name. An unknown key gives an empty result, not an
            // error.
            final String username = applicationAttributeAdapter.getUsernameForKey(value);
            user = username == null ? Optional.empty() : findByName(directoryIds, username);
        } else if (attributeIndex != null && attributeName.equals(attributeIndex.getAttributeName())) {
            // A value held by several users in the index is not unique, even before any directory
            // is looked at.
            if (attributeIndex.getDuplicateMap().containsKey(value)) {
                throw new AtlasUserNotUniqueException();
            }
            final String username = attributeIndex.getIndexMap().get(value);
            user = username == null ? Optional.empty() : findByName(directoryIds, username);
        } else {
            user = findByAttribute(directoryIds, attributeName, value);
        }
        // Every empty outcome, whichever strategy produced it, becomes a UserNotFoundException
        // that names the attribute and the value.
        return user.orElseThrow(() -> new UserNotFoundException("No user with " + attributeName + " " + value + " was found"));
    }

    private Optional<UserWithAttributes> findByName(final List<Long> directoryIds, final String username)
            throws DirectoryNotFoundException, OperationFailedException {
        for (final long directoryId : directoryIds) {
            // The first directory in the list that knows the name wins; a miss in one directory
            // only moves on to the next.
            try {
                return Optional.of(directoryManager.findUserWithAttributesByName(directoryId, username));
            } catch (UserNotFoundException e) {
                // not in this directory
            }
        }
        return Optional.empty();
    }

    private Optional<UserWithAttributes> findByAttribute(final List<Long> directoryIds, final String attributeName, final String value)
            throws DirectoryNotFoundException, OperationFailedException, UserNotFoundException, AtlasUserNotUniqueException {
        for (final long directoryId : directoryIds) {
            final List<UserWithAttributes> matches = new ArrayList<>();
            // Reads every user of the directory, one lookup per name, and compares exact values of
            // core fields and Crowd attributes. Groups and product attributes are not matched.
            for (final UserWithAttributes user : usersOf(directoryId)) {
                if (readCoreAttributes(user).getOrDefault(attributeName, Collections.emptySet()).contains(value)) {
                    matches.add(user);
                }
            }
            // Two matches in one directory make the lookup not unique. Matches in later
            // directories are never checked once one directory has exactly one.
            if (matches.size() > 1) {
                throw new AtlasUserNotUniqueException();
            }
            if (!matches.isEmpty()) {
                return Optional.of(matches.get(0));
            }
        }
        return Optional.empty();
    }

    /**
     * The password and the product's prefixed attributes cannot be searched.
     */
    private static boolean isSearchable(final String attributeName) {
        // A key is searchable unless it is the password or starts with one of the product's
        // prefixes.
        return !AtlasUserKeys.ATTRIBUTE_PASSWORD.equals(attributeName)
                && AtlasUserKeys.APPLICATION_PREFIXES.stream().noneMatch(attributeName::startsWith);
    }

    private static void requireSearchable(final String attributeName) throws AttributeNotSearchableException {
        if (!isSearchable(attributeName)) {
            throw new AttributeNotSearchableException(attributeName);
        }
    }

    /**
     * The given directory, or for ANY_DIRECTORY all directories in search order.
     */
    private List<Long> directoryIds(final long directoryId) throws DirectoryNotFoundException {
        if (directoryId == AtlasUserKeys.ANY_DIRECTORY) {
            // Existence is not checked for ANY_DIRECTORY; the list may be empty, and then nothing
            // is ever found.
            return directoryAdapter.getDirectories().stream().map(AtlasUserDirectory::getId).collect(Collectors.toList());
        }
        // An explicit id must be known to the directory adapter.
        if (!directoryAdapter.exists(directoryId)) {
            throw new DirectoryNotFoundException(directoryId);
        }
        return Collections.singletonList(directoryId);
    }

    /**
     * Like directoryIds, but with the api's exception for an unknown directory.
     */
    private List<Long> requireDirectoryIds(final long directoryId) throws de.priritor.atlasuser.api.exception.DirectoryNotFoundException {
        // Turns Crowd's exception into the api's DirectoryNotFoundException for callers that
        // declare the api type.
        try {
            return directoryIds(directoryId);
        } catch (DirectoryNotFoundException e) {
            throw new de.priritor.atlasuser.api.exception.DirectoryNotFoundException(directoryId);
        }
    }

    private List<UserWithAttributes> usersOf(final long directoryId)
            throws DirectoryNotFoundException, OperationFailedException, UserNotFoundException {
        // The query returns only names, with no limit on their number. Each user is then loaded
        // with its attributes, and a user that vanishes between the two steps throws
        // UserNotFoundException.
        final EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS);
        final List<UserWithAttributes> users = new ArrayList<>();
        for (final String username : directoryManager.searchUsers(directoryId, query)) {
            users.add(directoryManager.findUserWithAttributesByName(directoryId, username));
        }
        return users;
    }

    /**
     * The users of the directories in name order; of users with the same name in several
     * directories only the first in search order is visible.
     */
    private List<UserWithAttributes> visibleUsers(final List<Long> directoryIds)
            throws DirectoryNotFoundException, OperationFailedException, UserNotFoundException {
        // The map ignores case. If "Alice" is in the first directory and "alice" in the second,
        // only the first one's user is kept, because putIfAbsent does not replace it.
        final Map<String, UserWithAttributes> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (final long directoryId : directoryIds) {
            for (final UserWithAttributes user : usersOf(directoryId)) {
                users.putIfAbsent(user.getName(), user);
            }
        }
        // A copy of the values in case-insensitive name order.
        return new ArrayList<>(users.values());
    }

    /**
     * A user passes the application filter when it has access to one of its keys, through a group
     * or directly. ANY_APPLICATION stands for any application, NO_APPLICATION for access to none.
     */
    private boolean isFiltered(final UserWithAttributes user, @Nullable final Collection<String> applicationIdFilter)
            throws DirectoryNotFoundException, OperationFailedException {
        // A null filter filters nothing. An empty filter filters every user, as no key grants
        // access.
        return applicationIdFilter != null && !hasAccessToAny(user, applicationIdFilter);
    }

    private boolean hasAccessToAny(final UserWithAttributes user, final Collection<String> applicationKeys)
            throws DirectoryNotFoundException, OperationFailedException {
        for (final String applicationKey : applicationKeys) {
            final boolean hasAccess;
            // NO_APPLICATION passes when the user lacks access through ANY_APPLICATION, which
            // makes it the inverse of the ANY_APPLICATION check.
            if (AtlasUserKeys.NO_APPLICATION.equals(applicationKey)) {
                hasAccess = !hasAccess(user, AtlasUserKeys.ANY_APPLICATION);
            } else {
                hasAccess = hasAccess(user, applicationKey);
            }
            if (hasAccess) {
                return true;
            }
        }
        return false;
    }

    private boolean hasAccess(final UserWithAttributes user, final String applicationKey)
            throws DirectoryNotFoundException, OperationFailedException {
        if (applicationAccessAdapter == null) {
            return false;
        }
        // Direct access is checked first and compares names ignoring case; only then are the
        // user's groups compared with the groups that grant access.
        if (containsIgnoringCase(applicationAccessAdapter.getUsersWithDirectAccess(applicationKey), user.getName())) {
            return true;
        }
        final Set<String> groupsGivingAccess = applicationAccessAdapter.getGroupsGivingAccess(applicationKey);
        return getGroupNames(user).stream().anyMatch(groupName -> containsIgnoringCase(groupsGivingAccess, groupName));
    }

    // ------------------------------------------------------------------ reading users

    /**
     * The core fields and the Crowd attributes of the user.
     */
    private Map<String, Set<String>> readCoreAttributes(final UserWithAttributes user) {
        // Crowd attributes go in first, so the core fields put afterwards overwrite any Crowd
        // attribute with the same key.
        final Map<String, Set<String>> attributes = new HashMap<>();
        for (final String key : user.getKeys()) {
            attributes.put(key, user.getValues(key));
        }
        putIfNotNull(attributes, AtlasUserKeys.ATTRIBUTE_USERNAME, user.getName());
        putIfNotNull(attributes, AtlasUserKeys.ATTRIBUTE_EMAIL, user.getEmailAddress());
        putIfNotNull(attributes, AtlasUserKeys.ATTRIBUTE_FULLNAME, user.getDisplayName());
        putIfNotNull(attributes, AtlasUserKeys.ATTRIBUTE_FIRSTNAME, user.getFirstName());
        putIfNotNull(attributes, AtlasUserKeys.ATTRIBUTE_LASTNAME, user.getLastName());
        putIfNotNull(attributes, AtlasUserKeys.ATTRIBUTE_ID, user.getExternalId());
        // ATTR_ACTIVE is always present, as "true" or "false".
        attributes.put(AtlasUserKeys.ATTRIBUTE_ACTIVE, Collections.singleton(String.valueOf(user.isActive())));
        return attributes;
    }

    private static void putIfNotNull(final Map<String, Set<String>> attributes, final String key, @Nullable final String value) {
        // A null field leaves its key absent instead of storing an empty set.
        if (value != null) {
            attributes.put(key, Collections.singleton(value));
        }
    }

    /**
     * The whole user: core fields, Crowd attributes, groups, the product's attributes, the admin
     * flags and the last known activity. knownKeys names product attributes that are read only
     * when asked for.
     */
    private AtlasUser readUser(final UserWithAttributes user, @Nullable final Collection<String> knownKeys)
            throws DirectoryNotFoundException, OperationFailedException {
        // The reference always finds the user by its name in its own directory, whatever reference
        // the caller used.
        final AtlasUserBuilder builder = new AtlasUserBuilder()
                .findBy(AtlasUserReference.create(AtlasUserKeys.ATTRIBUTE_USERNAME, user.getName(), user.getDirectoryId()));
        readCoreAttributes(user).forEach(builder::with);
        // Groups are the direct memberships in the user's own directory.
        builder.with(AtlasUserKeys.ATTRIBUTE_GROUPS, getGroupNames(user));
        applicationAttributeAdapter.readApplicationAttributes(user, builder, knownKeys);

        if (permissionChecker != null) {
            try {
                // The flags pass through with(Object...), which stores them as "true" or "false".
                builder.with(AtlasUserKeys.ATTRIBUTE_IS_ADMIN, permissionChecker.isAdmin(user.getName()));
                builder.with(AtlasUserKeys.ATTRIBUTE_IS_SYSADMIN, permissionChecker.isSysAdmin(user.getName()));
            } catch (UserNotFoundException e) {
                logger.debug("No permissions for user {}", user.getName(), e);
            }
        }

        // The product's timestamp is the starting value. The loop below raises it to the highest
        // number found in the activity attributes.
        long lastKnownActivity = applicationAttributeAdapter.getLastAuthenticatedFromApplicationLevel(user);
        for (final String key : ACTIVITY_KEYS) {
            final Set<String> values = user.getValues(key);
            if (values != null) {
                for (final String value : values) {
                    try {
                        // With the product at 1700 and an activity attribute holding "1800" and
                        // "x", the result is 1800. "x" is only logged.
                        lastKnownActivity = Math.max(lastKnownActivity, Long.parseLong(value));
                    } catch (NumberFormatException e) {
                        logger.debug("{} of user {} is no number: {}", key, user.getName(), value);
                    }
                }
            }
        }
        // The attribute is set only for a positive value, so a user with no usable timestamp has
        // no last known activity.
        if (lastKnownActivity > 0) {
            builder.with(AtlasUserKeys.ATTRIBUTE_LAST_KNOWN_ACTIVITY, lastKnownActivity);
        }
        return builder.build();
    }

    /**
     * The user's direct groups in its own directory.
     */
    private List<String> getGroupNames(final UserWithAttributes user) throws DirectoryNotFoundException, OperationFailedException {
        // Asks for the groups that are direct parents of the user in the user's own directory,
        // with no limit on the count.
        return directoryManager.searchDirectGroupRelationships(user.getDirectoryId(),
                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user())
                        .withName(user.getName()).returningAtMost(EntityQuery.ALL_RESULTS));
    }

    // ------------------------------------------------------------------ writing users

    /**
     * Runs the validator, if the product has one: for a create validateForCreate, for a rename
     * validateForRenaming, then validateForUpdate. A failure is VALIDATION_FAILED.
     */
    private boolean validate(final AtlasUser atlasUser, final AtlasUserResultBuilder resultBuilder, final boolean create, final boolean rename) {
        if (atlasUserValidator == null) {
            return true;
        }
        try {
            // Order matters: validateForCreate, then validateForRenaming, and always
            // validateForUpdate last. The first exception stops the rest.
            if (create) {
                atlasUserValidator.validateForCreate(atlasUser);
            }
            if (rename) {
                atlasUserValidator.validateForRenaming(atlasUser);
            }
            atlasUserValidator.validateForUpdate(atlasUser);
            return true;
        } catch (AtlasUserValidationFailedException e) {
            // The validator's message becomes the result's message, and the result is marked
            // failed.
            resultBuilder.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED).errorString(e.getMessage());
            return false;
        }
    }

    /**
     * Sets the core fields the candidate holds on the template; the active flag only when asked
     * to. Returns whether a value changed.
     */
    private static boolean setCoreFields(final UserTemplate userTemplate, final AtlasUser candidate, final boolean setActive) {
        // A copy taken before any change, so the before and after values can be compared.
        final UserTemplate before = new UserTemplate(userTemplate);
        if (candidate.containsKey(AtlasUserKeys.ATTRIBUTE_EMAIL)) {
            // A key present without a value sets the field to null and so clears it. A key that is
            // absent leaves the field as it was.
            userTemplate.setEmailAddress(candidate.get(AtlasUserKeys.ATTRIBUTE_EMAIL).orElse(null));
        }
        if (candidate.containsKey(AtlasUserKeys.ATTRIBUTE_FULLNAME)) {
            userTemplate.setDisplayName(candidate.get(AtlasUserKeys.ATTRIBUTE_FULLNAME).orElse(null));
        }
        if (candidate.containsKey(AtlasUserKeys.ATTRIBUTE_FIRSTNAME)) {
            userTemplate.setFirstName(candidate.get(AtlasUserKeys.ATTRIBUTE_FIRSTNAME).orElse(null));
        }
        if (candidate.containsKey(AtlasUserKeys.ATTRIBUTE_LASTNAME)) {
            userTemplate.setLastName(candidate.get(AtlasUserKeys.ATTRIBUTE_LASTNAME).orElse(null));
        }
        if (candidate.containsKey(AtlasUserKeys.ATTRIBUTE_ID)) {
            userTemplate.setExternalId(candidate.get(AtlasUserKeys.ATTRIBUTE_ID).orElse(null));
        }
        // The name is never set here; renames go through renameUser.
        if (setActive && candidate.containsKey(AtlasUserKeys.ATTRIBUTE_ACTIVE)) {
            userTemplate.setActive(candidate.isActive());
        }
        // Compares email, display name, first name, last name, external id and active flag, in
        // that order, as lists. Any difference counts as a change.
        return !readCoreFields(before).equals(readCoreFields(userTemplate));
    }

    private static List<Object> readCoreFields(final UserTemplate user) {
        // The list order only has to match between the two calls; it is used for equality alone.
        return Arrays.asList(user.getEmailAddress(), user.getDisplayName(), user.getFirstName(), user.getLastName(),
                user.getExternalId(), user.isActive());
    }

    /**
     * Writes the candidate's Crowd attributes the way the group adapter writes group attributes:
     * only the keys the candidate holds take part, a key without values is removed, and only
     * changed values are stored. Returns whether something was written.
     */
    private boolean updateCrowdAttributes(final UserWithAttributes crowdUser, final AtlasUser candidate)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException {
        final Map<String, Set<String>> attributesToStore = new HashMap<>();
        boolean updated = false;
        for (final String key : candidate.getAttributeKeys()) {
            // Core, not stored, profile picture and product-prefixed keys are skipped; other code
            // writes them or they are not stored at all.
            if (!isCrowdAttribute(key)) {
                continue;
            }
            final Set<String> values = candidate.getAttributeValues(key);
            // An empty value set means removal. It only counts as a change when Crowd actually
            // held the key.
            if (values.isEmpty()) {
                if (crowdUser.getKeys().contains(key)) {
                    directoryManager.removeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), key);
                    updated = true;
                }
            } else if (!CollectionUtil.containsSame(values, crowdUser.getValues(key))) {
                attributesToStore.put(key, values);
            }
        }
        if (!attributesToStore.isEmpty()) {
            // All changed attributes go to Crowd in one store call.
            directoryManager.storeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), attributesToStore);
            updated = true;
        }
        return updated;
    }

    private static boolean isCrowdAttribute(final String key) {
        // Only keys outside all four excluded groups are stored as Crowd user attributes.
        return !CORE_KEYS.contains(key) && !NOT_STORED_KEYS.contains(key) && !key.startsWith(PREFIX_PROFILE_PICTURE)
                && AtlasUserKeys.APPLICATION_PREFIXES.stream().noneMatch(key::startsWith);
    }

    private void storeTimestamp(final UserWithAttributes crowdUser, final long timeStamp)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException {
        // Replaces ATTR_TIMESTAMP with the single given value, as a decimal string.
        directoryManager.storeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(),
                Collections.singletonMap(AtlasUserKeys.ATTRIBUTE_TIMESTAMP, Collections.singleton(String.valueOf(timeStamp))));
    }

    /**
     * When the candidate holds ATTR_GROUPS, the user joins the groups it is missing and leaves the
     * others, unless ATTR_IS_KEEP_GROUPS is "true" or they are in ATTR_GROUPS_TO_KEEP. A missing
     * group is created when ATTR_IS_CREATE_GROUPS is "true", else it is reported in a message.
     * Returns whether a membership changed.
     */
    private boolean updateGroups(final UserWithAttributes crowdUser, final AtlasUser candidate, final AtlasUserResultBuilder resultBuilder)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException, MembershipNotFoundException,
            InvalidGroupException {
        // Without ATTR_GROUPS memberships are left untouched, and an empty ATTR_GROUPS means the
        // user should be in no group.
        if (!candidate.containsKey(AtlasUserKeys.ATTRIBUTE_GROUPS)) {
            return false;
        }
        final long directoryId = crowdUser.getDirectoryId();
        // Both sets ignore case, so "Dev" and "dev" name the same group and no membership is added
        // or removed for that difference alone.
        final Set<String> wantedGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        wantedGroups.addAll(candidate.getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS));
        final Set<String> currentGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        currentGroups.addAll(getGroupNames(crowdUser));
        final boolean createGroups = Boolean.parseBoolean(candidate.get(AtlasUserKeys.ATTRIBUTE_IS_CREATE_GROUPS).orElse("false"));
        boolean changed = false;

        for (final String groupName : wantedGroups) {
            if (currentGroups.contains(groupName)) {
                continue;
            }
            try {
                // Adding is tried first; a GroupNotFoundException is the signal that the group is
                // missing.
                directoryManager.addUserToGroup(directoryId, crowdUser.getName(), groupName);
                changed = true;
            } catch (GroupNotFoundException e) {
                if (createGroups) {
                    // The missing group is created in the user's directory before the membership
                    // is added again.
                    directoryManager.addGroup(directoryId, new GroupTemplate(groupName, directoryId));
                    directoryManager.addUserToGroup(directoryId, crowdUser.getName(), groupName);
                    changed = true;
                } else {
                    // A missing group only adds a message and does not mark the result failed.
                    resultBuilder.addMessage("Group " + groupName + " does not exist in directory " + directoryId);
                }
            }
        }

        if (!Boolean.parseBoolean(candidate.get(AtlasUserKeys.ATTRIBUTE_IS_KEEP_GROUPS).orElse("false"))) {
            final Set<String> groupsToKeep = candidate.getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS_TO_KEEP);
            // With current {A, B, C}, wanted {a, D} and to-keep {c}, D is added (if it exists or
            // may be created), B is removed, and A and C stay.
            for (final String groupName : currentGroups) {
                if (!wantedGroups.contains(groupName) && !containsIgnoringCase(groupsToKeep, groupName)) {
                    directoryManager.removeUserFromGroup(directoryId, crowdUser.getName(), groupName);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static boolean containsIgnoringCase(@Nullable final String text, final String part) {
        // Substring test ignoring case. A null text never matches.
        return text != null && text.toLowerCase().contains(part.toLowerCase());
    }

    private static boolean containsIgnoringCase(final Collection<String> names, final String name) {
        // Whole-name equality ignoring case against any entry.
        return names.stream().anyMatch(name::equalsIgnoreCase);
    }

    // ------------------------------------------------------------------ search result

    /**
     * The found users in their order. Users are read when the iteration or a page reaches them; a
     * user that vanished since the search reads as an empty Optional.
     */
    private class CrowdUserSearchResult implements UserSearchResult {
        /**
         * Fixed when the search ran. Later changes in Crowd only show when a user is read again.
         */
        private final List<UserWithAttributes> users;
        private final Collection<String> knownKeys;
        /**
         * Shared with the caller, who may cancel while pages or iterators are in use.
         */
        private final CancelHandle cancelHandle;

        private CrowdUserSearchResult(final List<UserWithAttributes> users, final Collection<String> knownKeys, final CancelHandle cancelHandle) {
            this.users = users;
            this.knownKeys = knownKeys;
            this.cancelHandle = cancelHandle;
        }

        @Override
        public int size() {
            // Counts every user found at search time, including users that have vanished since.
            return users.size();
        }

        @Override
        public boolean isCancelled() {
            return cancelHandle.isCancelled();
        }

        @Nonnull
        @Override
        public List<Optional<AtlasUser>> retrievePage(final int startIndex, final int numberOfUsers) throws AtlasUserOperationFailedException {
            if (isCancelled()) {
                // A cancelled search refuses to return pages and throws instead.
                throw new AtlasUserOperationFailedException("The search was cancelled");
            }
            final List<Optional<AtlasUser>> page = new ArrayList<>();
            // Both ends are clamped to the list size. With 8 users, start 5 and count 10 give
            // users 5 to 7, and start 20 gives an empty page.
            for (final UserWithAttributes user : users.subList(Math.min(startIndex, users.size()), Math.min(startIndex + numberOfUsers, users.size()))) {
                page.add(read(user));
            }
            return page;
        }

        @Nonnull
        @Override
        public Iterator<Optional<AtlasUser>> iterator() {
            final Iterator<UserWithAttributes> userIterator = users.iterator();
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    // Cancellation ends the iteration quietly: hasNext turns false and no
                    // exception is thrown.
                    return !isCancelled() && userIterator.hasNext();
                }

                @Override
                public Optional<AtlasUser> next() {
                    // Checking hasNext makes next() throw after a cancellation as well as at the
                    // end of the list.
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return read(userIterator.next());
                }
            };
        }

        /**
         * Only ATTR_NAME, ATTR_EMAIL and ATTR_FULLNAME, read from the Crowd user's fields.
         */
        @Nonnull
        @Override
        public Iterator<Map<String, String>> coreAttributesIterator() {
            final Iterator<UserWithAttributes> userIterator = users.iterator();
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return !isCancelled() && userIterator.hasNext();
                }

                @Override
                public Map<String, String> next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    final UserWithAttributes user = userIterator.next();
                    final Map<String, String> coreAttributes = new HashMap<>();
                    // The name comes from the search-time user and is always present.
                    coreAttributes.put(AtlasUserKeys.ATTRIBUTE_USERNAME, user.getName());
                    try {
                        // The user is read again to get its current email and display name. If it
                        // has vanished, only ATTR_NAME is returned.
                        final UserWithAttributes current = directoryManager.findUserWithAttributesByName(user.getDirectoryId(), user.getName());
                        coreAttributes.put(AtlasUserKeys.ATTRIBUTE_EMAIL, current.getEmailAddress());
                        coreAttributes.put(AtlasUserKeys.ATTRIBUTE_FULLNAME, current.getDisplayName());
                    } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
                        logger.debug("User {} vanished since the search", user.getName(), e);
                    }
                    return coreAttributes;
                }
            };
        }

        private Optional<AtlasUser> read(final UserWithAttributes user) {
            try {
                // The user is read again at access time with the search's known keys, so the data
                // is current, not as it was when the search ran.
                return Optional.of(readUser(directoryManager.findUserWithAttributesByName(user.getDirectoryId(), user.getName()), knownKeys));
            } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
                logger.debug("User {} vanished since the search", user.getName(), e);
                return Optional.empty();
            }
        }
    }
}

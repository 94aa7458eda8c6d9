/*
 * Drives the user adapter together with the group adapter on a HostProduct.BITBUCKET example host,
 * started fresh per test, through memberships, create, read, update and delete, createOrUpdate
 * with each copy behaviour, index building, applyToAll and search. Users are made through the
 * create helper, which fails the test unless the result is ADDED, and read back by username in any
 * directory, so every check goes through the adapter's own lookup. The host starts with an admin
 * user in the internal directory and remote.user in the read-only remote directory, and both show
 * up wherever a call spans those directories. Most failures come back as error types on the
 * result, while index building, applyToAll on an unknown directory, search set-up and paging a
 * cancelled search throw.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter.CopyBehaviour;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.SimpleAtlasUserStatusObject;
import de.priritor.examplehost.ExampleHost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 to 11: memberships, and users created, read, updated, deleted, created-or-updated,
 * indexed, visited and searched, in the Bitbucket host.
 */
class CrowdApiAtlasUserAdapterTest {

    private static final long INTERNAL = ExampleHost.INTERNAL_DIRECTORY_ID;

    private ExampleHost host;
    private AtlasUserAdapter users;
    private AtlasGroupAdapter groups;

    @BeforeEach
    void startHost() throws Exception {
        host = ExampleHost.start(HostProduct.BITBUCKET);
        users = host.getService(AtlasUserAdapter.class);
        groups = host.getService(AtlasGroupAdapter.class);
    }

    @AfterEach
    void stopHost() throws Exception {
        host.close();
    }

    /**
     * Username, an email derived from it, the upper-cased name as full name, the given groups, and
     * IS_CREATE_GROUPS "true" so that missing groups get created; department is added only when it
     * is not null, and the builder is returned so that tests can add or remove keys before build.
     */
    private static AtlasUserBuilder user(String name, String department, String... groupNames) {
        final AtlasUserBuilder builder = AtlasUser.builder()
                .with(AtlasUserKeys.ATTRIBUTE_USERNAME, name)
                .with(AtlasUserKeys.ATTRIBUTE_EMAIL, name + "@example.com")
                .with(AtlasUserKeys.ATTRIBUTE_FULLNAME, name.toUpperCase())
                .with(AtlasUserKeys.ATTRIBUTE_GROUPS, List.of(groupNames))
                .with(AtlasUserKeys.ATTRIBUTE_IS_CREATE_GROUPS, "true");
        return department == null ? builder : builder.with("department", department);
    }

    private AtlasUser create(AtlasUserBuilder builder) {
        final AtlasUserResult result = users.create(builder.build());
        // The supplier puts the result's messages into the failure text only when the assertion
        // fails.
        assertEquals(AtlasUserResult.Operation.ADDED, result.getOperation(), () -> String.valueOf(result.getMessages()));
        return result.getResultingUser().get();
    }

    /**
     * ANY_DIRECTORY makes a lookup search every directory, which is how remote.user can clash with
     * a name later on.
     */
    private static AtlasUserReference by(String attributeName, String value) {
        return AtlasUserReference.create(attributeName, value, AtlasUserKeys.ANY_DIRECTORY);
    }

    /**
     * get() throws if the lookup found no user, so use this only where the user must exist.
     */
    private AtlasUser read(String name) {
        return users.readFirstUniqueUser(by(AtlasUserKeys.ATTRIBUTE_USERNAME, name)).getResultingUser().get();
    }

    // ------------------------------------------------------------------ job 6

    @Test
    void membershipsAreAddedCheckedListedAndRemoved() throws Exception {
        create(user("alice", null));
        // Bob's group "developers" does not exist yet; IS_CREATE_GROUPS from the helper creates it
        // along with bob.
        create(user("bob", null, "developers"));
        final AtlasGroupReference developers = AtlasGroupReference.create("developers", INTERNAL);
        // Alice is referenced by email here and by username below, so membership calls must
        // resolve either attribute to the same user.
        final AtlasUserReference alice = by(AtlasUserKeys.ATTRIBUTE_EMAIL, "alice@example.com");

        assertEquals(AtlasGroupResult.Operation.MEMBER_ADDED, groups.addUserToGroup(developers, alice).getOperation().get());
        assertTrue(groups.isUserInGroup(developers, alice));
        final List<String> members = new ArrayList<>();
        // Each member comes as an Optional user; after the add the direct members are alice then
        // bob.
        groups.getDirectMemberships(developers).forEach(member -> members.add(member.get().getName()));
        assertEquals(List.of("alice", "bob"), members);

        assertEquals(AtlasGroupResult.Operation.MEMBER_REMOVED, groups.removeUserFromGroup(developers, alice).getOperation().get());
        assertFalse(groups.isUserInGroup(developers, by(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice")));
    }

    @Test
    void membershipMistakesAreReported() {
        create(user("alice", null, "developers"));
        final AtlasGroupReference developers = AtlasGroupReference.create("developers", INTERNAL);
        final AtlasUserReference alice = by(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice");

        // Adding a user who is already a member is NOT_MODIFIED, not an error.
        assertEquals(AtlasGroupResult.Operation.NOT_MODIFIED, groups.addUserToGroup(developers, alice).getOperation().get());
        // An unknown group and an unknown user both give NOT_FOUND.
        assertEquals(AtlasGroupResult.ErrorType.NOT_FOUND,
                groups.addUserToGroup(AtlasGroupReference.create("nobody", INTERNAL), alice).getErrorType().get());
        assertEquals(AtlasGroupResult.ErrorType.NOT_FOUND,
                groups.addUserToGroup(developers, by(AtlasUserKeys.ATTRIBUTE_USERNAME, "ghost")).getErrorType().get());
        // Removing alice from a group she is not in fails with OPERATION_FAILED, unlike the add
        // case above, which was NOT_MODIFIED.
        assertEquals(AtlasGroupResult.ErrorType.OPERATION_FAILED,
                groups.removeUserFromGroup(AtlasGroupReference.create("stash-users", INTERNAL), alice).getErrorType().get());
        // Adds to the read-only remote directory fail, and the result names the Crowd exception
        // class.
        final AtlasGroupResult readOnly = groups.addUserToGroup(AtlasGroupReference.create("remote-users", ExampleHost.REMOTE_DIRECTORY_ID),
                by(AtlasUserKeys.ATTRIBUTE_USERNAME, "remote.user"));
        assertEquals("com.atlassian.crowd.exception.ReadOnlyGroupException", readOnly.getExceptionInfo().get().getClassName());
    }

    // ------------------------------------------------------------------ job 7

    @Test
    void createdUsersAreFoundByNameEmailKeyAttributeAndIndex() throws Exception {
        // The password and external id are passed with the user, and "new-group" has to be created
        // on the way.
        final AtlasUser alice = create(user("alice", "Sales", "stash-users", "new-group")
                .with(AtlasUserKeys.ATTRIBUTE_PASSWORD, "secret").with(AtlasUserKeys.ATTRIBUTE_ID, "ext-1"));
        assertEquals(Set.of("stash-users", "new-group"), alice.getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS));
        assertEquals(Optional.of("Sales"), alice.get("department"));
        assertTrue(alice.isActive());
        // create adds a timestamp, while the password and IS_CREATE_GROUPS are used up and not
        // stored as attributes.
        assertTrue(alice.containsKey(AtlasUserKeys.ATTRIBUTE_TIMESTAMP));
        assertFalse(alice.containsKey(AtlasUserKeys.ATTRIBUTE_PASSWORD) || alice.containsKey(AtlasUserKeys.ATTRIBUTE_IS_CREATE_GROUPS));
        // The password reaches Crowd, which authenticates alice with it.
        assertTrue(host.getCrowd().authenticate(INTERNAL, "alice", "secret"));
        // Bob's different department keeps "Sales" unique for the department lookup below.
        create(user("bob", "Marketing"));

        // The user key is assigned by the host, so it is read from the created user instead of
        // being set.
        final String key = alice.get(AtlasUserKeys.ATTRIBUTE_USER_KEY).get();
        // Lookup by username ignores case ("ALICE"), and a custom attribute such as department can
        // serve as a reference too.
        for (final AtlasUserReference reference : List.of(by(AtlasUserKeys.ATTRIBUTE_USERNAME, "ALICE"), by(AtlasUserKeys.ATTRIBUTE_EMAIL, "alice@example.com"),
                by(AtlasUserKeys.ATTRIBUTE_USER_KEY, key), by(AtlasUserKeys.ATTRIBUTE_ID, "ext-1"), by("department", "Sales"))) {
            assertEquals("alice", users.readFirstUniqueUser(reference).getResultingUser().get().getName(), reference::toString);
        }
        // With a prebuilt department index the lookup is done through the index map; the third
        // argument is null here.
        final AttributeIndex index = users.buildIndex(INTERNAL, "department", new SimpleAtlasUserStatusObject());
        assertEquals("bob", users.readFirstUniqueUser(by("department", "Marketing"), index, null).getResultingUser().get().getName());
    }

    @Test
    void createAndFindMistakesAreReported() {
        // IS_CREATE_GROUPS "false" overrides the helper, so the missing group is skipped and the
        // create still succeeds, with no groups.
        create(user("alice", "Sales", "missing-group").with(AtlasUserKeys.ATTRIBUTE_IS_CREATE_GROUPS, "false"));
        assertEquals(List.of(), read("alice").getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS).stream().collect(Collectors.toList()));

        // A user without an email fails validation, and the operation is FAILED.
        final AtlasUserResult noEmail = users.create(user("bob", null).without(AtlasUserKeys.ATTRIBUTE_EMAIL).build());
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, noEmail.getErrorType());
        assertEquals(AtlasUserResult.Operation.FAILED, noEmail.getOperation());
        // Usernames are unique regardless of case, so "ALICE" clashes with alice.
        assertEquals(AtlasUserResult.ErrorType.NOT_UNIQUE, users.create(user("ALICE", null).build()).getErrorType());
        create(user("carol", "Sales"));

        // A blank value and a password reference are both refused as INVALID_SEARCH_ATTRIBUTE
        // before any search.
        assertEquals(AtlasUserResult.ErrorType.INVALID_SEARCH_ATTRIBUTE, users.readFirstUniqueUser(by(AtlasUserKeys.ATTRIBUTE_EMAIL, " ")).getErrorType());
        assertEquals(AtlasUserResult.ErrorType.INVALID_SEARCH_ATTRIBUTE, users.readFirstUniqueUser(by(AtlasUserKeys.ATTRIBUTE_PASSWORD, "x")).getErrorType());
        assertEquals(AtlasUserResult.ErrorType.NOT_FOUND, users.readFirstUniqueUser(by(AtlasUserKeys.ATTRIBUTE_USERNAME, "bob")).getErrorType());
        // Alice and carol are both in Sales, so the lookup fails with NOT_UNIQUE instead of
        // picking one.
        assertEquals(AtlasUserResult.ErrorType.NOT_UNIQUE, users.readFirstUniqueUser(by("department", "Sales")).getErrorType());
        // Directory 99 is unknown, which is reported as DIRECTORY_NOT_FOUND.
        assertEquals(AtlasUserResult.ErrorType.DIRECTORY_NOT_FOUND,
                users.readFirstUniqueUser(AtlasUserReference.create(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice", 99)).getErrorType());
    }

    // ------------------------------------------------------------------ job 8

    @Test
    void updateChangesAttributesNameGroupsAndActiveThenDeleteRemoves() {
        create(user("alice", "Sales", "g1", "g2").with("floor", "3"));
        // The username finds the user and NEW_USERNAME renames her; the empty department list
        // removes that key; the group list replaces g1 and g2 with g1 and g3, creating g3 because
        // of IS_CREATE_GROUPS.
        final AtlasUser changes = AtlasUser.builder()
                .with(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice")
                .with(AtlasUserKeys.ATTRIBUTE_NEW_USERNAME, "alicia")
                .with(AtlasUserKeys.ATTRIBUTE_EMAIL, "alicia@example.com")
                .with(AtlasUserKeys.ATTRIBUTE_ACTIVE, "false")
                .with("department", List.of())
                .with("badge", "42")
                .with(AtlasUserKeys.ATTRIBUTE_GROUPS, List.of("g3", "g1"))
                .with(AtlasUserKeys.ATTRIBUTE_IS_CREATE_GROUPS, "true")
                .build();

        // The second argument becomes the stored timestamp, read back below as the string "4711".
        final AtlasUserResult result = users.update(changes, 4711L, null);

        assertEquals(AtlasUserResult.Operation.UPDATED, result.getOperation(), () -> String.valueOf(result.getMessages()));
        // The initial user is the state before the update and still has the department.
        assertEquals(Optional.of("Sales"), result.getInitialUser().get().get("department"));
        final AtlasUser alicia = read("alicia");
        assertEquals(Optional.of("alicia@example.com"), alicia.get(AtlasUserKeys.ATTRIBUTE_EMAIL));
        assertFalse(alicia.isActive());
        assertFalse(alicia.containsKey("department"));
        assertEquals(Optional.of("42"), alicia.get("badge"));
        // Floor is not in the change set, so it is kept.
        assertEquals(Optional.of("3"), alicia.get("floor"));
        assertEquals(Set.of("g1", "g3"), alicia.getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS));
        assertEquals(Optional.of("4711"), alicia.get(AtlasUserKeys.ATTRIBUTE_TIMESTAMP));
        // After the rename the old name no longer finds anyone.
        assertEquals(AtlasUserResult.ErrorType.NOT_FOUND, users.readFirstUniqueUser(by(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice")).getErrorType());

        final AtlasUserResult deleted = users.delete(by(AtlasUserKeys.ATTRIBUTE_USERNAME, "alicia"));
        assertEquals(AtlasUserResult.Operation.DELETED, deleted.getOperation());
        assertEquals(Optional.of("42"), deleted.getInitialUser().get().get("badge"));
        // A second delete of the same user gives NOT_FOUND.
        assertEquals(AtlasUserResult.ErrorType.NOT_FOUND, users.delete(by(AtlasUserKeys.ATTRIBUTE_USERNAME, "alicia")).getErrorType());
    }

    @Test
    void updateRulesForGroupsActiveUnchangedValuesAndRenames() {
        create(user("alice", "Sales", "g1", "g2", "g3"));
        final AtlasUserBuilder alice = AtlasUser.builder().with(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice");

        // An empty group list removes every group except those listed in GROUPS_TO_KEEP: g1, g2
        // and g3 become just g2.
        users.update(alice.with(AtlasUserKeys.ATTRIBUTE_GROUPS, List.of()).with(AtlasUserKeys.ATTRIBUTE_GROUPS_TO_KEEP, "g2").build());
        assertEquals(Set.of("g2"), read("alice").getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS));
        // IS_KEEP_GROUPS "true" adds g1 without removing the existing g2.
        users.update(alice.with(AtlasUserKeys.ATTRIBUTE_GROUPS, "g1").with(AtlasUserKeys.ATTRIBUTE_IS_KEEP_GROUPS, "true").build());
        assertEquals(Set.of("g1", "g2"), read("alice").getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS));

        // With IS_IGNORE_ACTIVE_ON_UPDATE the ACTIVE "false" is dropped, leaving nothing to
        // change, hence NOT_MODIFIED.
        final AtlasUserResult ignored = users.update(AtlasUser.builder().with(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice")
                .with(AtlasUserKeys.ATTRIBUTE_ACTIVE, "false").with(AtlasUserKeys.ATTRIBUTE_IS_IGNORE_ACTIVE_ON_UPDATE, "true").build());
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, ignored.getOperation());
        assertTrue(read("alice").isActive());

        // The new name belongs to remote.user in the remote directory; the rename fails validation
        // with a message naming that directory's id and name, and alice keeps her name.
        final AtlasUserResult renamed = users.update(AtlasUser.builder().with(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice")
                .with(AtlasUserKeys.ATTRIBUTE_NEW_USERNAME, "remote.user").build());
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, renamed.getErrorType());
        assertTrue(renamed.getMessages().get().get(0).contains("present in another directory=(2:Remote Directory)"));
        assertEquals("alice", read("alice").getName());

        // Changing the very attribute the user is found by (the email) fails validation.
        final AtlasUserResult changedFindBy = users.update(AtlasUser.builder()
                .findBy(by(AtlasUserKeys.ATTRIBUTE_EMAIL, "alice@example.com")).with(AtlasUserKeys.ATTRIBUTE_EMAIL, "a@example.com").build());
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, changedFindBy.getErrorType());

        // When the user is found by email, a username in the change set renames her, without
        // NEW_USERNAME.
        users.update(AtlasUser.builder().findBy(by(AtlasUserKeys.ATTRIBUTE_EMAIL, "alice@example.com"))
                .with(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice.a").build());
        assertEquals("alice.a", read("alice.a").getName());
    }

    // ------------------------------------------------------------------ job 9

    @Test
    void createOrUpdateWithNoneCopyAndMove() {
        // NONE creates the user when none exists yet.
        assertEquals(AtlasUserResult.Operation.ADDED, users.createOrUpdate(user("alice", "Sales", "g1").with("floor", "3").build(), CopyBehaviour.NONE).getOperation());
        final AtlasUser candidate = user("alice", "Marketing", "g2").with(AtlasUserKeys.ATTRIBUTE_FULLNAME, "Alice A.").build();

        // With NONE an existing user is left as it is, so the candidate's Marketing department is
        // not applied.
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, users.createOrUpdate(candidate, CopyBehaviour.NONE).getOperation());
        assertEquals(Set.of("Sales"), read("alice").getAttributeValues("department"));

        // COPY merges the value sets, giving both departments and both groups, while the full name
        // keeps its existing "ALICE".
        assertEquals(AtlasUserResult.Operation.UPDATED, users.createOrUpdate(candidate, CopyBehaviour.COPY).getOperation());
        AtlasUser alice = read("alice");
        assertEquals(Set.of("Sales", "Marketing"), alice.getAttributeValues("department"));
        assertEquals(Set.of("g1", "g2"), alice.getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS));
        assertEquals(Optional.of("ALICE"), alice.get(AtlasUserKeys.ATTRIBUTE_FULLNAME));

        // MOVE makes the candidate's values the user's values and removes every key the candidate
        // lacks.
        assertEquals(AtlasUserResult.Operation.UPDATED, users.createOrUpdate(candidate, CopyBehaviour.MOVE).getOperation());
        alice = read("alice");
        assertEquals(Set.of("Marketing"), alice.getAttributeValues("department"));
        assertEquals(Set.of("g2"), alice.getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS));
        assertEquals(Optional.of("Alice A."), alice.get(AtlasUserKeys.ATTRIBUTE_FULLNAME));
        assertFalse(alice.containsKey("floor"), "MOVE removes what the candidate lacks");
    }

    // ------------------------------------------------------------------ job 10

    @Test
    void buildIndexAndApplyToAllWithCountsCancelMaximumAndFilter() throws Exception {
        create(user("alice", "Sales", "stash-users"));
        create(user("bob", "Sales"));
        create(user("carol", "Marketing", "stash-users"));

        final SimpleAtlasUserStatusObject indexStatus = new SimpleAtlasUserStatusObject();
        // The department index is built over every user in the internal directory, admin included.
        final AttributeIndex index = users.buildIndex(INTERNAL, "department", indexStatus);
        // Each value maps to the first user found with it; values shared by several users are also
        // listed with all of them in the duplicate map.
        assertEquals(Map.of("Sales", "alice", "Marketing", "carol"), index.getIndexMap());
        assertEquals(Map.of("Sales", Set.of("alice", "bob")), index.getDuplicateMap());
        // "4 of 4" counts admin as well as the three users created here.
        assertEquals("Indexed department of 4 of 4 users", indexStatus.getStatusMessage());
        // A value marked as duplicate in the index makes the lookup fail with NOT_UNIQUE.
        assertEquals(AtlasUserResult.ErrorType.NOT_UNIQUE, users.readFirstUniqueUser(by("department", "Sales"), index, null).getErrorType());

        final SimpleAtlasUserStatusObject status = new SimpleAtlasUserStatusObject();
        // The application key list limits the visit to users with access to "stash": admin, alice
        // and carol are updated, while bob is counted as filtered.
        users.applyToAll(INTERNAL, (user, statusObject) -> Optional.of(users.update(user.newBuilder().with("seen", "yes").build())),
                status, List.of("stash"));
        assertEquals(3, status.getUpdatedCount(), "admin, alice and carol have access");
        assertEquals(1, status.getFilteredCount());
        assertEquals(Optional.of("yes"), read("carol").get("seen"));
        assertFalse(read("bob").containsKey("seen"));

        final List<String> visited = new ArrayList<>();
        users.applyToAll(INTERNAL, (user, statusObject) -> {
            visited.add(user.getName());
            // Returning Optional.empty records no result for the visited user.
            return Optional.empty();
        }, new SimpleAtlasUserStatusObject(), 2, null);
        assertEquals(List.of("admin", "alice"), visited);
        final SimpleAtlasUserStatusObject cancelled = new SimpleAtlasUserStatusObject();
        // Cancelling in the first callback stops the run after that user; the read result returned
        // for it counts as one result that is NOT_MODIFIED.
        users.applyToAll(INTERNAL, (user, statusObject) -> {
            statusObject.cancel();
            return Optional.of(users.readFirstUniqueUser(user.getReference()));
        }, cancelled);
        assertEquals(1, cancelled.getResultCount());
        assertEquals(1, cancelled.getNotModifiedCount());
    }

    @Test
    void indexAndApplyToAllMistakes() {
        // Both users get the same external id, which buildIndex must refuse for ATTR_ID.
        create(user("alice", null).with(AtlasUserKeys.ATTRIBUTE_ID, "ext-1"));
        create(user("bob", null).with(AtlasUserKeys.ATTRIBUTE_ID, "ext-1"));

        // Unlike department, a duplicate in ATTR_ID makes buildIndex throw, and the message names
        // the value and both users.
        final AttributeNotUniqueException notUnique = assertThrows(AttributeNotUniqueException.class,
                () -> users.buildIndex(INTERNAL, AtlasUserKeys.ATTRIBUTE_ID, new SimpleAtlasUserStatusObject()));
        assertEquals("Attribute ATTR_ID with value ext-1 is found on alice and bob", notUnique.getMessage());
        // The password is not searchable, so it cannot be indexed either.
        assertThrows(AttributeNotSearchableException.class,
                () -> users.buildIndex(INTERNAL, AtlasUserKeys.ATTRIBUTE_PASSWORD, new SimpleAtlasUserStatusObject()));
        assertThrows(DirectoryNotFoundException.class,
                () -> users.applyToAll(99, (user, statusObject) -> Optional.empty(), new SimpleAtlasUserStatusObject()));
    }

    // ------------------------------------------------------------------ job 11

    @Test
    void searchCombinesEveryFilterPartSortsPagesAndCancels() throws Exception {
        // Levels 3 and 5, bob inactive, carol without a department, and only carol with a full
        // name that is not the upper-cased username.
        create(user("alice", "Sales", "g1").with("level", "3"));
        create(user("bob", "Marketing", "g1", "g2").with(AtlasUserKeys.ATTRIBUTE_ACTIVE, "false").with("level", "5"));
        create(user("carol", null, "g2", "stash-users").with(AtlasUserKeys.ATTRIBUTE_FULLNAME, "Carol Smith"));
        // Alice's last activity comes from a user attribute (1000), bob's from the host's record
        // of an authentication (5000); carol has none.
        host.getCrowd().putUserAttribute(INTERNAL, "alice", AtlasUserKeys.ATTRIBUTE_LAST_AUTHENTICATED, "1000");
        host.getBitbucket().recordAuthentication("bob", new Date(5000));

        // excludedUsernames removes admin from the internal directory.
        assertEquals(List.of("alice", "bob", "carol"), names(SearchFilter.builder().directoryId(INTERNAL).excludedUsernames("admin").build()));
        assertEquals(List.of("bob"), names(SearchFilter.builder().activityState(false).build()));
        // baseAttributesContain ignores case here: "SMITH" matches carol's full name.
        assertEquals(List.of("carol"), names(SearchFilter.builder().baseAttributesContain("SMITH").build()));
        assertEquals(List.of("alice", "bob"), names(SearchFilter.builder().inGroups("g1").build()));
        assertEquals(List.of("alice"), names(SearchFilter.builder().inGroups("g1").notInGroups("g2").build()));
        // Admin and carol have stash access through stash-users.
        assertEquals(List.of("admin", "carol"), names(SearchFilter.builder().applicationAccess("stash").build()));
        // includedUsernames ignores case, and an unknown name is simply left out.
        assertEquals(List.of("bob", "carol"), names(SearchFilter.builder().includedUsernames("BOB", "carol", "nobody").build()));
        // Every attribute filter must hold: level above 3 and a department present leave only bob.
        assertEquals(List.of("bob"), names(SearchFilter.builder().attributeFilters(AttributeFilter.greater(3, "level"), AttributeFilter.present("department")).build()));
        // Both sources of activity count; before 5000 is strict and keeps only alice, while
        // on-or-after includes bob's 5000.
        assertEquals(List.of("alice", "bob"), names(SearchFilter.builder().lastKnownActivityPresent(true).build()));
        assertEquals(List.of("alice"), names(SearchFilter.builder().lastKnownActivityBefore(5000L).build()));
        assertEquals(List.of("bob"), names(SearchFilter.builder().lastKnownActivityOnOrAfter(5000L).build()));
        assertEquals(List.of("remote.user"), names(SearchFilter.builder().directoryId(ExampleHost.REMOTE_DIRECTORY_ID).build()));

        final SearchFilter everyone = SearchFilter.builder().build();
        // Sorting by level with false puts bob (5) before alice (3), followed by the users without
        // a level in name order.
        final UserSearchResult byLevel = users.search(everyone, new SortByImpl("level", false), CancelHandle.create());
        assertEquals(List.of("bob", "alice", "admin", "carol", "remote.user"), names(byLevel));
        // retrievePage(1, 2) returns two users starting at position 1 of bob, alice, admin, carol,
        // remote.user, which gives alice and admin.
        assertEquals(List.of("alice", "admin"), byLevel.retrievePage(1, 2).stream().map(user -> user.get().getName()).collect(Collectors.toList()));
        // The core attributes of each user are only the name, the email and the full name.
        final Map<String, String> core = byLevel.coreAttributesIterator().next();
        assertEquals(Map.of("ATTR_NAME", "bob", "ATTR_EMAIL", "bob@example.com", "ATTR_FULLNAME", "BOB"), core);

        final CancelHandle cancelHandle = CancelHandle.create();
        // Cancelling after the first element has been read ends the iteration, and retrievePage
        // then throws.
        final UserSearchResult cancelled = users.search(everyone, SortBy.name(), cancelHandle);
        cancelled.iterator().next();
        cancelHandle.cancel();
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.iterator().hasNext());
        assertThrows(AtlasUserOperationFailedException.class, () -> cancelled.retrievePage(0, 1));
    }

    @Test
    void searchMistakesAndVanishedUsers() throws Exception {
        create(user("alice", null));
        // An unknown directory throws at search time, and a password attribute filter is refused
        // as an invalid filter; a null cancel handle is accepted.
        assertThrows(DirectoryNotFoundException.class, () -> users.search(SearchFilter.builder().directoryId(99).build(), SortBy.name(), null));
        assertThrows(InvalidSearchFilterException.class, () -> users.search(SearchFilter.builder()
                .attributeFilters(AttributeFilter.present(AtlasUserKeys.ATTRIBUTE_PASSWORD)).build(), SortBy.name(), null));

        // The result keeps the user found; deleting her afterwards leaves the size at 1 but gives
        // an empty Optional when iterated, so users are fetched while iterating.
        final UserSearchResult result = users.search(SearchFilter.builder().includedUsernames("alice").build(), SortBy.name(), null);
        users.delete(by(AtlasUserKeys.ATTRIBUTE_USERNAME, "alice"));
        assertEquals(1, result.size());
        assertEquals(Optional.empty(), result.iterator().next());
    }

    /**
     * Searches with name sorting and a fresh cancel handle, and returns the names in result order.
     */
    private List<String> names(SearchFilter searchFilter) throws Exception {
        return names(users.search(searchFilter, SortBy.name(), CancelHandle.create()));
    }

    /**
     * Calls get() on each element, so a user deleted after the search fails here; the
     * vanished-user test iterates the result itself instead.
     */
    private static List<String> names(UserSearchResult result) {
        final List<String> names = new ArrayList<>();
        result.forEach(user -> names.add(user.get().getName()));
        return names;
    }
}

/*
 * Exercises Confluence-specific attributes on a fresh example host per test. These are user
 * details (CONFLUENCE.UD.*), content properties (CONFLUENCE.CP.*), the recorded last login and the
 * profile picture, which is stored as an attachment and indexed on each change. A group search
 * over several groups is checked for its name-sorted result. A second test shows that the
 * creation-key attribute is refused and that a name with an illegal character fails validation
 * without creating the user.
 */
package de.priritor.atlasuser.impl.user.confluence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.examplehost.ExampleHost;
import de.priritor.examplehost.InMemoryConfluence;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 14: Confluence user details, content properties, last login and profile picture; the
 * refused creation key and illegal user name characters.
 */
class ConfluenceApplicationAttributeAdapterTest {

    /**
     * The picture payload is Base64 of a short ASCII string, and the stored attachment bytes are
     * later compared with its decoded form.
     */
    private static final String GIF = Base64.getEncoder().encodeToString("GIF89a...".getBytes());

    /**
     * Host and adapter are rebuilt before and closed after each test, so users created in one test
     * never reach the other.
     */
    private ExampleHost host;
    private AtlasUserAdapter users;

    @BeforeEach
    void startHost() throws Exception {
        host = ExampleHost.start(HostProduct.CONFLUENCE);
        users = host.getService(AtlasUserAdapter.class);
    }

    @AfterEach
    void stopHost() throws Exception {
        host.close();
    }

    /** A new user alice with the attributes every create needs. */
    private static AtlasUserBuilder alice() {
        return AtlasUser.builder().with("ATTR_NAME", "alice").with("ATTR_EMAIL", "alice@example.com").with("ATTR_FULLNAME", "Alice");
    }

    @Test
    void userDetailsContentPropertiesLastLoginAndPicture() throws Exception {
        // Picture data has the form "<name>;<base64>": the part before the semicolon, "h1",
        // becomes the filename "atlas-user-h1" checked below.
        final AtlasUserResult created = users.create(alice().with("CONFLUENCE.UD.phone", "555-1234").with("CONFLUENCE.CP.team", "Blue")
                .with("ATTR_GROUPS", "confluence-users").with("ATTR_PROFILE_PICTURE_DATA", "h1;" + GIF).build());
        assertEquals(AtlasUserResult.Operation.ADDED, created.getOperation(), () -> String.valueOf(created.getMessages()));
        // Creating alice indexes her once; the later update raises the count to 2, so each change
        // re-indexes the user.
        assertEquals(1, host.getConfluence().getIndexCount("alice"));
        // The login at 7000 ms since the epoch is read back as "7000" under both the Confluence
        // and the general last-activity attribute.
        host.getConfluence().recordSuccessfulLogin("alice", new Date(7000));

        // This overload is called with null for both extra arguments, and its result lacks the
        // content property that was written at create.
        final AtlasUser alice = users.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "alice", AtlasUserKeys.ANY_DIRECTORY),
                null, null).getResultingUser().get();
        assertEquals(Optional.of("555-1234"), alice.get("CONFLUENCE.UD.phone"));
        assertFalse(alice.containsKey("CONFLUENCE.CP.team"), "content properties are read only when asked for");
        assertEquals(Optional.of("7000"), alice.get(AtlasUserKeys.ATTRIBUTE_CONFLUENCE_LAST_AUTHENTICATED));
        assertEquals(Optional.of("7000"), alice.get(AtlasUserKeys.ATTRIBUTE_LAST_KNOWN_ACTIVITY));
        assertEquals(Optional.of("atlas-user-h1"), alice.get("ATTR_PROFILE_PICTURE_FILENAME"));
        final InMemoryConfluence confluence = host.getConfluence();
        // The picture is the first latest-version attachment on alice's personal information, and
        // its bytes must equal the decoded payload.
        final Attachment picture = confluence.getLatestVersionsOfAttachments(
                confluence.getOrCreatePersonalInformation(confluence.getUserByName("alice"))).get(0);
        assertArrayEquals(Base64.getDecoder().decode(GIF), confluence.getAttachmentData(picture));
        // The adapter's key list includes the user-detail key written at create.
        assertTrue(users.getKeys().contains("CONFLUENCE.UD.phone"));

        // Unlike the plain read above, the update's resulting user does include the content
        // property, now "Red", and the new picture name "atlas-user-h2".
        final AtlasUserResult updated = users.update(AtlasUser.builder().with("ATTR_NAME", "alice").with("CONFLUENCE.CP.team", "Red")
                .with("ATTR_PROFILE_PICTURE_DATA", "h2;" + GIF).build());
        assertEquals(AtlasUserResult.Operation.UPDATED, updated.getOperation());
        assertEquals(Optional.of("Red"), updated.getResultingUser().get().get("CONFLUENCE.CP.team"));
        assertEquals(Optional.of("atlas-user-h2"), updated.getResultingUser().get().get("ATTR_PROFILE_PICTURE_FILENAME"));
        assertEquals(2, host.getConfluence().getIndexCount("alice"));

        final List<String> found = new ArrayList<>();
        // Searching two groups sorted by name yields admin then alice, with each user listed once.
        users.search(SearchFilter.builder().inGroups("confluence-users", "nobody").build(), SortBy.name(), null)
                .forEach(user -> found.add(user.get().getName()));
        assertEquals(List.of("admin", "alice"), found, "memberships are searched one group at a time");
    }

    @Test
    void creationKeyAndIllegalCharactersAreRefused() {
        // The creation-key attribute is refused as OPERATION_FAILED with exactly this one message.
        final AtlasUserResult withKey = users.create(alice().with("CONFLUENCE.createWithThisKey", "abc").build());
        assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, withKey.getErrorType());
        assertEquals(List.of("Key CONFLUENCE.createWithThisKey is no longer supported."), withKey.getMessages().get());

        // The '<' in the name gives VALIDATION_FAILED, and the following NOT_FOUND read shows that
        // no user named alice was left behind.
        final AtlasUserResult illegal = users.create(alice().with("ATTR_NAME", "al<ice").build());
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, illegal.getErrorType());
        assertEquals(AtlasUserResult.ErrorType.NOT_FOUND,
                users.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "alice", AtlasUserKeys.ANY_DIRECTORY)).getErrorType());
    }
}

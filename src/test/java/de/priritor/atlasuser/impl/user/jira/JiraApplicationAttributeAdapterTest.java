/*
 * Runs the user adapter against a Jira example host and checks its results both through the
 * adapter's own read-back and directly in the host's Jira and Service Desk APIs. Each test starts
 * its own host before it runs, gets the adapter from that host, and closes the host afterwards.
 * The first test creates a user with property-set, hidden, entity-property, organization and
 * avatar attributes, then clears them with an update. The second test checks four bad inputs:
 * broken JSON, an unknown organization, picture data without a separator and an over-long name.
 */
package de.priritor.atlasuser.impl.user.jira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.icon.IconType;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.examplehost.ExampleHost;

import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 13: Jira property sets, entity properties, Service Desk organizations and avatars.
 */
class JiraApplicationAttributeAdapterTest {

    /**
     * The bytes are the standard 8-byte PNG signature followed by three extra bytes. They are
     * Base64-encoded because the picture attribute carries text.
     */
    static final String PNG = Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3});

    private ExampleHost host;
    private AtlasUserAdapter users;

    @BeforeEach
    void startHost() throws Exception {
        host = ExampleHost.start(HostProduct.JIRA);
        users = host.getService(AtlasUserAdapter.class);
    }

    @AfterEach
    void stopHost() throws Exception {
        host.close();
    }

    /**
     * The cast hands the strings over as the varargs array itself, so each string becomes one
     * value of the key.
     */
    private static AtlasUser alice(String key, String... values) {
        return AtlasUser.builder().with("ATTR_NAME", "alice").with("ATTR_EMAIL", "alice@example.com").with("ATTR_FULLNAME", "Alice")
                .with(key, (Object[]) values).build();
    }

    private AtlasUser readAlice() {
        // The final get() throws if no user matches, which fails the test at the read rather than
        // at a later assertion.
        return users.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "alice", AtlasUserKeys.ANY_DIRECTORY)).getResultingUser().get();
    }

    @Test
    void propertiesEntityPropertiesOrganizationsAndAvatar() {
        final AtlasUserResult created = users.create(AtlasUser.builder().with("ATTR_NAME", "alice").with("ATTR_EMAIL", "alice@example.com")
                .with("ATTR_FULLNAME", "Alice")
                .with("JIRA.PROP.phone", "555-1234")
                .with("JIRA.HIDDEN.token", "t1")
                .with("JIRA.EPROP.settings", "{\"theme\":\"dark\"}")
                .with(AtlasUserKeys.ATTRIBUTE_JIRA_ORGANIZATIONS, "Example Customers", "New Customers")
                .with(AtlasUserKeys.ATTRIBUTE_JIRA_ORGANIZATIONS_CREATE, "true")
                .with("ATTR_PROFILE_PICTURE_DATA", "abc123;" + PNG)
                .build());
        // The supplier builds the result messages into the failure text only when the assertion
        // fails.
        assertEquals(AtlasUserResult.Operation.ADDED, created.getOperation(), () -> String.valueOf(created.getMessages()));

        final AtlasUser alice = readAlice();
        final String key = alice.get(AtlasUserKeys.ATTRIBUTE_USER_KEY).get();
        // The user key comes from the host and is not the user name, so the later host lookups use
        // this key.
        assertTrue(key.startsWith("JIRAUSER"));
        // A JIRA.PROP.<name> attribute is stored in the user's Jira property set under
        // jira.meta.<name>.
        assertEquals("555-1234", host.getJira().getPropertySet(host.getJira().getUserByKey(key)).getString("jira.meta.phone"));
        assertEquals(Optional.of("555-1234"), alice.get("JIRA.PROP.phone"));
        assertEquals(Optional.of("t1"), alice.get("JIRA.HIDDEN.token"));
        assertEquals(Optional.of("{\"theme\":\"dark\"}"), alice.get("JIRA.EPROP.settings"));
        // Because the create flag was set to "true", alice is the only member of both named
        // organizations.
        assertEquals(Set.of(key), host.getJiraServiceDeskApi().getMembers("Example Customers"));
        assertEquals(Set.of(key), host.getJiraServiceDeskApi().getMembers("New Customers"));
        // The text before ';' in the picture data becomes the file name suffix: "abc123" gives
        // atlas-user-abc123.
        assertEquals(Optional.of("atlas-user-abc123"), alice.get("ATTR_PROFILE_PICTURE_FILENAME"));
        final Long avatarId = host.getJira().getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, key).get(0).getId();
        assertArrayEquals(Base64.getDecoder().decode(PNG), host.getJira().getAvatarImage(avatarId));

        // A key given with no values clears that attribute, and empty picture data resets the
        // avatar to the default.
        final AtlasUserResult updated = users.update(AtlasUser.builder().with("ATTR_NAME", "alice")
                .with("JIRA.PROP.phone").with("JIRA.EPROP.settings").with("ATTR_PROFILE_PICTURE_DATA", "").build());
        assertEquals(AtlasUserResult.Operation.UPDATED, updated.getOperation());
        final AtlasUser changed = readAlice();
        assertFalse(changed.containsKey("JIRA.PROP.phone") || changed.containsKey("JIRA.EPROP.settings"));
        assertEquals(Optional.of("Avatar-default.svg"), changed.get("ATTR_PROFILE_PICTURE_FILENAME"));
        assertEquals(List.of(), host.getJira().getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, key), "the replaced avatar is cleaned up");
    }

    @Test
    void invalidJsonMissingOrganizationAndMalformedPicture() {
        final AtlasUserResult noJson = users.create(alice("JIRA.EPROP.settings", "{not json"));
        // Entity property values must parse as JSON, so "{not json" rejects the whole create.
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, noJson.getErrorType());

        final AtlasUserResult missingOrganization = users.create(alice(AtlasUserKeys.ATTRIBUTE_JIRA_ORGANIZATIONS, "Unknown Customers"));
        // An unknown organization does not fail the create: the user is still added and a message
        // is reported. Without the create flag, the organization is not made.
        assertEquals(AtlasUserResult.Operation.ADDED, missingOrganization.getOperation());
        assertEquals(Set.of(), host.getJiraServiceDeskApi().getMembers("Unknown Customers"));
        assertEquals(List.of("Organization 'Unknown Customers' was not assigned: Organization 'Unknown Customers' does not exist"),
                missingOrganization.getMessages().get());

        // This update finds alice because the create in the organization step succeeded, whereas
        // the first create was rejected. Picture data without ';' yields a message and leaves the
        // default avatar in place.
        final AtlasUserResult malformed = users.update(alice("ATTR_PROFILE_PICTURE_DATA", "no-separator"));
        assertEquals(List.of("The profile picture attribute for user 'alice' contained malformed data."), malformed.getMessages().get());
        assertEquals(Optional.of("Avatar-default.svg"), readAlice().get("ATTR_PROFILE_PICTURE_FILENAME"));

        // A 61-character user name is rejected with a validation error.
        final AtlasUserResult tooLong = users.create(alice("ATTR_NAME", "x".repeat(61)));
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, tooLong.getErrorType());
    }
}

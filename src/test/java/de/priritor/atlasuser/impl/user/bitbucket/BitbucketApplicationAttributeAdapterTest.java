package de.priritor.atlasuser.impl.user.bitbucket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bitbucket.permission.Permission;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.examplehost.ExampleHost;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Job 15: in Bitbucket the user key is the user id; last authentication, admin flags and licensed
 * groups and users.
 */
class BitbucketApplicationAttributeAdapterTest {

    /**
     * Every reference built here searches all directories.
     */
    private static AtlasUserReference by(String attributeName, String value) {
        return AtlasUserReference.create(attributeName, value, AtlasUserKeys.ANY_DIRECTORY);
    }

    @Test
    void userKeyLastAuthenticationAdminFlagsAndLicensedUsers() throws Exception {
        try (ExampleHost host = ExampleHost.start(HostProduct.BITBUCKET)) {
            final AtlasUserAdapter users = host.getService(AtlasUserAdapter.class);
            users.create(AtlasUser.builder().with("ATTR_NAME", "alice").with("ATTR_EMAIL", "alice@example.com").with("ATTR_LASTNAME", "A").build());
            // The login time is 1234 ms since the epoch; it comes back as the string "1234" under
            // both the Bitbucket-specific and the general last-activity attribute.
            host.getBitbucket().recordAuthentication("alice", new Date(1234));
            host.getBitbucket().grantToUser(Permission.LICENSED_USER, "alice");

            final AtlasUser alice = users.readFirstUniqueUser(by("ATTR_NAME", "alice")).getResultingUser().get();
            final String id = alice.get(AtlasUserKeys.ATTRIBUTE_USER_KEY).get();
            assertEquals(String.valueOf(host.getBitbucket().getUserByName("alice", true).getId()), id);
            assertEquals("alice", users.readFirstUniqueUser(by(AtlasUserKeys.ATTRIBUTE_USER_KEY, id)).getResultingUser().get().getName());
            assertEquals(Optional.of("1234"), alice.get(AtlasUserKeys.ATTRIBUTE_BITBUCKET_LAST_AUTHENTICATED));
            assertEquals(Optional.of("1234"), alice.get(AtlasUserKeys.ATTRIBUTE_LAST_KNOWN_ACTIVITY));
            assertEquals(Optional.of("false"), alice.get(AtlasUserKeys.ATTRIBUTE_IS_ADMIN));
            // The host already has an "admin" user, not created here, which carries both the
            // sysadmin and the admin flag.
            final AtlasUser admin = users.readFirstUniqueUser(by("ATTR_NAME", "admin")).getResultingUser().get();
            assertEquals(Optional.of("true"), admin.get(AtlasUserKeys.ATTRIBUTE_IS_SYSADMIN));
            assertEquals(Optional.of("true"), admin.get(AtlasUserKeys.ATTRIBUTE_IS_ADMIN));

            // With "stash" as the application filter, alice's direct licence keeps her
            // (NOT_MODIFIED), remote.user is FILTERED, and NO_APPLICATION turns the filter off.
            assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, users.readFirstUniqueUser(by("ATTR_NAME", "alice"), List.of("stash")).getOperation(),
                    "alice holds the licence directly");
            assertEquals(AtlasUserResult.Operation.FILTERED, users.readFirstUniqueUser(by("ATTR_NAME", "remote.user"), List.of("stash")).getOperation());
            assertEquals(AtlasUserResult.Operation.NOT_MODIFIED,
                    users.readFirstUniqueUser(by("ATTR_NAME", "remote.user"), List.of(AtlasUserKeys.NO_APPLICATION)).getOperation());
            // "alice" is not a number, so reading by key fails as OPERATION_FAILED with exactly
            // one message, not NOT_FOUND.
            final AtlasUserResult byBadKey = users.readFirstUniqueUser(by(AtlasUserKeys.ATTRIBUTE_USER_KEY, "alice"));
            assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, byBadKey.getErrorType(), "a key is a number");
            assertEquals(1, byBadKey.getMessages().get().size());
        }
    }
}

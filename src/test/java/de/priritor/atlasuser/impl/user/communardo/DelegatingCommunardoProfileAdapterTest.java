/*
 * Runs against Jira and Confluence example hosts and checks that COMMUNARDO_UP.<id> attributes are
 * stored in the user profile plug-in and read back from it. An unknown element id does not block
 * creation but yields a message. With the plug-in uninstalled, updates still succeed but the
 * attribute is neither written nor read. After reinstalling, the earlier value reappears
 * unchanged.
 */
package de.priritor.atlasuser.impl.user.communardo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.examplehost.ExampleHost;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Job 17: Communardo user-profile attributes in Jira and Confluence, with the plug-in installed
 * and uninstalled.
 */
class DelegatingCommunardoProfileAdapterTest {

    /**
     * The same steps run once per listed product, each on its own host closed by
     * try-with-resources.
     */
    @ParameterizedTest
    @EnumSource(value = HostProduct.class, names = {"JIRA", "CONFLUENCE"})
    void profileAttributesFollowThePlugin(HostProduct product) throws Exception {
        try (ExampleHost host = ExampleHost.start(product)) {
            final AtlasUserAdapter users = host.getService(AtlasUserAdapter.class);
            final AtlasUserReference alice = AtlasUserReference.create("ATTR_NAME", "alice", AtlasUserKeys.ANY_DIRECTORY);
            // Elements 1 and 2 exist but 99 does not; the create is still ADDED, and its only
            // message names id 99.
            final AtlasUserResult created = users.create(AtlasUser.builder().with("ATTR_NAME", "alice").with("ATTR_EMAIL", "alice@example.com")
                    .with("ATTR_FULLNAME", "Alice").with("COMMUNARDO_UP.1", "555-1234").with("COMMUNARDO_UP.2", "22")
                    .with("COMMUNARDO_UP.99", "x").build());
            assertEquals(AtlasUserResult.Operation.ADDED, created.getOperation());
            assertEquals(List.of("There is no profile element with id 99"), created.getMessages().get());
            AtlasUser read = users.readFirstUniqueUser(alice).getResultingUser().get();
            assertEquals(Optional.of("555-1234"), read.get("COMMUNARDO_UP.1"));
            assertEquals(Optional.of("22"), read.get("COMMUNARDO_UP.2"));

            // Element 2 accepted "22" at create, but "23" makes the update fail with
            // OPERATION_FAILED.
            final AtlasUserResult unknownOption = users.update(AtlasUser.builder().with("ATTR_NAME", "alice").with("COMMUNARDO_UP.2", "23").build());
            assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, unknownOption.getErrorType());

            host.uninstallUserProfilePlugin();
            // Without the plug-in the update reports success, yet the later read no longer
            // contains COMMUNARDO_UP.1 at all.
            final AtlasUserResult withoutPlugin = users.update(AtlasUser.builder().with("ATTR_NAME", "alice").with("COMMUNARDO_UP.1", "000").build());
            assertTrue(withoutPlugin.isSuccess());
            assertFalse(users.readFirstUniqueUser(alice).getResultingUser().get().containsKey("COMMUNARDO_UP.1"));

            host.installUserProfilePlugin();
            // The value written before uninstalling comes back, so the "000" written while the
            // plug-in was absent was dropped, not stored elsewhere.
            read = users.readFirstUniqueUser(alice).getResultingUser().get();
            assertEquals(Optional.of("555-1234"), read.get("COMMUNARDO_UP.1"), "nothing was written without the plug-in");
        }
    }
}

/*
 * Starts an example Bamboo host, creates a user from nothing but a name, and checks that the user
 * key equals that name. The same key then finds the user across all directories, and an unknown
 * key reports NOT_FOUND.
 */
package de.priritor.atlasuser.impl.user.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.examplehost.ExampleHost;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Job 16: in Bamboo the user key is the user name.
 */
class BambooApplicationAttributeAdapterTest {

    @Test
    void userKeyIsTheName() throws Exception {
        try (ExampleHost host = ExampleHost.start(HostProduct.BAMBOO)) {
            final AtlasUserAdapter users = host.getService(AtlasUserAdapter.class);
            final AtlasUserResult created = users.create(AtlasUser.builder().with("ATTR_NAME", "alice").build());
            // Only ATTR_NAME is supplied, yet the result is ADDED, so no required-attribute check
            // runs for this product.
            assertEquals(AtlasUserResult.Operation.ADDED, created.getOperation(), "Bamboo has no validator");
            assertEquals(Optional.of("alice"), created.getResultingUser().get().get(AtlasUserKeys.ATTRIBUTE_USER_KEY));

            final AtlasUserResult byKey = users.readFirstUniqueUser(
                    AtlasUserReference.create(AtlasUserKeys.ATTRIBUTE_USER_KEY, "alice", AtlasUserKeys.ANY_DIRECTORY));
            assertEquals("alice", byKey.getResultingUser().get().getName());
            // "bob" was never created, so the lookup by key yields NOT_FOUND rather than a
            // failure.
            assertEquals(AtlasUserResult.ErrorType.NOT_FOUND, users.readFirstUniqueUser(
                    AtlasUserReference.create(AtlasUserKeys.ATTRIBUTE_USER_KEY, "bob", AtlasUserKeys.ANY_DIRECTORY)).getErrorType());
        }
    }
}

/*
 * Checks, for each HostProduct the example host can start, which application keys the user adapter
 * reports, which groups give access to them, and how many licence seats are left per product. Each
 * test starts its own host in try-with-resources, so the host is closed even when an assertion
 * fails. Users are created through the adapter before the access queries run, so group lookups see
 * real members. A licence getter for a product the host does not carry returns
 * LicenseCountProvider.NOT_APPLICABLE rather than zero.
 */
package de.priritor.atlasuser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.LicenseCountProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.examplehost.ExampleHost;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Job 12: application keys, the groups giving access and the free licence seats, per product.
 */
class ApplicationAccessAndLicencesTest {

    /**
     * Creates a user whose email and full name are derived from the name, with exactly one group;
     * that group decides whether the user gives the host any application access.
     */
    private static void createUser(AtlasUserAdapter users, String name, String group) {
        users.create(AtlasUser.builder().with("ATTR_NAME", name).with("ATTR_EMAIL", name + "@example.com")
                .with("ATTR_FULLNAME", name).with("ATTR_GROUPS", group).build());
    }

    @Test
    void jira() throws Exception {
        try (ExampleHost host = ExampleHost.start(HostProduct.JIRA)) {
            final AtlasUserAdapter users = host.getService(AtlasUserAdapter.class);
            createUser(users, "alice", "jira-software-users");
            createUser(users, "bob", "jira-servicedesk-users");

            // The HostProduct.JIRA host reports three keys; ANY_APPLICATION joins the access
            // groups of every key, and an unknown key gives an empty set rather than an exception.
            assertEquals(Set.of("jira-software", "jira-servicedesk", "jira-core"), users.getAvailableApplicationKeys());
            assertEquals(Set.of("jira-software-users"), users.getGroupsForApplicationAccess("jira-software"));
            assertEquals(Set.of("jira-software-users", "jira-servicedesk-users"), users.getGroupsForApplicationAccess(AtlasUserKeys.ANY_APPLICATION));
            assertEquals(Set.of(), users.getGroupsForApplicationAccess("jira-unknown"));
            // The seat counts come from the example host: 8 and 3 for the two products whose
            // groups were used above.
            assertEquals(8, users.getAvailableJiraSoftwareUserLicenses());
            assertEquals(3, users.getAvailableJSMUserLicenses());
            // Core reports Integer.MAX_VALUE, not NOT_APPLICABLE, so callers must still treat it
            // as a real count.
            assertEquals(Integer.MAX_VALUE, users.getAvailableJiraCoreUserLicenses());
            // A product that this host does not carry reports NOT_APPLICABLE even though a getter
            // exists for it.
            assertEquals(LicenseCountProvider.NOT_APPLICABLE, users.getAvailableConfluenceUserLicenses());
        }
    }

    @Test
    void confluence() throws Exception {
        try (ExampleHost host = ExampleHost.start(HostProduct.CONFLUENCE)) {
            final AtlasUserAdapter users = host.getService(AtlasUserAdapter.class);
            createUser(users, "alice", "confluence-users");

            assertEquals(Set.of("conf"), users.getAvailableApplicationKeys());
            assertEquals(Set.of("confluence-users"), users.getGroupsForApplicationAccess("conf"));
            // A key belonging to another product is unknown on this host and yields an empty set.
            assertEquals(Set.of(), users.getGroupsForApplicationAccess("stash"));
            assertEquals(8, users.getAvailableConfluenceUserLicenses());
            assertEquals(LicenseCountProvider.NOT_APPLICABLE, users.getAvailableJiraSoftwareUserLicenses());
        }
    }

    @Test
    void bitbucket() throws Exception {
        try (ExampleHost host = ExampleHost.start(HostProduct.BITBUCKET)) {
            final AtlasUserAdapter users = host.getService(AtlasUserAdapter.class);
            createUser(users, "alice", "stash-users");
            // Bob's group gives no access, so the ANY_APPLICATION query below returns only the
            // group alice was created in.
            createUser(users, "bob", "developers");

            assertEquals(Set.of("stash"), users.getAvailableApplicationKeys());
            assertEquals(Set.of("stash-users"), users.getGroupsForApplicationAccess(AtlasUserKeys.ANY_APPLICATION));
            assertEquals(8, users.getAvailableBitbucketUserLicenses());
            assertEquals(LicenseCountProvider.NOT_APPLICABLE, users.getAvailableJSMUserLicenses());
        }
    }

    @Test
    void bambooHasNoApplicationAccessNorLicences() throws Exception {
        try (ExampleHost host = ExampleHost.start(HostProduct.BAMBOO)) {
            final AtlasUserAdapter users = host.getService(AtlasUserAdapter.class);

            // No users are created here; the key set and the group set are empty because the host
            // has no application access at all.
            assertEquals(Set.of(), users.getAvailableApplicationKeys());
            assertEquals(Set.of(), users.getGroupsForApplicationAccess(AtlasUserKeys.ANY_APPLICATION));
            // All five licence getters are collected into one list, so a single loop checks that
            // every product reports NOT_APPLICABLE on this host.
            for (final int count : List.of(users.getAvailableBitbucketUserLicenses(), users.getAvailableConfluenceUserLicenses(),
                    users.getAvailableJiraCoreUserLicenses(), users.getAvailableJiraSoftwareUserLicenses(), users.getAvailableJSMUserLicenses())) {
                assertEquals(LicenseCountProvider.NOT_APPLICABLE, count);
            }
        }
    }
}

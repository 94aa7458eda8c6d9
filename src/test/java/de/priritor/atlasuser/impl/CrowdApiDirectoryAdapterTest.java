/*
 * Exercises the directory adapter on a HostProduct.JIRA example host that each test gets fresh in
 * startHost and closes in stopHost, so directories made by one test never reach another. The host
 * starts with an internal directory and a read-only remote directory whose ids are the ExampleHost
 * constants. Tests add either a directory made through the adapter, which is an AtlasUser
 * directory, or one added straight through the host's Crowd service. The checks cover create,
 * rename and deactivate, refusals for taken names and for directories the adapter does not own,
 * lookups by id and name, and the search order.
 */
package de.priritor.atlasuser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.model.directory.DirectoryImpl;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.examplehost.ExampleHost;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 to 3: AtlasUser directories, looking up directories, the search order and support
 * information.
 */
class CrowdApiDirectoryAdapterTest {

    private ExampleHost host;
    private DirectoryAdapter directories;

    /**
     * A new host per test keeps directory ids and the search order at the same known start for
     * every test.
     */
    @BeforeEach
    void startHost() throws Exception {
        host = ExampleHost.start(HostProduct.JIRA);
        directories = host.getService(DirectoryAdapter.class);
    }

    @AfterEach
    void stopHost() throws Exception {
        host.close();
    }

    /**
     * The shared fixture directory "Sync" with one custom attribute; create throws
     * DirectoryNameExistsAlreadyException if the name is already taken.
     */
    private AtlasUserDirectory createSync() throws DirectoryNameExistsAlreadyException {
        return directories.create(AtlasUserDirectory.builder().name("Sync").description("synced users").with("color", "blue").build());
    }

    @Test
    void createUpdateAndDeleteAnAtlasUserDirectory() throws Exception {
        final AtlasUserDirectory created = createSync();
        // A directory created by the adapter is AtlasUser, writable, internal and active all at
        // once.
        assertTrue(created.isAtlasUser() && created.isWritable() && created.isInternal() && created.isActive());
        assertEquals(Map.of("color", "blue"), created.getAttributes());

        // builder(created) starts from the stored directory, so the id is kept and the update
        // finds the directory by it; the added "size" joins the existing "color" instead of
        // replacing the attribute map.
        final AtlasUserDirectory updated = directories.update(AtlasUserDirectory.builder(created)
                .name("Sync 2").description("renamed").with("size", "XL").active(false).build());

        // The id stays the same across the update, and the new name is read back through get by
        // id, not only from the returned object.
        assertEquals(created.getId(), updated.getId());
        assertEquals("Sync 2", directories.get(created.getId()).getName());
        assertEquals("renamed", updated.getDescription());
        assertEquals(Map.of("color", "blue", "size", "XL"), updated.getAttributes());
        assertFalse(directories.isActive(created.getId()));

        // After delete, exists is false and get by id returns null instead of throwing.
        directories.delete(created.getId());
        assertFalse(directories.exists(created.getId()));
        assertNull(directories.get(created.getId()));
    }

    @Test
    void takenNamesAndOtherDirectoriesAreRefused() throws Exception {
        // Name clashes are checked against every directory, including the host's own remote one,
        // both on create and on rename; the message quotes the taken name.
        assertThrows(DirectoryNameExistsAlreadyException.class,
                () -> directories.create(AtlasUserDirectory.builder().name("Remote Directory").build()));
        final AtlasUserDirectory created = createSync();
        final DirectoryNameExistsAlreadyException taken = assertThrows(DirectoryNameExistsAlreadyException.class,
                () -> directories.update(AtlasUserDirectory.builder(created).name("Remote Directory").build()));
        assertEquals("Directory name Remote Directory exists already.", taken.getMessage());

        // Directories the adapter did not create can be neither deleted nor updated
        // (InvalidOperationException), while an unknown id gives DirectoryNotFoundException
        // instead.
        assertThrows(InvalidOperationException.class, () -> directories.delete(ExampleHost.REMOTE_DIRECTORY_ID));
        assertThrows(InvalidOperationException.class, () -> directories.update(directories.get(ExampleHost.INTERNAL_DIRECTORY_ID)));
        assertThrows(DirectoryNotFoundException.class, () -> directories.delete(99));
        // The refused delete must leave no trace, so the remote directory is still found by name.
        assertTrue(directories.exists("Remote Directory"), "the refused delete left the directory");
    }

    @Test
    void looksUpDirectoriesAndTheirProperties() throws Exception {
        final AtlasUserDirectory created = createSync();

        // getDirectories returns the search order: internal, remote, then the new directory
        // appended at the end.
        assertEquals(List.of("Jira Internal Directory", "Remote Directory", "Sync"),
                directories.getDirectories().stream().map(AtlasUserDirectory::getName).collect(Collectors.toList()));
        // Lookup by name returns a list, here with exactly the one created directory.
        assertEquals(List.of(created), directories.get("Sync"));
        assertTrue(directories.exists("Sync") && !directories.exists("Nowhere"));
        assertEquals(List.of(created), directories.getAtlasUserDirectories());
        // Writable directories keep the search order and leave out the read-only remote one.
        assertEquals(List.of(ExampleHost.INTERNAL_DIRECTORY_ID, created.getId()),
                directories.getWritableDirectories().stream().map(AtlasUserDirectory::getId).collect(Collectors.toList()));
        assertTrue(directories.isWritable(ExampleHost.INTERNAL_DIRECTORY_ID));
        assertFalse(directories.isWritable(ExampleHost.REMOTE_DIRECTORY_ID));
        assertTrue(directories.isAtlasUser(created.getId()) && directories.isApplicable(created.getId()));
        // isAtlasUser is false for the host's own internal directory, and isApplicable is false
        // for the unknown id 99.
        assertFalse(directories.isAtlasUser(ExampleHost.INTERNAL_DIRECTORY_ID) || directories.isApplicable(99));
        assertTrue(directories.isActive(ExampleHost.REMOTE_DIRECTORY_ID));
        // AtlasUser directories count as writable, yet getFirstWritableDirectoryId skips them and
        // returns the internal id.
        assertEquals(ExampleHost.INTERNAL_DIRECTORY_ID, directories.getFirstWritableDirectoryId(),
                "an AtlasUser directory does not allow creating users");
    }

    @Test
    void searchOrderAndSupportInformation() throws Exception {
        // A connector directory added straight to Crowd, outside the adapter, with a URL, a
        // password and a base DN, to test ordering and what support information keeps.
        final DirectoryImpl ldap = new DirectoryImpl();
        ldap.setName("LDAP");
        ldap.setType(DirectoryType.CONNECTOR);
        ldap.setAllowedOperations(Set.of(OperationType.UPDATE_USER_ATTRIBUTE));
        ldap.setAttribute("ldap.url", "ldap://ldap.example.com");
        ldap.setAttribute("ldap.password", "secret");
        ldap.setAttribute("ldap.basedn", "dc=example");
        final long ldapId = host.getCrowd().addDirectory(ldap).getId();

        // Appended after internal (0) and remote (1), the new directory starts at 2; moving it to
        // 0 shifts the internal directory to 1.
        assertEquals(2, directories.getPosition(ldapId));
        directories.setPosition(ldapId, 0);
        assertEquals(0, directories.getPosition(ldapId));
        assertEquals(1, directories.getPosition(ExampleHost.INTERNAL_DIRECTORY_ID));
        // An id that is not in the search order gives -1 rather than an exception.
        assertEquals(-1, directories.getPosition(99));
        // getLowestDirectoryId still gives the internal id after the reorder, so it does not
        // follow the search order.
        assertEquals(ExampleHost.INTERNAL_DIRECTORY_ID, directories.getLowestDirectoryId());

        // Support information exists only on the implementation, hence the cast; entry 0 is the
        // LDAP directory now at the head, and of its three attributes only the base DN is kept, so
        // the URL and the password are left out.
        final AtlasUserDirectory supportInfo = ((CrowdApiDirectoryAdapter) directories).getDirectoriesForSupportInformation().get(0);
        assertEquals("LDAP", supportInfo.getName());
        assertEquals(Map.of("ldap.basedn", "dc=example"), supportInfo.getAttributes());
    }
}

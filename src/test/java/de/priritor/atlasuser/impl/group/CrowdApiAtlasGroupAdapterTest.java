/*
 * Tests the group adapter on a HostProduct.BAMBOO example host started fresh for each test:
 * creating, reading, updating and deleting a group with attributes, the error types each call
 * fails with, and paging through a directory's groups. Group calls report failures inside the
 * AtlasGroupResult instead of throwing, while search throws AtlasUserOperationFailedException for
 * an unknown directory. The host's internal directory already holds bamboo-admin, which therefore
 * shows up in the search pages and counts.
 */
package de.priritor.atlasuser.impl.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.examplehost.ExampleHost;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 4 and 5: groups and their attributes, group search.
 */
class CrowdApiAtlasGroupAdapterTest {

    /**
     * Every test finds the group by this name in the internal directory.
     */
    private static final AtlasGroupReference DEVELOPERS = AtlasGroupReference.create("developers", ExampleHost.INTERNAL_DIRECTORY_ID);

    private ExampleHost host;
    private AtlasGroupAdapter groups;

    @BeforeEach
    void startHost() throws Exception {
        host = ExampleHost.start(HostProduct.BAMBOO);
        groups = host.getService(AtlasGroupAdapter.class);
    }

    @AfterEach
    void stopHost() throws Exception {
        host.close();
    }

    /**
     * The color is the caller's choice and the size is fixed, so a second create can be told apart
     * from the first by color alone.
     */
    private static AtlasGroup developers(String color) {
        return AtlasGroup.builder().findBy(DEVELOPERS).groupName("developers").with("color", color).with("size", "L").build();
    }

    @Test
    void createReadUpdateAndDeleteAGroup() {
        final AtlasGroupResult created = groups.create(developers("blue"));
        assertEquals(AtlasGroupResult.Operation.ADDED, created.getOperation().get());
        assertEquals(Set.of("blue"), created.getResultingGroup().get().getAttributeValues("color"));
        // get returns the first value of an attribute as an Optional, unlike getAttributeValues
        // which returns them all.
        assertEquals("L", groups.read(DEVELOPERS).getResultingGroup().get().get("size").get());

        // with("color") with no values removes color, size is replaced and floor added; the group
        // name is not part of the changes and must stay.
        final AtlasGroup changes = AtlasGroup.builder().findBy(DEVELOPERS).with("color").with("size", "XL").with("floor", "3").build();
        final AtlasGroupResult updated = groups.update(changes);
        assertEquals(AtlasGroupResult.Operation.UPDATED, updated.getOperation().get());
        // The initial group is the state before the update, which still had the blue color.
        assertEquals(Set.of("blue"), updated.getInitialGroup().get().getAttributeValues("color"));
        final AtlasGroup resulting = groups.read(DEVELOPERS).getResultingGroup().get();
        assertFalse(resulting.containsKey("color"));
        assertEquals(Set.of("XL"), resulting.getAttributeValues("size"));
        assertEquals(Set.of("3"), resulting.getAttributeValues("floor"));
        assertEquals("developers", resulting.getGroupName());

        assertEquals(AtlasGroupResult.Operation.DELETED, groups.delete(DEVELOPERS).getOperation().get());
        // After delete, read reports NOT_FOUND through the result instead of throwing.
        assertEquals(AtlasGroupResult.ErrorType.NOT_FOUND, groups.read(DEVELOPERS).getErrorType().get());
    }

    @Test
    void missingDuplicateAndReadOnlyGroupsFail() {
        // Read, update and delete of a group that does not exist each return NOT_FOUND.
        assertEquals(AtlasGroupResult.ErrorType.NOT_FOUND, groups.read(DEVELOPERS).getErrorType().get());
        assertEquals(AtlasGroupResult.ErrorType.NOT_FOUND, groups.update(developers("red")).getErrorType().get());
        assertEquals(AtlasGroupResult.ErrorType.NOT_FOUND, groups.delete(DEVELOPERS).getErrorType().get());

        assertTrue(groups.create(developers("blue")).isSuccess());
        // A second create with the same reference fails with NOT_UNIQUE and leaves the first, blue
        // version in place.
        final AtlasGroupResult twice = groups.create(developers("red"));
        assertEquals(AtlasGroupResult.ErrorType.NOT_UNIQUE, twice.getErrorType().get());
        assertEquals(Set.of("blue"), groups.read(DEVELOPERS).getResultingGroup().get().getAttributeValues("color"));

        final AtlasGroupReference remote = AtlasGroupReference.create("remote-developers", ExampleHost.REMOTE_DIRECTORY_ID);
        // The remote directory refuses the create; the result carries OPERATION_FAILED and the
        // class name of the Crowd exception that caused it.
        final AtlasGroupResult refused = groups.create(AtlasGroup.builder().findBy(remote).groupName("remote-developers").build());
        assertEquals(AtlasGroupResult.ErrorType.OPERATION_FAILED, refused.getErrorType().get());
        assertEquals("com.atlassian.crowd.manager.directory.DirectoryPermissionException", refused.getExceptionInfo().get().getClassName());
    }

    @Test
    void searchPagesThroughTheGroupNames() throws AtlasUserOperationFailedException {
        groups.create(developers("blue"));
        groups.create(AtlasGroup.builder().findBy(AtlasGroupReference.create("testers", 1)).groupName("testers").build());

        // search(start, max, directory) pages through the sorted names: with the three groups
        // bamboo-admin, developers and testers, start 0 with max 2 gives the first two, and start
        // 2 gives testers.
        final GroupSearchResult firstPage = groups.search(0, 2, ExampleHost.INTERNAL_DIRECTORY_ID);
        assertEquals(List.of("bamboo-admin", "developers"), names(firstPage));
        assertEquals(List.of("testers"), names(groups.search(2, 2, ExampleHost.INTERNAL_DIRECTORY_ID)));
        // A max of 0 is reported as 1000 maximum results and returns all three groups.
        final GroupSearchResult all = groups.search(0, 0, ExampleHost.INTERNAL_DIRECTORY_ID);
        assertEquals(1000, all.getMaxResults());
        assertEquals(3, all.getCount());
        // Directory 99 does not exist, so search throws instead of returning an empty page.
        assertThrows(AtlasUserOperationFailedException.class, () -> groups.search(0, 10, 99));
    }

    /**
     * Turns a page into its group names, keeping the order search returned them in.
     */
    private static List<String> names(GroupSearchResult result) {
        return result.getGroups().stream().map(AtlasGroup::getGroupName).collect(Collectors.toList());
    }
}

/*
 * Checks the user builder and the built user: values are copied in on build and copied out on
 * read, so neither the source collection nor a returned set can change a built user. Values become
 * strings, with null elements dropped. build needs either a name attribute or a findBy reference.
 * isEqualSuperset compares only the keys of the user passed in and ignores the timestamp unless
 * told otherwise.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AtlasUserBuilderTest {

    @Test
    void builderAndUserCopyValuesInAndOut() {
        // A mutable set, so that changing it after build can show that the user kept its own copy.
        final Set<String> groups = new HashSet<>(Set.of("a", "b"));
        final AtlasUser user = AtlasUser.builder()
                .with("ATTR_NAME", "alice")
                .with("ATTR_GROUPS", groups)
                .with("numbers", new Object[]{1, null, 2L})
                .build();
        // Three writes after build — to the source set, to a set from the attribute map and to a
        // set from getAttributeValues — none of which may reach the user.
        groups.add("c");
        user.getAttributes().get("ATTR_GROUPS").add("d");
        user.getAttributeValues("ATTR_GROUPS").add("e");

        assertEquals(Set.of("a", "b"), user.getAttributeValues("ATTR_GROUPS"));
        assertEquals(Set.of("1", "2"), user.getAttributeValues("numbers"));
        assertEquals("alice", user.getName());
        // With no findBy, the reference is taken from ATTR_NAME and ANY_DIRECTORY.
        assertEquals(AtlasUserReference.create("ATTR_NAME", "alice", AtlasUserKeys.ANY_DIRECTORY), user.getReference());

        // newBuilder starts from a copy of the user; without removes a key, and the reference is
        // carried over unchanged.
        final AtlasUser changed = user.newBuilder().with("ATTR_EMAIL", "alice@example.com").without("numbers").build();
        assertEquals(user.getReference(), changed.getReference());
        assertEquals(Map.of("ATTR_NAME", Set.of("alice"), "ATTR_GROUPS", Set.of("a", "b"), "ATTR_EMAIL", Set.of("alice@example.com")),
                changed.getAttributes());
        assertTrue(user.containsKey("numbers"), "the source user is unchanged");
    }

    @Test
    void buildNeedsANameOrAReference() {
        // An email alone, with neither a name nor a findBy, fails at build with
        // InvalidAtlasUserStateException.
        assertThrows(InvalidAtlasUserStateException.class, () -> AtlasUser.builder().with("ATTR_EMAIL", "x@example.com").build());
        final AtlasUserReference byEmail = AtlasUserReference.create("ATTR_EMAIL", "x@example.com", 1);
        // A findBy reference is enough to build, and it is kept exactly, directory 1 included.
        assertEquals(byEmail, AtlasUser.builder().findBy(byEmail).build().getReference());
    }

    @Test
    void isEqualSupersetComparesTheOtherUsersKeysOnly() {
        // The superset has groups that the subset lacks, and the two timestamps differ ("1" and
        // "2").
        final AtlasUser superset = AtlasUser.builder().with("ATTR_NAME", "alice").with("ATTR_GROUPS", List.of("a", "b"))
                .with(AtlasUserKeys.ATTRIBUTE_TIMESTAMP, "1").build();
        final AtlasUser subset = AtlasUser.builder().with("ATTR_NAME", "alice").with(AtlasUserKeys.ATTRIBUTE_TIMESTAMP, "2").build();

        assertTrue(superset.isEqualSuperset(subset), "the timestamp is ignored by default");
        // Passing an empty array of ignored keys replaces the default, so the differing timestamps
        // now count.
        assertFalse(superset.isEqualSuperset(subset, new String[0]), "nothing ignored: the timestamps differ");
        assertFalse(subset.isEqualSuperset(superset), "the subset lacks the groups");
        assertFalse(superset.isEqualSuperset(subset.newBuilder().with("ATTR_GROUPS", "a").build()), "group values must be equal");
        assertTrue(superset.isEqualSuperset(subset.newBuilder().with("missing", List.of()).build()), "no values matches a missing key");
    }
}

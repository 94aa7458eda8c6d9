/*
 * Round-trips user results, group results and exception info through JSON and checks that what is
 * read back matches what was built. Each test builds a value with its builder or
 * ExceptionInfo.from, serializes it with JSONUtil.asJson or ExceptionInfo.asJson, and parses it
 * with the type's own fromJson before comparing fields. A user result also holds a diff between
 * its initial and resulting user, which comes back as JSON Patch operations with op, path and
 * value.
 */
package de.priritor.atlasuser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.commons.util.JSONUtil;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 18: results and exception info as JSON and back; the diff between initial and resulting user.
 */
class ResultJsonTest {

    @Test
    void userResultReadBackFromJsonKeepsUsersAndDiff() {
        // The two users differ only in their email, so the diff built from them must hold exactly
        // one operation.
        final AtlasUser initial = AtlasUser.builder().with("ATTR_NAME", "alice").with("ATTR_EMAIL", "a@example.com").build();
        final AtlasUser resulting = initial.newBuilder().with("ATTR_EMAIL", "alice@example.com").build();
        // The result is keyed by the initial user's reference; UPDATED with both users set makes
        // it a success that counts as modified.
        final AtlasUserResult result = new AtlasUserResultBuilder(initial.getReference())
                .operation(AtlasUserResult.Operation.UPDATED).initialUser(initial).resultingUser(resulting).addMessage("changed").build();

        // From here on only the parsed copy is checked, so every field asserted below must be
        // written to and read from the JSON.
        final AtlasUserResult read = AtlasUserResult.fromJson(JSONUtil.asJson(result));

        assertEquals(AtlasUserResult.Operation.UPDATED, read.getOperation());
        assertEquals(AtlasUserResult.ErrorType.NONE, read.getErrorType());
        assertTrue(read.isSuccess() && read.isModified());
        assertEquals(initial.getReference(), read.getReference());
        assertEquals(initial.getAttributes(), read.getInitialUser().get().getAttributes());
        assertEquals(resulting.getAttributes(), read.getResultingUser().get().getAttributes());
        assertEquals(List.of("changed"), read.getMessages().get());
        // The timestamp is read from the JSON rather than set anew when parsing, so it equals the
        // original one.
        assertEquals(result.getTimestamp(), read.getTimestamp());
        final JsonNode diff = read.getDiff().get();
        assertEquals(1, diff.size());
        assertEquals("replace", diff.get(0).get("op").asText());
        // The path points at index 0 of the email attribute's value list, so changing a one-valued
        // attribute shows up as a replace of its first value.
        assertEquals("/attributes/ATTR_EMAIL/0", diff.get(0).get("path").asText());
        assertEquals("alice@example.com", diff.get(0).get("value").asText());
    }

    @Test
    void failedUserResultCarriesExceptionInfoThroughJson() {
        final AtlasUser user = AtlasUser.builder().with("ATTR_NAME", "alice").build();
        final ExceptionInfo info = ExceptionInfo.from(new IllegalStateException("boom", new IOException("disk full")));
        // Only exceptionInfo is set, with no operation; build then turns this into FAILED with
        // error type OPERATION_FAILED.
        final AtlasUserResult result = new AtlasUserResultBuilder(user.getReference()).exceptionInfo(info).build();

        assertEquals(AtlasUserResult.Operation.FAILED, result.getOperation());
        assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, result.getErrorType());
        assertFalse(result.isSuccess());
        assertTrue(result.isModified(), "a failed result counts as modified");

        final ExceptionInfo read = AtlasUserResult.fromJson(JSONUtil.asJson(result)).getExceptionInfo().get();
        assertEquals("java.lang.IllegalStateException", read.getClassName());
        assertEquals("boom", read.getMessage());
        // The creation nano time survives the round trip, so a parsed info can be matched with the
        // info that was logged.
        assertEquals(info.getCreationNanoTime(), read.getCreationNanoTime());
        // The cause is serialized as a nested info with its own class name and message.
        assertEquals("java.io.IOException", read.getCause().getClassName());
        assertEquals("disk full", read.getCause().getMessage());
    }

    @Test
    void exceptionInfoReadBackFromItsJson() throws IOException {
        // from records the exception and its cause as a chain of two infos.
        final ExceptionInfo info = ExceptionInfo.from(new IllegalArgumentException("bad", new IllegalStateException("cause")));

        final ExceptionInfo read = ExceptionInfo.fromJson(info.asJson());

        assertEquals(info.getClassName(), read.getClassName());
        assertEquals("bad", read.getMessage());
        assertEquals(info.getCreationNanoTime(), read.getCreationNanoTime());
        // The logged flag is kept per level: the outer info reads back as logged, while its cause
        // does not.
        assertTrue(read.isLogged());
        assertEquals("cause", read.getCause().getMessage());
        assertFalse(read.getCause().isLogged());
    }

    @Test
    void groupResultReadBackFromJson() {
        // A group reference is a group name plus a directory id, here 1.
        final AtlasGroupReference reference = AtlasGroupReference.create("developers", 1);
        final AtlasGroup group = AtlasGroup.builder().findBy(reference).groupName("developers").with("color", "blue").build();
        // The same group is both input and resulting group, so both sides of the round trip can be
        // compared against one source.
        final AtlasGroupResult result = AtlasGroupResult.builder(reference)
                .operation(AtlasGroupResult.Operation.ADDED).inputGroup(group).resultingGroup(group).build();

        final AtlasGroupResult read = AtlasGroupResult.fromJson(JSONUtil.asJson(result));

        assertEquals(reference, read.getReference());
        // Unlike the user result, the group result returns its operation as an Optional.
        assertEquals(AtlasGroupResult.Operation.ADDED, read.getOperation().get());
        assertEquals("developers", read.getResultingGroup().get().getGroupName());
        assertEquals(group.getAttributes(), read.getInputGroup().get().getAttributes());
        assertTrue(read.isSuccess() && read.isModified());
    }
}

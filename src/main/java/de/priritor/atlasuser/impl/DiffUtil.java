/*
 * Computes a JSON Patch between two AtlasUser snapshots: each user is turned into a Jackson tree
 * with a shared ObjectMapper, and JsonDiff lists the operations that change the first tree into
 * the second. If either user is null there is nothing to compare, and null is returned.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.diff.JsonDiff;

import de.priritor.atlasuser.api.user.AtlasUser;

import javax.annotation.Nullable;

public final class DiffUtil {

    private final static ObjectMapper objectMapper = new ObjectMapper();

    private DiffUtil() {
    }

    @Nullable
    public static JsonNode diff(@Nullable final AtlasUser initialUser,
                                @Nullable final AtlasUser resultingUser) {
        if (initialUser == null || resultingUser == null) {
            return null;
        } else {
            final JsonNode initialUserNode = objectMapper.valueToTree(initialUser);
            final JsonNode resultingUserNode = objectMapper.valueToTree(resultingUser);
            final JsonNode patch = JsonDiff.asJson(initialUserNode, resultingUserNode);
            return patch;
        }
    }
}

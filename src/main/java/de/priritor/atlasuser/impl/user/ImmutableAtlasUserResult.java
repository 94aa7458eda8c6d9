/*
 * Records the outcome of one user operation as an unchangeable value: the user reference, the
 * operation and error type, the input, initial and resulting user snapshots, messages, exception
 * details, a simulated flag and an optional nested result held as removeInOtherResult. At
 * construction it stamps the time, derives modified from the operation and computes a JSON diff
 * between the initial and resulting users. from adapts other AtlasUserResult implementations and
 * recurses into the nested result. fromJson restores a serialised instance through the Jackson
 * creator, which keeps the stored modified flag and timestamp but recomputes the diff.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.DiffUtil;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the result of an operation on an atlas user.
 * This encapsulates a reference to the user in AtlasUserReference as well as
 * messages or possible errors during operation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasUserResult implements AtlasUserResult {

    private final AtlasUserReference reference;

    private final boolean modified;

    private final long timestamp;

    /**
     * If this property is missing or null in the JSON, it reads back as false.
     */
    private final boolean simulated;

    private final Operation operation;

    private final AtlasUser inputUser;

    private final AtlasUser initialUser;

    private final AtlasUser resultingUser;

    /**
     * Never passed in: both constructors compute it with DiffUtil from initialUser and
     * resultingUser.
     */
    private final JsonNode diff;

    private final ErrorType errorType;

    private final List<String> messages;

    private final ExceptionInfo exceptionInfo;

    /**
     * A nested result of this same class, serialised and restored recursively together with this
     * one.
     */
    private final ImmutableAtlasUserResult removeInOtherResult;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Null stays null and an existing instance is returned unchanged; other implementations are
     * copied field by field.
     */
    static ImmutableAtlasUserResult from(AtlasUserResult other) {
        if (other == null) {
            return null;
        }

        if (other instanceof ImmutableAtlasUserResult) {
            return (ImmutableAtlasUserResult) other;
        }

        // The nested result goes through this same method, so a chain of other results becomes a
        // chain of this class and ends at the first level that has none. The source's timestamp
        // and modified flag are not copied, because the constructor recomputes them.
        return new ImmutableAtlasUserResult(other.getReference(),
                other.isSimulated(),
                other.getOperation(),
                other.getInputUser().orElse(null),
                other.getInitialUser().orElse(null),
                other.getResultingUser().orElse(null),
                other.getErrorType(),
                other.getMessages().orElse(null),
                other.getExceptionInfo().orElse(null),
                from(other.getRemoveInOtherResult().orElse(null)));
    }

    /*pp*/ ImmutableAtlasUserResult(@Nonnull AtlasUserReference reference,
                                    boolean simulated,
                                    @Nonnull Operation operation,
                                    @Nullable AtlasUser inputUser,
                                    @Nullable AtlasUser initialUser,
                                    @Nullable AtlasUser resultingUser,
                                    @Nonnull ErrorType errorType,
                                    @Nullable List<String> messages,
                                    @Nullable ExceptionInfo exceptionInfo,
                                    @Nullable ImmutableAtlasUserResult removeInOtherResult
    ) {
        this.reference = reference;
        this.simulated = simulated;
        this.inputUser = inputUser;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
        this.operation = operation;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        this.removeInOtherResult = removeInOtherResult;
        this.timestamp = System.currentTimeMillis();
        // The interface's static helper decides which operations count as modifying.
        this.modified = AtlasUserResult.isModified(operation);
        // Computed once, when the object is built; whether getDiff is empty depends on what
        // DiffUtil returns, for example when one of the users is null.
        this.diff = DiffUtil.diff(initialUser, resultingUser);
    }


    /**
     * Jackson's entry point; the concrete Immutable parameter types tell it which classes to build
     * for interface-typed fields.
     */
    @JsonCreator
    public ImmutableAtlasUserResult(@JsonProperty("reference") @Nonnull ImmutableAtlasUserReference reference,
                                    @JsonProperty("simulated") @Nullable Boolean simulatedParam,
                                    @JsonProperty("operation") @Nonnull Operation operation,
                                    @JsonProperty("inputUser") @Nullable ImmutableAtlasUser inputUser,
                                    @JsonProperty("initialUser") @Nullable ImmutableAtlasUser initialUser,
                                    @JsonProperty("resultingUser") @Nullable ImmutableAtlasUser resultingUser,
                                    @JsonProperty("errorType") @Nonnull ErrorType errorType,
                                    @JsonProperty("messages") @Nullable List<String> messages,
                                    @JsonProperty("exceptionInfo") @Nullable ExceptionInfoImpl exceptionInfo,
                                    @JsonProperty("modified") boolean modified,
                                    @JsonProperty("timestamp") long timestamp,
                                    @JsonProperty("removeInOtherResult") @Nullable ImmutableAtlasUserResult removeInOtherResult
                                    ) {
        // The boxed parameter lets an absent or null simulated property map to false explicitly.
        if (simulatedParam != null) {
            this.simulated = simulatedParam;
        } else {
            this.simulated = false;
        }
        this.operation = operation;
        this.errorType = errorType;
        this.reference = reference;
        this.inputUser = inputUser;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        // Taken from the JSON as stored, unlike the package constructor, which derives them from
        // the operation and the clock.
        this.modified = modified;
        this.timestamp = timestamp;
        this.removeInOtherResult = removeInOtherResult;
        // No diff property is read; the diff is rebuilt from the restored users.
        this.diff = DiffUtil.diff(initialUser, resultingUser);
    }

    /**
     * Converts json representation of ImmutableAtlasUserResult back to Object
     *
     * @param json a json representation of the object
     * @return the result converted to an Object
     */
    public static ImmutableAtlasUserResult fromJson(String json) {
        try {
            // The nested removeInOtherResult is restored by the same creator, level by level.
            return objectMapper.readValue(json, ImmutableAtlasUserResult.class);
        } catch (IOException e) {
            throw new AtlasUserRuntimeException(e);
        }
    }

    /**
     * methods matching interface
     */

    @Nonnull
    @Override
    public AtlasUserReference getReference() {
        return reference;
    }

    @Nonnull
    @Override
    public Operation getOperation() {
        return operation;
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getInputUser() {
        return Optional.ofNullable(inputUser);
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getInitialUser() {
        return Optional.ofNullable(initialUser);
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getResultingUser() {
        return Optional.ofNullable(resultingUser);
    }

    @Nonnull
    @Override
    public Optional<ExceptionInfo> getExceptionInfo() {
        return Optional.ofNullable(exceptionInfo);
    }

    @Nonnull
    @Override
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }

    @Nonnull
    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Nonnull
    @Override
    public Optional<AtlasUserResult> getRemoveInOtherResult() {
        return Optional.ofNullable(removeInOtherResult);
    }

    @Override
    public boolean isSimulated() {
        return simulated;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @JsonIgnore
    @Override
    public boolean isNotFound() {
        // Not found is judged only by errorType; the operation plays no part.
        return errorType == ErrorType.NOT_FOUND;
    }

    /**
     * Derived from the operation: every operation except FAILED counts as success.
     *
     * @return true unless the operation failed
     */
    @JsonIgnore
    @Override
    public boolean isSuccess() {
        return operation != Operation.FAILED;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Nonnull
    @Override
    public Optional<JsonNode> getDiff() {
        // Empty only when DiffUtil returned null for this result's users.
        return Optional.ofNullable(diff);
    }


}

/*
 * Holds an unchangeable record of how one group operation turned out: the group reference, a
 * success flag, the operation, the input, initial and resulting group snapshots, an error type,
 * messages and exception details, plus a modified flag and a timestamp. Code in the same package
 * builds it either directly, which stamps the current time and derives modified from the
 * operation, or through from, which adapts any other AtlasGroupResult. Jackson writes it field by
 * field and leaves out null fields. fromJson reads it back through the annotated constructor,
 * which keeps the stored modified flag and timestamp.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the result of an operation on an atlas group.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasGroupResult implements AtlasGroupResult {

    /**
     * One mapper is shared by every fromJson call; it is private and used only for readValue,
     * which ObjectMapper supports from many threads at once.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final AtlasGroupReference reference;

    private final boolean success;

    /**
     * The package constructor takes no argument for this; it derives the value from operation,
     * while the JSON creator restores it as stored.
     */
    private final boolean modified;

    /**
     * Milliseconds since the epoch at construction, or the value restored from JSON.
     */
    private final long timestamp;

    private final Operation operation;

    private final AtlasGroup inputGroup;

    private final AtlasGroup initialGroup;

    private final AtlasGroup resultingGroup;

    private final ErrorType errorType;

    private final List<String> messages;

    private final ExceptionInfo exceptionInfo;

    ImmutableAtlasGroupResult(@Nonnull AtlasGroupReference reference,
                              boolean success,
                              @Nullable Operation operation,
                              @Nullable AtlasGroup inputGroup,
                              @Nullable AtlasGroup initialGroup,
                              @Nullable AtlasGroup resultingGroup,
                              @Nullable ErrorType errorType,
                              @Nullable List<String> messages,
                              @Nullable ExceptionInfo exceptionInfo
    ) {
        this.reference = reference;
        this.success = success;
        this.operation = operation;
        this.inputGroup = inputGroup;
        this.initialGroup = initialGroup;
        this.resultingGroup = resultingGroup;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        // Stamped at construction, so a result rebuilt by from carries the conversion time, not
        // the time held by its source.
        this.timestamp = System.currentTimeMillis();
        // Only these five operations count as a change; any other value, including a null
        // operation, gives false. For example, UPDATED yields true, while a result with no
        // operation yields false.
        this.modified = operation == Operation.ADDED
                || operation == Operation.DELETED
                || operation == Operation.UPDATED
                || operation == Operation.MEMBER_ADDED
                || operation == Operation.MEMBER_REMOVED;
    }

    /**
     * Used by Jackson; the parameters name the concrete Immutable classes so it knows which types
     * to build for interface-typed fields. Here modified and timestamp are taken from the JSON
     * rather than recomputed.
     */
    @JsonCreator
    public ImmutableAtlasGroupResult(@JsonProperty("reference") @Nonnull ImmutableAtlasGroupReference reference,
                                     @JsonProperty("success") boolean success,
                                     @JsonProperty("operation") @Nullable Operation operation,
                                     @JsonProperty("inputGroup") @Nullable ImmutableAtlasGroup inputGroup,
                                     @JsonProperty("initialGroup") @Nullable ImmutableAtlasGroup initialGroup,
                                     @JsonProperty("resultingGroup") @Nullable ImmutableAtlasGroup resultingGroup,
                                     @JsonProperty("errorType") @Nullable ErrorType errorType,
                                     @JsonProperty("messages") @Nullable List<String> messages,
                                     @JsonProperty("exceptionInfo") @Nullable ExceptionInfoImpl exceptionInfo,
                                     @JsonProperty("modified") boolean modified,
                                     @JsonProperty("timestamp") long timestamp
    ) {
        this.reference = reference;
        this.success = success;
        this.operation = operation;
        this.inputGroup = inputGroup;
        this.initialGroup = initialGroup;
        this.resultingGroup = resultingGroup;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        this.modified = modified;
        this.timestamp = timestamp;
    }

    /**
     * Null stays null, and an instance of this class is returned as is without copying; any other
     * implementation is unpacked from its Optionals into the package constructor.
     */
    static ImmutableAtlasGroupResult from(AtlasGroupResult other) {
        if (other == null) {
            return null;
        }

        if (other instanceof ImmutableAtlasGroupResult) {
            return (ImmutableAtlasGroupResult) other;
        }

        // The source's modified flag and timestamp are not read; the constructor rebuilds both.
        return new ImmutableAtlasGroupResult(other.getReference(),
                other.isSuccess(),
                other.getOperation().orElse(null),
                other.getInputGroup().orElse(null),
                other.getInitialGroup().orElse(null),
                other.getResultingGroup().orElse(null),
                other.getErrorType().orElse(null),
                other.getMessages().orElse(null),
                other.getExceptionInfo().orElse(null)
        );
    }

    /**
     * Converts json representation of AtlasGroupResult back to Object
     *
     * @param json a json representation of the object
     * @return the result converted to an Object
     */
    public static ImmutableAtlasGroupResult fromJson(String json) {
        try {
            // Fields are written under their own names, which match the creator's @JsonProperty
            // names, so JSON produced from this class reads back through that constructor.
            return objectMapper.readValue(json, ImmutableAtlasGroupResult.class);
        } catch (IOException e) {
            // Parse and mapping errors are wrapped, so the method declares no checked exception.
            throw new AtlasUserRuntimeException(e);
        }
    }

    /**
     * methods matching interface
     */

    @Override
    @Nonnull
    public AtlasGroupReference getReference() {
        return reference;
    }

    @Override
    @Nonnull
    public Optional<Operation> getOperation() {
        // Nullable fields are handed out wrapped in Optionals, so these getters return an empty
        // Optional rather than null.
        return Optional.ofNullable(operation);
    }

    @Override
    @Nonnull
    public Optional<AtlasGroup> getInputGroup() {
        return Optional.ofNullable(inputGroup);
    }

    @Override
    @Nonnull
    public Optional<AtlasGroup> getInitialGroup() {
        return Optional.ofNullable(initialGroup);
    }

    @Override
    @Nonnull
    public Optional<AtlasGroup> getResultingGroup() {
        return Optional.ofNullable(resultingGroup);
    }

    @Override
    @Nonnull
    public Optional<ExceptionInfo> getExceptionInfo() {
        return Optional.ofNullable(exceptionInfo);
    }

    @Override
    @Nonnull
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }

    @Override
    @Nonnull
    public Optional<ErrorType> getErrorType() {
        return Optional.ofNullable(errorType);
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

}

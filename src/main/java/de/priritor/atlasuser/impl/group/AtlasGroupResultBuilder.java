/*
 * Accumulates the outcome of one group operation for a fixed group reference and builds an
 * ImmutableAtlasGroupResult from it. A result starts as a success with operation NOT_MODIFIED;
 * errorType(), errorString() and exceptionInfo() each mark it failed, and nothing marks it
 * successful again. exceptionInfo() fills in a message and an error type only when none is set
 * yet, so callers should set their own error type or message before it.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.AtlasGroupResult.ErrorType;
import de.priritor.atlasuser.api.group.AtlasGroupResult.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AtlasGroupResultBuilder {
    private final AtlasGroupReference atlasGroupReference;

    /**
     * Once false, success stays false; the later build() reports the result as failed.
     */
    private boolean success = true;
    private Operation operation = Operation.NOT_MODIFIED;
    private AtlasGroup inputGroup;
    private AtlasGroup initialGroup;
    private AtlasGroup resultingGroup;
    private ErrorType errorType;
    private List<String> messages = new ArrayList<>();
    private ExceptionInfo exceptionInfo;

    public AtlasGroupResultBuilder(AtlasGroupReference atlasGroupReference) {
        this.atlasGroupReference = atlasGroupReference;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public AtlasGroupResultBuilder operation(Operation operation) {
        this.operation = operation;
        return this;
    }

    public Operation getOperation() {
        return operation;
    }

    public AtlasGroupResultBuilder inputGroup(AtlasGroup inputGroup) {
        this.inputGroup = inputGroup;
        return this;
    }

    public AtlasGroupResultBuilder initialGroup(AtlasGroup initialGroup) {
        this.initialGroup = initialGroup;
        return this;
    }

    public AtlasGroupResultBuilder resultingGroup(AtlasGroup resultingGroup) {
        this.resultingGroup = resultingGroup;
        return this;
    }

    public AtlasGroupResultBuilder errorType(ErrorType errorType) {
        this.errorType = errorType;
        this.success = false;
        return this;
    }

    /**
     * The error text also becomes a message, unless messages() later replaces the list.
     */
    public AtlasGroupResultBuilder errorString(String errorString) {
        addMessage(errorString);
        this.success = false;
        return this;
    }

    public AtlasGroupResultBuilder addMessage(String message) {
        this.messages.add(message);
        return this;
    }

    public AtlasGroupResultBuilder messages(List<String> messages) {
        // Replaces the whole list with a copy, discarding earlier messages, including ones added
        // by errorString() or exceptionInfo().
        this.messages = new ArrayList<>(messages);
        return this;
    }

    public AtlasGroupResultBuilder exceptionInfo(ExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
        this.success = false;

        if (messages.isEmpty()) {
            // The exception's message is used only when no message exists yet.
            messages.add(exceptionInfo.getMessage());
        }

        if (errorType == null) {
            // Defaults to OPERATION_FAILED only if no error type was set before.
            errorType = ErrorType.OPERATION_FAILED;
        }
        return this;
    }

    public AtlasGroupResult build() {
        // The reference is checked here rather than in the constructor, so a null reference fails
        // with NullPointerException only when building.
        Objects.requireNonNull(atlasGroupReference);
        return new ImmutableAtlasGroupResult(atlasGroupReference, success, operation, inputGroup, initialGroup, resultingGroup, errorType, messages, exceptionInfo);
    }

}

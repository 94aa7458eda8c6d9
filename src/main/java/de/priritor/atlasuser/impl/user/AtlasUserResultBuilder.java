package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;
import de.priritor.atlasuser.api.user.AtlasUserResult.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collects the outcome of one user operation. success starts true, and only the error setters
 * ever set it to false; a failed result is built with operation FAILED.
 */
public class AtlasUserResultBuilder {
    private final AtlasUserReference atlasUserReference;

    private boolean success = true;
    private Operation operation = Operation.NOT_MODIFIED;
    private AtlasUser inputUser;
    private AtlasUser initialUser;
    private AtlasUser resultingUser;
    private ErrorType errorType = ErrorType.NONE;
    private final List<String> messages = new ArrayList<>();
    private ExceptionInfo exceptionInfo;

    public AtlasUserResultBuilder(AtlasUserReference atlasUserReference) {
        this.atlasUserReference = atlasUserReference;
    }

    public boolean isFailure() {
        return !success;
    }

    public AtlasUserResultBuilder operation(Operation operation) {
        this.operation = operation;
        return this;
    }

    public Operation getOperation() {
        return operation;
    }

    public AtlasUserResultBuilder inputUser(AtlasUser inputUser) {
        this.inputUser = inputUser;
        return this;
    }

    public AtlasUserResultBuilder initialUser(AtlasUser initialUser) {
        this.initialUser = initialUser;
        return this;
    }

    public AtlasUserResultBuilder resultingUser(AtlasUser resultingUser) {
        this.resultingUser = resultingUser;
        return this;
    }

    public AtlasUserResultBuilder errorType(ErrorType errorType) {
        this.errorType = errorType;
        this.success = false;
        return this;
    }

    /**
     * Unlike addMessage, this also marks the result as failed.
     */
    public AtlasUserResultBuilder errorString(String errorString) {
        addMessage(errorString);
        this.success = false;
        return this;
    }

    public AtlasUserResultBuilder addMessage(String message) {
        this.messages.add(message);
        return this;
    }

    /**
     * Marks the result as failed without adding a message, as every caller adds its own. An error
     * type other than NONE is kept; a later errorType() call still overwrites the OPERATION_FAILED
     * default.
     */
    public AtlasUserResultBuilder exceptionInfo(ExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
        this.success = false;

        if (errorType == ErrorType.NONE) {
            errorType = ErrorType.OPERATION_FAILED;
        }
        return this;
    }

    public AtlasUserResult build() {
        Objects.requireNonNull(atlasUserReference);
        return new ImmutableAtlasUserResult(atlasUserReference, false, success ? operation : Operation.FAILED,
                inputUser, initialUser, resultingUser, errorType, new ArrayList<>(messages), exceptionInfo, null);
    }
}

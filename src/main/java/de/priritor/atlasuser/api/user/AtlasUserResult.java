package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Contains the possible result of single the single update operation.
 */
@Immutable
@JsonDeserialize(as = ImmutableAtlasUserResult.class)
public interface AtlasUserResult
{
	/**
	 * The operation that was done on the user
	 */
	enum Operation
	{
		/**
		 * The user was added
		 */
		ADDED,
		/**
		 * The user was deleted
		 */
		DELETED,
		/**
		 * The user was updated
		 */
		UPDATED,
		/**
		 * The user was already up-to-date and was not modified
		 */
		NOT_MODIFIED,
		/**
		 * A (external) error occurred before the user could be updated, either because the operation rules or the
		 * finder rules did not allow changes to the user and therefore the operation was not executed. No changes were
		 * made to the user
		 */
		NONE,
		/**
		 * The user was not updated because of a filter, no changes were made to the user
		 */
		FILTERED,
		/**
		 * The operation failed, see the error type and messages
		 */
		FAILED,
	}

	/**
	 * ADDED, UPDATED and DELETED change a user. FAILED counts as well, as isModified() says: a
	 * failed result is not discarded.
	 */
	static boolean isModified(Operation operation)
	{
		return operation == Operation.ADDED
				|| operation == Operation.UPDATED
				|| operation == Operation.DELETED
				|| operation == Operation.FAILED;
	}


	/**
	 * Classifies why an operation did not succeed. Never null on a result; NONE is used when there
	 * was no error or no error type was set.
	 */
	enum ErrorType
	{
		/**
		 * The user was not found in the directory
		 */
		NOT_FOUND,
		/**
		 * The user was found multiple times
		 */
		NOT_UNIQUE,
		/**
		 * The operation failed, see also log for details
		 */
		OPERATION_FAILED,
		/**
		 * No directory was found that can be used to create a new user or
		 * the username or email cannot be used to create a new user (the username/email variables are unfilled)
		 */
		DIRECTORY_NOT_FOUND,
		/**
		 * Builder was called with whitespace or empty values, this is not acceptable because we cannot determine automatic
		 * variables like $$AUTOINCREMENT afterwards. Only null (attribute should be deleted) or strings with at least one
		 * letter are allowed
		 */
		INVALID_SEARCH_ATTRIBUTE,
		/**
		 * AtlasUserValidationFailedException was thrown during createUser, updateUser or renameUser
		 */
		VALIDATION_FAILED,
		/**
		 * There was no error/no error type was specified
		 */
		NONE
	}

	/**
	 * Entry point for building a result for the given user reference.
	 */
	static AtlasUserResultBuilder builder(AtlasUserReference reference)
	{
		return new AtlasUserResultBuilder(reference);
	}
	/**
	 * Parses a serialized result through the same generated immutable type that the
	 * JsonDeserialize annotation names, so both ways of reading JSON end up in one class.
	 */
	static AtlasUserResult fromJson(String jsonString)
	{
		return ImmutableAtlasUserResult.fromJson(jsonString);
	}

	/**
	 * Never null, even for results whose operation is NONE or FILTERED.
	 */
	@Nonnull
	AtlasUserReference getReference();

	/**
	 * Never null. A result where nothing ran carries NONE or FILTERED, not a missing value.
	 */
	@Nonnull
	Operation getOperation();

	/**
	 * The input user with unfilled $$AUTOINCREMENT variables, \r\n may be transformed to \n
	 * @return the input user
	 */
	@Nonnull
	Optional<AtlasUser> getInputUser();

	/**
	 * The initial user before any operation was applied
	 * @return the initial user
	 */
	@Nonnull
	Optional<AtlasUser> getInitialUser();

	/**
	 * The resulting user after the operation was executed
	 * @return the resulting user
	 */
	@Nonnull
	Optional<AtlasUser> getResultingUser();

	/**
	 * Empty when no exception information was recorded for this result.
	 */
	@Nonnull
	Optional<ExceptionInfo> getExceptionInfo();

	/**
	 * The list of messages from the AtlasUserResultMessage at the time of the creation of the result. May also
	 * contain messages from other sources, like a RemoveInOtherDirectory-action. Serialized as
	 * [{@link AtlasUserResultMessage.getCode()}: {@link AtlasUserResultMessage.getMessage()} ]
	 * @return a readable list of messages from the AtlasUserResultMessages from the AtlasUserResultMessage at the time
	 * of the creation of the result
	 */
	@Nonnull
	Optional<List<String>> getMessages();

	/**
	 * Never null. Callers test for ErrorType.NONE rather than for null to find results without an
	 * error.
	 */
	@Nonnull
	ErrorType getErrorType();

	/**
	 * If the user was not found in a directory, the other result from an operation to delete the user there
	 * @return the other result from an operation to delete the user there
	 */
	@Nonnull
	Optional<AtlasUserResult> getRemoveInOtherResult();

	/**
	 * The diff of the initial user to the resulting user
	 * @return the diff of the initial user to the resulting user
	 */
	@Nonnull
	Optional<JsonNode> getDiff();

	/**
	 * The timestamp of the execution of the operation
	 * @return the timestamp
	 */
	long getTimestamp();

	/**
	 * A directory or {@link de.priritor.atlasuser.api.AtlasManagerHelper} may decide to return no
	 * AtlasUserResult evem if it has been modified to save resources.
	 * The UI or server may discard this AtlasUserResult if it does not represent a modification.
	 * It is true if the operation is not successful
	 * @return false if the operation was a success (or the operation was not executed)
	 */
	boolean isModified();

	/**
	 * The operation went through without error
	 * @return true if the operation was a success or at least the result (delete) is achieved
	 */
	boolean isSuccess();
	boolean isNotFound();

	/**
	 * @return true if the operation was only simulated and nothing was written
	 */
	boolean isSimulated();
}

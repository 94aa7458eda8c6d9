package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.group.AtlasGroupResultBuilder;
import de.priritor.atlasuser.impl.group.ImmutableAtlasGroupResult;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Outcome of one group operation. Besides the operation and error type, it can carry the input,
 * initial and resulting group, so callers can compare the state before and after.
 */
public interface AtlasGroupResult {
	/**
	 * MEMBER_ADDED and MEMBER_REMOVED cover the membership calls on AtlasGroupAdapter, which
	 * return this same result type. NOT_MODIFIED and NONE are separate values, and nothing here
	 * maps one onto the other.
	 */
	public enum Operation {
		/**
		 * Group was added.
		 */
		ADDED,

		/**
		 * Group was removed.
		 */
		DELETED,

		/**
		 * Group was updated.
		 */
		UPDATED,

		/**
		 * Group was not modified.
		 */
		NOT_MODIFIED,

		/**
		 * No modification happened.
		 */
		NONE,

		/**
		 * Group was filtered by applied filter.
		 */
		FILTERED,

		/**
		 * A user was added to a group.
		 */
		MEMBER_ADDED,

		/**
		 * A user was removed from a group.
		 */
		MEMBER_REMOVED;
	}

	/**
	 * Per getErrorType, this is present only when an error occurred, so its absence must not be
	 * read as a particular error.
	 */
	public enum ErrorType {
		NOT_FOUND, NOT_UNIQUE, OPERATION_FAILED, DIRECTORY_NOT_FOUND, INVALID_SEARCH_ATTRIBUTE, VALIDATION_FAILED
	}

	/**
	 * Creates a new result builder for the given group reference.
	 */
	public static AtlasGroupResultBuilder builder(final AtlasGroupReference reference) {
		// The reference is fixed when the builder is created, so each builder describes exactly
		// one group.
		return new AtlasGroupResultBuilder(reference);
	}

	/**
	 * Parsing is delegated to the immutable implementation, so the result is always an
	 * ImmutableAtlasGroupResult.
	 */
	public static AtlasGroupResult fromJson(final String jsonString) {
		return ImmutableAtlasGroupResult.fromJson(jsonString);
	}

	/**
	 * @return Returns the reference object.
	 */
	@Nonnull
	public AtlasGroupReference getReference();

	/**
	 * @return An optional of the operation executed.
	 */
	@Nonnull
	public Optional<Operation> getOperation();

	/**
	 * @return Optional of the group, which was used as input for the executed
	 *         operation. Note, that in some cases this optional may be
	 *         non-empty, while the operation did not happen at all (e.g., if
	 *         the group should only be updated if it already exists or should
	 *         not updated if the group is already existent).
	 */
	@Nonnull
	public Optional<AtlasGroup> getInputGroup();

	/**
	 * @return Optional of the group, as it existed before the operation. It is
	 *         -for example- useful when comparing with
	 *         {@link #getResultingGroup()}, while evaluating the update
	 *         operation.
	 */
	@Nonnull
	public Optional<AtlasGroup> getInitialGroup();

	/**
	 * @return Optional of the group, as it exists after the executed operation.
	 */
	@Nonnull
	public Optional<AtlasGroup> getResultingGroup();

	/**
	 * @return Optional of exception information merged into this result.
	 */
	@Nonnull
	Optional<ExceptionInfo> getExceptionInfo();

	/**
	 * @return List of optional messages.
	 */
	@Nonnull
	Optional<List<String>> getMessages();

	/**
	 * @return If an error occurs, the type of error is returned.
	 */
	@Nonnull
	Optional<ErrorType> getErrorType();

	/**
	 * @return Timestamp, when this result was created.
	 */
	public long getTimestamp();

	/**
	 * @return true if this result has modified something
	 */
	public boolean isModified();

	/**
	 * @return Return true if the operation was successful.
	 */
	public boolean isSuccess();
}

/*
 * Translates an exception into error fields on an AtlasUserResultBuilder, choosing the error type
 * by the exception's class in the order tested. Recognised cases get a short error string only.
 * Everything else falls through to OPERATION_FAILED with an ExceptionInfo attached.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

public class ExceptionToResultBuilderMapper {

    private ExceptionToResultBuilderMapper() {
    }

    public static AtlasUserResultBuilder map(AtlasUserResultBuilder resultBuilder,
                                             Exception e) {
        if (e instanceof UserNotFoundException) {
            return resultBuilder.errorString(e.getMessage())
                    .errorType(AtlasUserResult.ErrorType.NOT_FOUND);
        } else if (e instanceof DirectoryNotFoundException) {
            DirectoryNotFoundException de = (DirectoryNotFoundException) e;
            // This is Crowd's DirectoryNotFoundException, not the plugin's. The string joins name
            // and id, e.g. "Directory main:42 was not found".
            return resultBuilder.errorString("Directory " + de.getDirectoryName() + ":" + de.getId() + " was not found")
                    .errorType(AtlasUserResult.ErrorType.DIRECTORY_NOT_FOUND);
        } else if (e instanceof AtlasUserNotUniqueException) {
            return resultBuilder.errorString("User is not unique")
                    .errorType(AtlasUserResult.ErrorType.NOT_UNIQUE);
        } else if (e instanceof AttributeNotSearchableException) {
            return resultBuilder.errorString(e.getMessage())
                    .errorType(AtlasUserResult.ErrorType.INVALID_SEARCH_ATTRIBUTE);
        } else {
            // Only this branch attaches an ExceptionInfo, so unexpected failures keep details
            // beyond the message.
            return resultBuilder
                    .exceptionInfo(ExceptionInfo.from(e))
                    .errorString(e.getMessage())
                    .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
        }
    }
}

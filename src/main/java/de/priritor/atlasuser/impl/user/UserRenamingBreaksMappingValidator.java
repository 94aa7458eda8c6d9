package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.UserPresentInALowerDirectoryException;
import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Refuses a rename when a user with the new name exists in a directory further down the search
 * order than the renamed user's own: the host maps users to their data by name, so that mapping
 * would break.
 */
public abstract class UserRenamingBreaksMappingValidator extends DefaultAtlasUserValidator {

    @Inject
    private DirectoryAdapter directoryAdapter;
    @Inject
    private DirectoryManager directoryManager;

    /**
     * The new name is ATTR_NEW_NAME, else ATTR_NAME; the user's own directory is the one of its
     * reference.
     */
    @Override
    public void validateForRenaming(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        final String newName = atlasUser.get("ATTR_NEW_NAME").orElse(atlasUser.get("ATTR_NAME").orElse(null));
        if (newName == null) {
            return;
        }
        final List<AtlasUserDirectory> directories = directoryAdapter.getDirectories();
        int ownPosition = -1;
        for (int i = 0; i < directories.size(); i++) {
            if (directories.get(i).getId() == atlasUser.getReference().getDirectoryId()) {
                ownPosition = i;
            }
        }

        final List<AtlasUserDirectory> directoriesWithUser = new ArrayList<>();
        for (final AtlasUserDirectory directory : directories.subList(ownPosition + 1, directories.size())) {
            try {
                directoryManager.findUserWithAttributesByName(directory.getId(), newName);
                directoriesWithUser.add(directory);
            } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
                // no user of that name there
            }
        }
        if (!directoriesWithUser.isEmpty()) {
            throw new UserPresentInALowerDirectoryException(atlasUser, String.valueOf(directoriesWithUser.get(0).getId()),
                    directoriesWithUser.stream().map(AtlasUserDirectory::getName).collect(Collectors.joining(",")));
        }
    }
}

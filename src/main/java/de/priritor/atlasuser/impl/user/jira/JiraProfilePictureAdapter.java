/*
 * Keeps a Jira user's custom avatar in step with a profile-picture attribute of the form
 * "hash;base64", and reports the assigned avatar's filename back. updateProfilePicture checks the
 * attribute and derives a filename from the hash. It then reuses an avatar whose filename starts
 * with that name, or decodes the image and creates and assigns a new custom avatar. Finally it
 * deletes the user's other avatars whose names start with "atlas-user-". Empty data selects the
 * default avatar and deletes all such avatars. Avatar service calls run as the administrator
 * returned by JiraUtil, and each change marks the result UPDATED unless it is already ADDED.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AbstractProfilePictureAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.ProfilePictureAdapter;
import de.priritor.commons.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira profile picture adapter implementation. Profile pictures supplied via a data source attribute are stored and
 * assigned as custom user avatars.
 */
@JiraComponent
public class JiraProfilePictureAdapter extends AbstractProfilePictureAdapter implements ProfilePictureAdapter {

    /**
     * Matched by prefix in assignAvatarIfExists, so any assigned or custom avatar whose filename
     * starts with this name counts as the default.
     */
    public static final String DEFAULT_AVATAR_FILENAME = "Avatar-default.svg";

    private static final Logger logger = LoggerFactory.getLogger(JiraProfilePictureAdapter.class);

    private final JiraUtil jiraUtil;
    private final AvatarService avatarService;
    private final AvatarManager avatarManager;
    private final UserManager jiraUserManager;

    /**
     * Dependencies come from Spring; the user manager is imported under the bean name
     * "jiraUserManager".
     */
    public JiraProfilePictureAdapter(
            JiraUtil jiraUtil,
            @JiraImport AvatarService avatarService,
            @JiraImport AvatarManager avatarManager,
            @JiraImport("jiraUserManager") UserManager jiraUserManager
    ) {
        this.jiraUtil = jiraUtil;
        this.avatarService = avatarService;
        this.avatarManager = avatarManager;
        this.jiraUserManager = jiraUserManager;
    }


    /**
     * A user without the attribute key is left untouched and gets no message, while a key with an
     * empty value resets the avatar to the default.
     */
    @Override
    public void updateProfilePicture(@Nonnull AtlasUser atlasUser, @Nonnull String userKey, @Nonnull AtlasUserResultBuilder resultBuilder) {
        if (!atlasUser.containsKey("ATTR_PROFILE_PICTURE_DATA")) {
            logger.debug("No profile picture data supplied, skipping JiraProfilePictureAdapter.");
            return;
        }
        Optional<String> optionalProfilePictureData = atlasUser.get("ATTR_PROFILE_PICTURE_DATA");
        // A missing user only adds a message and sets no error type, so the caller still sees a
        // result without an error.
        ApplicationUser applicationUser = jiraUserManager.getUserByKey(userKey);
        if (applicationUser == null) {
            resultBuilder.addMessage("Could not update profile picture because the ApplicationUser was null.");
            return;
        }
        // Cleanup with a null avatarToKeep deletes every "atlas-user-" avatar, because nothing is
        // kept once the default is chosen.
        if (!optionalProfilePictureData.isPresent() || StringUtil.isNullOrEmpty(optionalProfilePictureData.get())) {
            logger.debug("Empty profile picture supplied, setting default avatar.");
            // assign default avatar
            assignAvatarIfExists(DEFAULT_AVATAR_FILENAME, applicationUser, resultBuilder);
            cleanupUnusedAvatars(userKey, null, resultBuilder);
            return;
        }

        String profilePictureData = optionalProfilePictureData.get();
        // Exactly two parts are required: "abc;iVBOR" gives ["abc", "iVBOR"]. Java's split drops
        // trailing empty strings, so "abc;" gives one part and is reported as malformed, while
        // ";iVBOR" gives ["", "iVBOR"] and fails the hash check below.
        String[] dataComponents = profilePictureData.split(";");
        if (dataComponents.length != 2) {
            logger.warn("The profile picture attribute for user '{}' contained malformed data: {}", applicationUser.getUsername(), optionalProfilePictureData);
            resultBuilder.addMessage("The profile picture attribute for user '" + applicationUser.getUsername() + "' contained malformed data.");
            return;
        }

        String hash = dataComponents[0];
        if (StringUtil.isNullOrEmpty(hash)) {
            logger.warn("The profile picture attribute for user '{}' did not contain a valid hash: {}", applicationUser.getUsername(), optionalProfilePictureData);
            resultBuilder.addMessage("The profile picture attribute for user '" + applicationUser.getUsername() + "' did not contain a valid hash.");
            return;
        }
        String avatarBase64 = dataComponents[1];
        if (StringUtil.isNullOrEmpty(avatarBase64)) {
            logger.warn("The profile picture attribute for user '{}' did not contain valid image data: {}", applicationUser.getUsername(), optionalProfilePictureData);
            resultBuilder.addMessage("The profile picture attribute for user '" + applicationUser.getUsername() + "' did not contain valid image data.");
            return;
        }

        // getFilename is inherited. The same hash always yields the same name, so an unchanged
        // picture is found below and never decoded again.
        String fileName = getFilename(hash);
        // Returns before cleanup, so when an existing avatar is reused, no other avatar is deleted
        // in this call.
        if (assignAvatarIfExists(fileName, applicationUser, resultBuilder)) {
            logger.debug("Existing avatar was assigned");
            return;
        }
        Avatar avatar;
        try {
            // Only an IOException from creation is turned into an OPERATION_FAILED result. Invalid
            // Base64 throws IllegalArgumentException from the decoder, which is not caught here
            // and reaches the caller.
            avatar = createAvatar(userKey, avatarBase64, fileName);
        } catch (IOException e) {
            resultBuilder
                    .addMessage(e.getMessage())
                    .exceptionInfo(ExceptionInfo.from(e))
                    .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            return;
        }
        // The new avatar is assigned before cleanup, and cleanup keeps names starting with
        // fileName, so the avatar just assigned is not deleted.
        assignAvatar(avatar, applicationUser, resultBuilder);
        cleanupUnusedAvatars(userKey, fileName, resultBuilder);

    }

    /**
     * Only custom user avatars owned by userKey are checked. A successful delete marks the result
     * UPDATED unless it is ADDED, and a failed delete is only logged, so the loop goes on with the
     * rest.
     */
    private void cleanupUnusedAvatars(@Nonnull String userKey, @Nullable String avatarToKeep, @Nonnull AtlasUserResultBuilder resultBuilder) {
        Collection<Avatar> allUsersAvatars = avatarManager.getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, userKey);
        for (Avatar existingAvatar : allUsersAvatars) {
            if (existingAvatar.getFileName().startsWith("atlas-user-")
                    && (avatarToKeep == null || !existingAvatar.getFileName().startsWith(avatarToKeep))) {
                logger.debug("Remove unused avatar: {}", existingAvatar.getFileName());
                // delete unused avatars
                boolean deleted = avatarManager.delete(existingAvatar.getId());
                if (deleted) {
                    resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED
                            ? AtlasUserResult.Operation.ADDED
                            : AtlasUserResult.Operation.UPDATED);
                } else {
                    logger.debug("Deleting avatar {} for userKey {} failed", existingAvatar.getFileName(), userKey);
                }
            }
        }
    }

    /**
     * The currently assigned avatar is read as the execution user. If its filename starts with
     * filename, the method returns true without touching the result's operation. Otherwise the
     * first of the user's custom avatars with a matching prefix is assigned. It returns false when
     * neither matches.
     */
    private boolean assignAvatarIfExists(@Nonnull String filename, @Nonnull ApplicationUser applicationUser, @Nonnull AtlasUserResultBuilder resultBuilder) {
        Avatar assignedAvatar = avatarService.getAvatar(jiraUtil.findExecutionUser(), applicationUser);
        logger.debug("assignedAvatar: {}", assignedAvatar.getFileName());
        if (assignedAvatar.getFileName().startsWith(filename)) {
            logger.debug("Avatar is already assigned, all fine");
            return true;
        }

        Collection<Avatar> allUsersAvatars = avatarManager.getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, applicationUser.getKey());
        for (Avatar avatar : allUsersAvatars) {
            if (avatar.getFileName().startsWith(filename)) {
                logger.debug("Avatar already exists");
                assignAvatar(avatar, applicationUser, resultBuilder);
                return true;
            }
        }

        return false;
    }

    /**
     * Assigning runs as the execution user, and keeps an ADDED operation so that a newly created
     * user is not reported as merely updated.
     */
    private void assignAvatar(@Nonnull Avatar avatar, @Nonnull ApplicationUser applicationUser, @Nonnull AtlasUserResultBuilder resultBuilder) {
        logger.debug("Setting custom avatar {} for user {}", avatar.getFileName(), applicationUser.getName());
        avatarService.setCustomUserAvatar(jiraUtil.findExecutionUser(), applicationUser, avatar.getId());
        resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
    }

    @Nonnull
    private Avatar createAvatar(@Nonnull String userKey, @Nonnull String avatarBase64, @Nonnull String fileName) throws IOException {
        logger.debug("Create new avatar");
        // create a new avatar
        String mimeType = detectMimeType(avatarBase64);
        byte[] image = Base64.getDecoder().decode(avatarBase64);
        InputStream is = new ByteArrayInputStream(image);
        return avatarManager.create(
                fileName,
                mimeType,
                IconType.USER_ICON_TYPE,
                new IconOwningObjectId(userKey),
                is,
                null
        );
    }

    /**
     * Stores the assigned avatar's filename as a one-element array under
     * ATTR_PROFILE_PICTURE_FILENAME, the form the builder's with call takes here.
     */
    @Override
    public void readProfilePictureAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {
        ApplicationUser applicationUser = jiraUserManager.getUserByKey(userKey);
        Avatar assignedAvatar = avatarService.getAvatar(jiraUtil.findExecutionUser(), applicationUser);
        atlasUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", new Object[]{assignedAvatar.getFileName()});
    }

}

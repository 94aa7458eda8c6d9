/*
 * Sets a Confluence user's profile picture from a "<hash>;<base64 image>" value carried on an
 * AtlasUser, and reads back the filename of the picture currently assigned. updateProfilePicture
 * derives a filename from the hash and first tries to reuse an attachment with that name prefix on
 * the user's personal information. Only if none exists does it decode the image and save a new
 * attachment inside a transaction, assign it, and remove other "atlas-user-" attachments. An empty
 * value switches to a "default.svg" attachment, if present, and removes every "atlas-user-"
 * attachment. Each outcome is written to the shared result builder, where ADDED is never
 * downgraded and other changes become UPDATED.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.ThreadLocalProfilePictureCache;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AbstractProfilePictureAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.commons.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceProfilePictureAdapter extends AbstractProfilePictureAdapter {

  /**
   * Matched as a filename prefix through startsWith, so any attachment whose name begins with
   * "default.svg" counts as the default avatar.
   */
  public static final String DEFAULT_AVATAR_FILENAME = "default.svg";

  private static final Logger logger = LoggerFactory.getLogger(ConfluenceProfilePictureAdapter.class);

  private final AttachmentManager attachmentManager;
  private final UserAccessor userAccessor;
  private final TransactionTemplate transactionTemplate;
  private final PersonalInformationManager personalInformationManager;

  @Autowired
  public ConfluenceProfilePictureAdapter(@ConfluenceImport final AttachmentManager attachmentManager,
      @ConfluenceImport final UserAccessor userAccessor,
      @ConfluenceImport TransactionTemplate transactionTemplate,
      @ConfluenceImport PersonalInformationManager personalInformationManager) {

    this.attachmentManager = attachmentManager;
    this.userAccessor = userAccessor;
    this.transactionTemplate = transactionTemplate;
    this.personalInformationManager = personalInformationManager;
  }

  @Override
  public void updateProfilePicture(@Nonnull final AtlasUser atlasUser, @Nonnull final String userKey,
      @Nonnull AtlasUserResultBuilder resultBuilder) {

    // A missing key leaves the picture untouched, while a key that is present with an empty value
    // resets the picture to the default avatar below.
    if (!atlasUser.containsKey("ATTR_PROFILE_PICTURE_DATA")) {
      logger.debug("No profile picture data supplied, skipping ConfluenceProfilePictureAdapter.");
      return;
    }

    Optional<String> optionalProfilePictureData = atlasUser.get("ATTR_PROFILE_PICTURE_DATA");

    ConfluenceUser applicationUser = userAccessor.getUserByKey(new UserKey(userKey));

    if (optionalProfilePictureData.isEmpty() || StringUtil.isNullOrEmpty(optionalProfilePictureData.get())) {
      logger.debug("Empty profile picture supplied, setting default avatar.");
      assignAttachmentIfExists(DEFAULT_AVATAR_FILENAME, applicationUser, resultBuilder);
      // Passing null as the name to keep makes cleanup remove every attachment starting with
      // "atlas-user-".
      cleanupUnusedAttachments(applicationUser, null, resultBuilder);
      return;
    }

    // Expected format: "<hash>;<base64 image data>"
    String[] dataComponents = optionalProfilePictureData.get().split(";");
    // String.split drops trailing empty parts, so "h;data" gives 2 parts and passes, "h;" gives 1
    // part and "h;a;b" gives 3 parts, and both of those are rejected. ";data" gives 2 parts but
    // fails the hash check below.
    if (dataComponents.length != 2) {
      logger.debug("Malformed data supplied");
      return;
    }

    String hash = dataComponents[0];
    if (StringUtil.isNullOrEmpty(hash)) {
      logger.debug("Empty hash supplied");
      return;
    }

    String avatarBase64 = dataComponents[1];
    if (StringUtil.isNullOrEmpty(avatarBase64)) {
      logger.debug("Empty base64 supplied");
      return;
    }

    // The same derived name serves as the lookup prefix here and as the new attachment's filename,
    // so sending the same hash again reuses the earlier upload.
    String fileName = getFilename(hash);

    // On a match the method returns before cleanup, so older "atlas-user-" attachments are kept in
    // this case.
    if (assignAttachmentIfExists(fileName, applicationUser, resultBuilder)) {
      logger.debug("Existing avatar was assigned");
      return;
    }

    // An IOException is recorded as OPERATION_FAILED on the builder, and null is returned so
    // nothing gets assigned.
    Attachment attachment = transactionTemplate.execute(() -> {
      try {
        return createAttachment(applicationUser, avatarBase64, fileName);
      } catch (IOException e) {
        resultBuilder.addMessage(e.getMessage())
            .exceptionInfo(ExceptionInfo.from(e))
            .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);

        return null;
      }
    });

    if (attachment != null) {
      assignAttachment(attachment, applicationUser, resultBuilder);
    }

    // Cleanup runs even when the save failed and keeps only attachments whose names start with
    // fileName.
    cleanupUnusedAttachments(applicationUser, fileName, resultBuilder);
  }

  /**
   * Returns true without changing the result if the current picture's name already starts with
   * filename. Otherwise it scans the latest attachment versions, assigns the first one whose name
   * starts with filename and returns true. It returns false when nothing matches.
   */
  private boolean assignAttachmentIfExists(String filename, ConfluenceUser applicationUser,
      AtlasUserResultBuilder resultBuilder) {

    String filenameOfAssignedProfilePicture =
        getFilenameOfAssignedProfilePicture(applicationUser.getKey().getStringValue());

    if (filenameOfAssignedProfilePicture != null && filenameOfAssignedProfilePicture.startsWith(filename)) {
      return true;
    }

    PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
    List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(personalInformation);

    for (Attachment attachment : latestVersionsOfAttachments) {

      String attachmentFileName = attachment.getFileName();
      if (attachmentFileName.startsWith(filename)) {
        assignAttachment(attachment, applicationUser, resultBuilder);
        return true;
      }
    }

    return false;
  }

  private void cleanupUnusedAttachments(ConfluenceUser applicationUser, String avatarToKeep,
      AtlasUserResultBuilder resultBuilder) {

    PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
    List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(personalInformation);

    for (Attachment attachment : latestVersionsOfAttachments) {

      // With avatarToKeep "atlas-user-ab", "atlas-user-ab.png" is kept, "atlas-user-cd.png" is
      // removed and "photo.png" is never touched. Each removal counts as a change.
      if (attachment.getFileName().startsWith("atlas-user-")
          && (avatarToKeep == null || !attachment.getFileName().startsWith(avatarToKeep))) {
        logger.debug("Remove attachment with filename `{}`", attachment.getFileName());
        attachmentManager.removeAttachmentFromServer(attachment);
        resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ?
            AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
      }
    }
  }

  private Attachment createAttachment(ConfluenceUser applicationUser, String avatarBase64, String fileName)
      throws IOException {

    // The MIME type is taken from the base64 text before decoding, using the inherited detector.
    String mimeType = detectMimeType(avatarBase64);

    byte[] image = Base64.getDecoder().decode(avatarBase64);
    PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);

    Attachment attachment = new Attachment();
    // Attaching to the personal information is what lets later getLatestVersionsOfAttachments
    // calls find this file by name. The size is the decoded byte count, not the base64 length.
    attachment.setVersion(1);
    attachment.setMediaType(mimeType);
    attachment.setFileName(fileName);
    attachment.setVersionComment("Uploaded Profile Picture");
    attachment.setFileSize(image.length);
    attachment.setContainer(personalInformation);

    // A failed save is logged and passed on, so the caller records it and assigns nothing.
    try (InputStream is = new ByteArrayInputStream(image)) {
      // A null previous version saves the attachment as new, and the stream is closed by
      // try-with-resources.
      attachmentManager.saveAttachment(attachment, null, is);
    } catch (IOException e) {
      logger.debug("Error saving attachment data: {} ", e.getMessage(), e);
      throw e;
    }
    return attachment;
  }

  private void assignAttachment(Attachment attachment, ConfluenceUser applicationUser,
      AtlasUserResultBuilder resultBuilder) {

    logger.debug("Setting custom avatar {} for user {}", attachment.getFileName(), applicationUser.getName());
    userAccessor.setUserProfilePicture(applicationUser, attachment);

    // Records the new picture in Confluence's thread-local profile picture cache, so lookups later
    // in the same thread see the change.
    ThreadLocalProfilePictureCache.cacheHasProfilePicture(applicationUser,
        new ProfilePictureInfo(attachment));

    // The assigned filename is read back from Confluence, and the result is marked only if it now
    // equals this attachment's name.
    if (Objects.equals(attachment.getFileName(), getFilenameOfAssignedProfilePicture(applicationUser.getKey().getStringValue()))) {
      logger.debug("Profile picture was added or updated");
      resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ?
          AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
    } else {
      logger.debug("Profile picture was not added or updated");
    }
  }

  @Override
  public void readProfilePictureAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {

    // The attribute is added only when both the user and an assigned picture exist, so the builder
    // never receives a null filename.
    var filenameOfAssignedProfilePicture = getFilenameOfAssignedProfilePicture(userKey);
    if (filenameOfAssignedProfilePicture != null) {
      atlasUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", filenameOfAssignedProfilePicture);
    }
  }

  /**
   * Returns null in two cases: the key resolves to no user, or the user has no profile picture.
   * Both lookups go through userAccessor.
   */
  private String getFilenameOfAssignedProfilePicture(String userKey) {

    ConfluenceUser applicationUser = userAccessor.getUserByKey(new UserKey(userKey));

    if (applicationUser == null) {

      if (logger.isDebugEnabled()) {
        logger.debug("Could not load user profile picture filename because ConfluenceUser is null.");
      }

      return null;
    }

    ProfilePictureInfo userProfilePicture = userAccessor.getUserProfilePicture(applicationUser);

    if (userProfilePicture == null) {

      if (logger.isDebugEnabled()) {
        logger.debug("Could not load user profile picture filename because no profile picture is assigned.");
      }

      return null;
    }

    String fileName = userProfilePicture.getFileName();

    if (logger.isDebugEnabled()) {
      logger.debug("Current profile picture filename is: {}", fileName);
    }

    return fileName;
  }
}

/*
 * Adds Jira-specific checks on top of the base validator, which guards mappings against user
 * renames. Create rejects names longer than MAX_NAME_LENGTH. Create, rename and update all require
 * that every present entity-property attribute holds valid JSON. Rename runs the base rename check
 * only when Jira already has a key for the new name.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.user.UserKeyService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;
import de.priritor.commons.util.JSONUtil;

import java.util.Optional;

import javax.inject.Inject;

@JiraComponent
public class JiraAtlasUserValidator extends UserRenamingBreaksMappingValidator {

  private static final int MAX_NAME_LENGTH = 60;

  private final UserKeyService userKeyService;

  @Inject
  public JiraAtlasUserValidator(@JiraImport final UserKeyService userKeyService) {
    this.userKeyService = userKeyService;
  }

  @Override
  public void validateForCreate(final AtlasUser atlasUser) throws AtlasUserValidationFailedException {
    super.validateForCreate(atlasUser);

    // A missing name counts as empty and passes; for example, a 61-character name is rejected.
    final String name = atlasUser.get("ATTR_NAME").orElse("");
    if (name.length() > MAX_NAME_LENGTH) {
      throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", name, " must not exceed " + MAX_NAME_LENGTH + " characters " +
              "due to https://jira.atlassian.com/browse/JRASERVER-42614");
    }

    validateEntityProperties(atlasUser);
  }

  @Override
  public void validateForRenaming(final AtlasUser userToUpdate) throws AtlasUserValidationFailedException {
    // ATTR_NEW_NAME is preferred and ATTR_NAME is the fallback; when both are absent, validation
    // fails on "newUsername".
    final String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
    if (newName == null) {
      throw new AtlasUserValidationFailedException(userToUpdate.getReference(), "newUsername", null, "newUsername not given");
    }
    // The inherited rename check runs only when the new name already resolves to a Jira user key;
    // otherwise it is skipped.
    final String key = userKeyService.getKeyForUsername(newName);
    if (key != null) {
      super.validateForRenaming(userToUpdate);
    }

    validateEntityProperties(userToUpdate);
  }

  @Override
  public void validateForUpdate(final AtlasUser atlasUser) throws AtlasUserValidationFailedException {
    super.validateForUpdate(atlasUser);

    validateEntityProperties(atlasUser);
  }

  /**
   * Checks only attributes carrying the jira type, the separator and the entity-property prefix.
   * Absent values, which mean deletion on update, pass. The first value that is not valid JSON
   * throws, naming its key and value.
   */
  public void validateEntityProperties(final AtlasUser atlasUser) throws AtlasUserValidationFailedException {
    for (final String key : atlasUser.getAttributeKeys()) {
      if (key.startsWith(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + JiraApplicationAttributeAdapter.PREFIX_ENTITY_PROPERTIES)) {
        final Optional<String> valueOpt = atlasUser.get(key);
        if (valueOpt.isPresent()) {
          if (!JSONUtil.isValidJson(valueOpt.get())) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), key, valueOpt.get(), "is no valid JSON");
          }
        }
      }
    }
  }
}

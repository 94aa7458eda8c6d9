/*
 * Maps a Jira user's stored data into and out of the generic user attribute model. Reading finds
 * the Jira user by Crowd name and directory. It copies the user key, the string properties whose
 * keys carry one of two prefixes, and the entity properties into the builder under jira-type
 * attribute keys, then hands over to the profile and picture adapters. Updating runs the reverse
 * path in a fixed order (property set, entity properties, Service Desk organizations) and stops as
 * soon as the result builder records a failure. The operation status is raised to UPDATED only
 * when a stored value really changes, and the set paths never replace ADDED with UPDATED.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.crowd.model.user.User;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import io.atlassian.fugue.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {

  private static final Logger logger = LoggerFactory.getLogger(JiraApplicationAttributeAdapter.class);

  /**
   * Attribute-side marker for visible properties: a stored key "jira.meta.team" appears as the
   * jira type, the separator and "PROP.team".
   */
  private static final String PREFIX_PROPERTIES = "PROP.";

  /**
   * Property-set keys with neither this prefix nor the hidden one are skipped when reading.
   */
  private static final String JIRA_PREFIX_PROPERTIES = "jira.meta.";

  /**
   * Attribute-side marker for hidden properties, paired with the stored prefix below:
   * "atlasuser.x" maps to the jira type, the separator and "HIDDEN.x".
   */
  private static final String PREFIX_HIDDEN_PROPERTY = "HIDDEN.";

  private static final String JIRA_PREFIX_HIDDEN_PROPERTY = "atlasuser.";

  /**
   * Public because the validator uses the same prefix to find the entity-property attributes whose
   * values must be valid JSON.
   */
  public static final String PREFIX_ENTITY_PROPERTIES = "EPROP.";

  private final UserManager jiraUserManager;

  private final UserPropertyManager userPropertyManager;

  private final UserPropertyService userPropertyService;

  private final AtlasCompatApiFactory atlasCompatApiFactory;

  private final JiraUtil jiraUtil;

  private final CommunardoUserProfileAdapter communardoUserProfileAdapter;

  private final JiraProfilePictureAdapter  jiraProfilePictureAdapter;

  @Autowired
  public JiraApplicationAttributeAdapter(@JiraImport("jiraUserManager") final UserManager jiraUserManager,
                                         @JiraImport final UserPropertyManager userPropertyManager,
                                         @JiraImport final UserPropertyService userPropertyService,
                                         final AtlasCompatApiFactory atlasCompatApiFactory,
                                         final JiraUtil jiraUtil,
                                         final CommunardoUserProfileAdapter communardoUserProfileAdapter,
                                         final JiraProfilePictureAdapter jiraProfilePictureAdapter) {
    this.jiraUserManager = jiraUserManager;
    this.userPropertyManager = userPropertyManager;
    this.userPropertyService = userPropertyService;
    this.atlasCompatApiFactory = atlasCompatApiFactory;
    this.jiraUtil = jiraUtil;
    this.communardoUserProfileAdapter = communardoUserProfileAdapter;
    this.jiraProfilePictureAdapter = jiraProfilePictureAdapter;
  }

  @Override
  public HostProduct getHostProduct() {
    return HostProduct.JIRA;
  }

  /**
   * Supplies no keys of its own; the list is empty and immutable.
   */
  @Override
  public Collection<String> getKeys() {
    return Collections.emptyList();
  }

  /**
   * Returns null when no Jira user has the given key, otherwise that user's current username.
   */
  @Override
  @Nullable
  public String getUsernameForKey(@Nonnull final String key) {
    final ApplicationUser applicationUser = jiraUserManager.getUserByKey(key);
    if (applicationUser == null) {
      return null;
    }
    return applicationUser.getUsername();
  }

  @Override
  public AtlasUserBuilder readApplicationAttributes(final User crowdUser, final AtlasUserBuilder atlasUserBuilder, @Nullable final Collection<String> knownKeys) {
    // The lookup uses both name and directory, so a user of the same name in another directory is
    // not matched; if none is found, the builder comes back unchanged.
    final ApplicationUser applicationUser = jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
    if (applicationUser != null) {
      atlasUserBuilder.with("ATTR_USER_KEY", applicationUser.getKey());

      final PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
      // Only STRING-typed entries are listed, so properties of other types never reach the
      // builder.
      for (final Object keyObj : propertySet.getKeys(PropertySet.STRING)) {
        final String key = (String)keyObj;
        if (key.startsWith(JIRA_PREFIX_PROPERTIES)) {
          final String value = propertySet.getString(key);
          // A null visible property is not copied at all.
          if (value != null) {
            // Only the stored prefix is cut off; for example, "jira.meta.team" becomes "team", and
            // then the "PROP." marker is added in front.
            final String shortenedKey = key.substring(JIRA_PREFIX_PROPERTIES.length());
            atlasUserBuilder.with(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_PROPERTIES + shortenedKey, value);
          }
        } else if (key.startsWith(JIRA_PREFIX_HIDDEN_PROPERTY)) {
          final String value = propertySet.getString(key);
          final String shortenedKey = key.substring(JIRA_PREFIX_HIDDEN_PROPERTY.length());
          atlasUserBuilder.with(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_HIDDEN_PROPERTY + shortenedKey, value);
        } else {
          logger.debug("Skipping property {}", key);
        }
      }

      // Entity properties use their own "EPROP." marker, so they cannot collide with the
      // property-set attributes written above.
      readEntityProperties(atlasUserBuilder, applicationUser);

      communardoUserProfileAdapter.readProfileAttributes(applicationUser.getKey(), atlasUserBuilder);
      jiraProfilePictureAdapter.readProfilePictureAttributes(applicationUser.getKey(), atlasUserBuilder);
    }

    return atlasUserBuilder;
  }

  /**
   * Lists the user's entity-property keys as the execution user from JiraUtil sees them, then
   * fetches each one and stores its raw value under the "EPROP." marker. A key whose property
   * comes back empty is logged and skipped.
   */
  private void readEntityProperties(final AtlasUserBuilder atlasUserBuilder, final ApplicationUser applicationUser) {
    final ApplicationUser execUser = jiraUtil.findExecutionUser();

    final EntityPropertyService.PropertyKeys<?> keys = userPropertyService.getPropertiesKeys(execUser, applicationUser.getKey());
    for (final String propertyKey : keys.getKeys()) {
      final EntityPropertyService.PropertyResult propertyResult = userPropertyService.getProperty(execUser, applicationUser.getKey(), propertyKey);
      final EntityProperty entityProperty = propertyResult.getEntityProperty().getOrNull();
      if (entityProperty != null) {
        final String propertyValue = entityProperty.getValue();
        final String completeKey = AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_ENTITY_PROPERTIES + propertyKey;
        atlasUserBuilder.with(completeKey, propertyValue);
      } else {
        logger.warn("key {} has null-value for user {}", propertyKey, applicationUser.getUsername());
      }
    }
  }

  /**
   * Handles every attribute with the "EPROP." marker. A present value is written only after
   * validation and only when it differs from the stored one. An absent value deletes the property
   * if it exists. Validation errors set OPERATION_FAILED with the key and the messages, and the
   * loop still goes on to the later keys.
   */
  private void updateEntityProperties(final AtlasUser atlasUser, @Nonnull final ApplicationUser applicationUser, final AtlasUserResultBuilder atlasUserResultBuilder) {
    final ApplicationUser execUser = jiraUtil.findExecutionUser();

    atlasUser.getAttributeKeys().stream().filter(key -> key.startsWith(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_ENTITY_PROPERTIES))
       .forEach(key -> {
          final String value = atlasUser.get(key).orElse(null);
          final String propertyKey = key.substring((AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_ENTITY_PROPERTIES).length());

          if (value != null) { // Set value
            String currentValue = null;
            final EntityPropertyService.PropertyResult propertyResult = userPropertyService.getProperty(execUser, applicationUser.getKey(), propertyKey);
            final Option<EntityProperty> entityPropertyOpt = propertyResult.getEntityProperty();
            if (entityPropertyOpt.isDefined()) {
              currentValue = entityPropertyOpt.get().getValue();
            }

            // Objects.equals counts a missing stored property (null) as different, so a property
            // the user lacks yet is created.
            if (!Objects.equals(value, currentValue)) { // There is a change!
              final EntityPropertyService.PropertyInput propertyInput = new EntityPropertyService.PropertyInput(value, propertyKey);
              final EntityPropertyService.SetPropertyValidationResult validationResult = userPropertyService.validateSetProperty(execUser, applicationUser.getKey(), propertyInput);

              if (validationResult.isValid()) {
                userPropertyService.setProperty(execUser, validationResult);
                // Keeps ADDED when the user was just created, otherwise marks the result UPDATED.
                atlasUserResultBuilder.operation(atlasUserResultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
              } else {
                atlasUserResultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
                atlasUserResultBuilder.errorString(key + ": " + String.join(",", validationResult.getErrorCollection().getErrorMessages()));
              }
            }
          } else { // Remove value
            // Deletion is attempted only when the key is currently listed, so removing a property
            // that is not there changes neither Jira nor the status.
            if (userPropertyService.getPropertiesKeys(execUser, applicationUser.getKey()).getKeys().contains(propertyKey)) {
              final EntityPropertyService.DeletePropertyValidationResult validationResult = userPropertyService.validateDeleteProperty(execUser, applicationUser.getKey(), propertyKey);
              if (validationResult.isValid()) {
                userPropertyService.deleteProperty(execUser, validationResult);
                atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
              } else {
                atlasUserResultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
                atlasUserResultBuilder.errorString(key + ": " + String.join(",", validationResult.getErrorCollection().getErrorMessages()));
              }
            }
          }
       });
  }

  /**
   * The isFailure checks stop the later steps once an earlier one has recorded an error. The
   * profile step has no such check after it, so the picture step runs after it regardless.
   */
  @Override
  public AtlasUserResultBuilder updateApplicationAttributes(final User crowdUser, final AtlasUser atlasUser, final AtlasUserResultBuilder resultBuilder) {
    // Same lookup as on read; if no Jira user matches, the builder is returned as it was passed
    // in.
    final ApplicationUser applicationUser = jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());

    if (applicationUser != null) {
      updatePropertySet(atlasUser, applicationUser, resultBuilder);
      if (resultBuilder.isFailure()) {
        return resultBuilder;
      }

      updateEntityProperties(atlasUser, applicationUser, resultBuilder);
      if (resultBuilder.isFailure()) {
        return resultBuilder;
      }

      updateSdOrganizations(atlasUser, applicationUser, resultBuilder);
      if (resultBuilder.isFailure()) {
        return resultBuilder;
      }

      communardoUserProfileAdapter.updateProfileAttributes(applicationUser.getKey(), atlasUser, resultBuilder);

      jiraProfilePictureAdapter.updateProfilePicture(atlasUser, applicationUser.getKey(), resultBuilder);
    }

    return resultBuilder;
  }

  /**
   * Passes every jira-type attribute to updateProperty, which skips the ones that are neither PROP
   * nor HIDDEN (such as entity properties or organizations). Any of the caught exceptions ends the
   * loop for the remaining keys and is recorded as OPERATION_FAILED with its exception info.
   */
  private void updatePropertySet(@Nonnull final AtlasUser atlasUser, @Nonnull final ApplicationUser applicationUser, final AtlasUserResultBuilder resultBuilder) {
    try {
      final PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
      atlasUser.getAttributeKeys().stream()
        .filter(key -> key.startsWith(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR))
        .forEach(key -> updateProperty(propertySet, key, atlasUser, resultBuilder));
    } catch (IllegalArgumentException | IllegalStateException | PropertyException e) {
      resultBuilder.errorString("Reading PropertySet failed: " + e.getMessage())
              .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
              .exceptionInfo(ExceptionInfo.from(e));
    }
  }

  private void updateProperty(final PropertySet propertySet,
                              final String key,
                              final AtlasUser atlasUser,
                              final AtlasUserResultBuilder resultBuilder) {

    // Turns the attribute key back into the stored key: "PROP.team" gives "jira.meta.team" and
    // "HIDDEN.x" gives "atlasuser.x", both after the jira type and separator.
    final String propertyKey;
    if (key.startsWith(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_PROPERTIES)) { // PROP
      propertyKey = JIRA_PREFIX_PROPERTIES + key.substring((AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_PROPERTIES).length());
    } else if (key.startsWith(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_HIDDEN_PROPERTY)) { // HIDDEN
      propertyKey = JIRA_PREFIX_HIDDEN_PROPERTY + key.substring((AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + PREFIX_HIDDEN_PROPERTY).length());
    } else {
      logger.debug("Skipping attribute {}", key);
      return;
    }

    // The current value is read first, so that writes and status changes happen only on a real
    // difference.
    final String propertyValue = propertySet.getString(propertyKey);
    final Optional<String> valueOpt = atlasUser.get(key);
    // An attribute that has a key but no value means the property is to be removed.
    if (valueOpt.isPresent()) { // Set value
      final String value = valueOpt.get();
      if (!Objects.equals(value, propertyValue)) {
        logger.debug("{}/{} Updating: {} with {}", key, propertyKey, propertyValue, value);
        propertySet.setString(propertyKey, value);
        if (!resultBuilder.getOperation().equals(AtlasUserResult.Operation.ADDED)) { // don't downgrade from ADDED to UPDATED
          resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
        }
      } else {
        logger.debug("{}/{} No change necessary: {} {}", key, propertyKey, value, propertyValue);
      }
    } else {
      logger.debug("Removing property {}/{}", key, propertyKey);
      propertySet.remove(propertyKey);
      // remove is always called, but the status changes only when a value was actually stored
      // before.
      if (propertyValue != null && !resultBuilder.getOperation().equals(AtlasUserResult.Operation.ADDED)) {
        resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
      }
    }
  }

  /**
   * Assigns the user to each listed Service Desk organization, acting as the admin execution user.
   * A missing API or admin user is only added as a message, not as a failure, so the update goes
   * on. A failed organization is logged and reported, and the remaining ones are still tried.
   */
  private void updateSdOrganizations(@Nonnull final AtlasUser atlasUser, @Nonnull final ApplicationUser applicationUser, @Nonnull final AtlasUserResultBuilder resultBuilder) {
    final Set<String> organizations = atlasUser.getAttributeValues(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + AtlasUser.ATTR_ORGANIZATIONS);
    if (organizations.isEmpty()) {
      // Assign nothing, nothing has to be done.
      return;
    }


    final Optional<JiraServiceDeskApi> jiraServiceDeskApi = this.atlasCompatApiFactory.getJiraServiceDeskApi();

    if (!jiraServiceDeskApi.isPresent()) {
      resultBuilder.addMessage("Assigning organization failed because serviceDeskManagerService is null.");
    } else {
      final ApplicationUser adminUser = jiraUtil.findExecutionUser(true);
      if (adminUser == null) {
        resultBuilder.addMessage("No admin user found with permission for organization assignment.");
      } else {
        // Boolean.parseBoolean is applied with "false" as the default when the attribute is
        // absent, so only a case-insensitive "true" allows organizations to be created.
        final boolean createOrganizations = Boolean.parseBoolean(atlasUser.get(AtlasUser.JIRA_TYPE + AtlasUser.ATTRIBUTE_SEPARATOR + AtlasUser.ATTR_ORGANIZATIONS_CREATE).orElse(String.valueOf(false)));
        for (final String organization : organizations) {
          try {
            jiraServiceDeskApi.get().assignUserToOrganization(applicationUser.getKey(), adminUser.getKey(), organization, createOrganizations);
          } catch (final AtlasCompatApiException e) {
            logger.info("Organization '{}' was not assigned to user '{}'", organization, applicationUser.getName(), e);
            resultBuilder.addMessage("Organization '" + organization + "' was not assigned: " + e.getMessage());
          }
        }
      }
    }
  }
}

/*
 * Answers which Jira applications exist and which groups grant access to them, by reading
 * application roles from ApplicationRoleManager and reporting their keys and group names as
 * strings. getGroupsGivingAccess resolves a single key by matching role keys as strings. For
 * "ANY_APPLICATION" it calls itself once per key from getAvailableApplicationKeys and merges the
 * results. Direct user access is always reported as empty.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraApplicationAccessAdapter implements ApplicationAccessAdapter {

  private final ApplicationRoleManager applicationRoleManager;
  private static final Logger logger = LoggerFactory.getLogger(JiraApplicationAccessAdapter.class);

  @Autowired
  public JiraApplicationAccessAdapter(@JiraImport final ApplicationRoleManager applicationRoleManager) {
    this.applicationRoleManager = applicationRoleManager;
  }

  @Override
  @Nonnull
  public Set<String> getAvailableApplicationKeys() {
    // Role keys are converted with toString, and getGroupsGivingAccess compares against that same
    // form.
    return applicationRoleManager.getRoles().stream()
        .map(role -> role.getKey().toString())
        .collect(Collectors.toSet());
  }

  @Override
  @Nonnull
  public Set<String> getGroupsGivingAccess(final String applicationKeyString) {

    // Union of the groups of all available applications
    if (Objects.equals(applicationKeyString, "ANY_APPLICATION")) {
      Set<String> ret = new HashSet<>();
      // Each recursive call takes the single-role path, and the HashSet removes duplicates from
      // groups shared by several applications.
      for (var key : getAvailableApplicationKeys()) {
        ret.addAll(getGroupsGivingAccess(key));
      }

      return ret;
    }

    // A linear search with string equality over all roles. If several roles matched, only the
    // first would be used.
    ApplicationRole applicationRole = applicationRoleManager.getRoles().stream()
        .filter(role -> Objects.equals(role.getKey().toString(), applicationKeyString))
        .findFirst().orElse(null);

    // An unknown key yields an empty set rather than null, which keeps the @Nonnull contract.
    if (applicationRole == null) {
      logger.debug("No applicationRole found for applicationKey {}, returning empty set.", applicationKeyString);
      return Collections.emptySet();
    }

    // Groups are reduced to their names, so two groups with equal names collapse into one entry.
    return applicationRole.getGroups().stream()
        .map(Group::getName)
        .collect(Collectors.toSet());
  }

  @Override
  public @Nonnull Set<String> getUsersWithDirectAccess(String applicationKey) {
    return Collections.emptySet();
  }
}

/*
 * Picks an active administrator account for privileged Jira calls, or returns null after logging
 * an error when none fits. Jira administrators are searched first, and system administrators only
 * when that list is empty. The first active user in iteration order is chosen. When the
 * organization flag is set, the user must also hold the "jira-servicedesk" application role.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jira helper class that finds a user with administrator (or system administrator) privileges to perform user
 * operations with, searching admins and then sysadmins for an active user.
 */
@JiraComponent
public class JiraUtil {

    private static final Logger logger = LoggerFactory.getLogger(JiraUtil.class);
    private final UserUtil userUtil;
    private final ApplicationRoleManager applicationRoleManager;
    /**
     * The {} placeholder receives extra wording about service desk organizations when the
     * organization flag is set, and an empty string otherwise.
     */
    private static final String NO_ADMIN_FOUND =
            "Could not find any user with Administrator- or System Administrator- privileges, user create {} operations will fail!";

    @Autowired
    public JiraUtil(
            @JiraImport UserUtil userUtil,
            @JiraImport ApplicationRoleManager applicationRoleManager
    ) {
        this.userUtil = userUtil;
        this.applicationRoleManager = applicationRoleManager;
    }


    /**
     * Variant used for avatar calls; it checks only that the user is active, not the service desk
     * role.
     */
    ApplicationUser findExecutionUser() {
        return findExecutionUser(false);
    }

    ApplicationUser findExecutionUser(boolean forOrganizationAssignment) {

        Collection<ApplicationUser> adminUsers = userUtil.getJiraAdministrators();
        String textForLogger = "";
        if (forOrganizationAssignment) {
            textForLogger = "and/ or Jira Service Desk organization ";
        }

        // The fallback happens only for an empty admin list. With admins [inactive A] and
        // sysadmins [active S], S is never checked and null is returned.
        if (adminUsers.isEmpty()) {
            logger.debug("Found no Administrators, checking for System Administrators");
            adminUsers = userUtil.getJiraSystemAdministrators();
            if (adminUsers.isEmpty()) {
                logger.error(NO_ADMIN_FOUND, textForLogger);
                return null;
            }
        }

        ApplicationUser adminUser;
        Iterator<ApplicationUser> adminUserIterator = adminUsers.iterator();
        // Guards the first next() call so that an empty iteration returns null instead of
        // throwing.
        if (!adminUserIterator.hasNext()) {
            logger.error(NO_ADMIN_FOUND, textForLogger);
            return null;
        }

        adminUser = adminUserIterator.next();
        if (forOrganizationAssignment) {
            // Roles are fetched again for each candidate, and the loop advances until one user is
            // both active and has service desk access, or the iterator runs out.
            boolean hasJiraServiceDeskApplicationAccess = checkJiraServiceDeskApplicationAccess(applicationRoleManager.getRolesForUser(adminUser));
            while (!adminUser.isActive() || !hasJiraServiceDeskApplicationAccess) {
                if (adminUserIterator.hasNext()) {
                    adminUser = adminUserIterator.next();
                    hasJiraServiceDeskApplicationAccess = checkJiraServiceDeskApplicationAccess(applicationRoleManager.getRolesForUser(adminUser));
                } else {
                    logger.error(NO_ADMIN_FOUND, textForLogger);
                    return null;
                }
            }
        } else {
            while (!adminUser.isActive()) {
                if (adminUserIterator.hasNext()) {
                    adminUser = adminUserIterator.next();
                } else {
                    logger.error(NO_ADMIN_FOUND, "");
                    return null;
                }
            }
        }

        logger.debug("Performing operation as user '{}'", adminUser.getUsername());
        return adminUser;
    }

    /**
     * A null role set counts as no access; role keys are compared by their string form against
     * "jira-servicedesk".
     */
    private boolean checkJiraServiceDeskApplicationAccess(Set<ApplicationRole> rolesForUser) {
        if (rolesForUser == null) {
            return false;
        }
        for (ApplicationRole applicationRole : rolesForUser) {
            if (Objects.equals("jira-servicedesk", applicationRole.getKey().toString())) {
                return true;
            }
        }
        return false;
    }

}

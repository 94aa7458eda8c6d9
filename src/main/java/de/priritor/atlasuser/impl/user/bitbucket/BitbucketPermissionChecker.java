/*
 * Answers whether a named Bitbucket user holds the global ADMIN or SYS_ADMIN permission. Both
 * checks run their lookup inside an elevated SYS_ADMIN context, so they work whatever the current
 * caller's rights. When the name resolves to no user, they throw UserNotFoundException instead of
 * returning false.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.impl.user.PermissionChecker;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketPermissionChecker implements PermissionChecker {
    private final SecurityService securityService;
    private final UserService userService;
    private final PermissionService permissionService;

    @Autowired
    public BitbucketPermissionChecker(@BitbucketImport SecurityService securityService,
                                      @BitbucketImport UserService userService,
                                      @BitbucketImport PermissionService permissionService) {
        this.securityService = securityService;
        this.userService = userService;
        this.permissionService = permissionService;
    }

    @Override
    public boolean isAdmin(@Nonnull final String username) throws UserNotFoundException {
        // withPermission(...).call runs the lambda under SYS_ADMIN and returns its boolean; the
        // UserNotFoundException raised inside reaches the caller as the throws clause declares.
        return securityService.withPermission(Permission.SYS_ADMIN, "Check admin permission for user").call(() -> {
            final ApplicationUser applicationUser = userService.getUserByName(username, true);
            if (applicationUser != null) {
                // The check asks for the global ADMIN permission of the resolved user, not of the
                // caller.
                return permissionService.hasGlobalPermission(applicationUser, Permission.ADMIN);
            }
            // A missing user is an error here rather than a false result, so callers must handle
            // the exception.
            throw new UserNotFoundException("Could not load userProfile for " + username);
        });
    }

    @Override
    public boolean isSysAdmin(@Nonnull final String username) throws UserNotFoundException {
        return securityService.withPermission(Permission.SYS_ADMIN, "Check sysadmin permission for user").call(() -> {
            final ApplicationUser applicationUser = userService.getUserByName(username, true);
            if (applicationUser != null) {
                // Same steps as isAdmin, but the global permission tested is SYS_ADMIN itself.
                return permissionService.hasGlobalPermission(applicationUser, Permission.SYS_ADMIN);
            }
            throw new UserNotFoundException("Could not load userProfile for " + username);
        });
    }

}

/*
 * Bridges Bitbucket's user store to the atlasuser builders. A user's key is the numeric Bitbucket
 * id as a string, and getUsernameForKey reverses that by parsing the key back to an int. Reading
 * also records the last authentication time in epoch milliseconds. Lookups run inside
 * SecurityService.withPermission(SYS_ADMIN, ...) so the user and user-admin services can be
 * queried whatever the current caller's rights. Updates write nothing and hand the result builder
 * back.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {
    private final SecurityService securityService;
    private final UserService userService;
    private final UserAdminService userAdminService;

    @Autowired
    public BitbucketApplicationAttributeAdapter(@BitbucketImport SecurityService securityService,
                                                @BitbucketImport UserService userService,
                                                @BitbucketImport UserAdminService userAdminService) {
        this.securityService = securityService;
        this.userService = userService;
        this.userAdminService = userAdminService;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.BITBUCKET;
    }

    @Override
    public Collection<String> getKeys() {
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public String getUsernameForKey(@Nonnull final String key) {
        // A key that is not a decimal int, such as a plain username, makes parseInt throw
        // NumberFormatException; a key written by readApplicationAttributes, such as "42", parses
        // back to id 42.
        final int id = Integer.parseInt(key);
        final ApplicationUser applicationUser = userService.getUserById(id, true);
        // An id unknown to Bitbucket yields null rather than an exception.
        if (applicationUser == null) {
            return null;
        }
        return applicationUser.getName();
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(final User crowdUser, final AtlasUser atlasUser, final AtlasUserResultBuilder resultBuilder) {
        return resultBuilder;
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(final User crowdUser, final AtlasUserBuilder atlasUserBuilder, @Nullable final Collection<String> knownKeys) {

        // The callable returns null only to satisfy call; all of its effects go into
        // atlasUserBuilder. A name Bitbucket does not know leaves the builder unchanged.
        securityService.withPermission(Permission.SYS_ADMIN, "Read Bitbucket id of user").call(() -> {
            final ApplicationUser applicationUser = userService.getUserByName(crowdUser.getName(), true);
            if (applicationUser != null) {
                // The numeric id becomes the key text; for example, an id of 42 is stored as "42".
                atlasUserBuilder.with("ATTR_USER_KEY", String.valueOf(applicationUser.getId()));

                final DetailedUser detailedUser = userAdminService.getUserDetails(applicationUser);
                final Date lastAuthentication = detailedUser.getLastAuthenticationTimestamp();
                if (lastAuthentication != null) {
                    // The value is stored as epoch-millisecond text: a Date whose getTime() is
                    // 1000 becomes "1000". The attribute is left out when Bitbucket holds no
                    // timestamp.
                    atlasUserBuilder.with("ATTR_BITBUCKET_LAST_AUTHENTICATED", String.valueOf(lastAuthentication.getTime()));
                }
            }
            return null;
        });
        return atlasUserBuilder;
    }

    @Override
    public long getLastAuthenticatedFromApplicationLevel(final User crowdUser) {
        // Uses the same elevated lookup as the read path but returns the timestamp as a long. A
        // missing user and a missing timestamp both give AtlasUserKeys.NO_TIMESTAMP_AVAILABLE, so
        // callers cannot tell the two apart.
        return securityService.withPermission(Permission.SYS_ADMIN, "Read last authentication timestamp").call(() -> {
            final ApplicationUser applicationUser = userService.getUserByName(crowdUser.getName(), true);
            if (applicationUser != null) {

                final DetailedUser detailedUser = userAdminService.getUserDetails(applicationUser);
                final Date lastAuthentication = detailedUser.getLastAuthenticationTimestamp();
                if (lastAuthentication != null) {
                    return lastAuthentication.getTime();
                }
            }
            return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
        });
    }
}

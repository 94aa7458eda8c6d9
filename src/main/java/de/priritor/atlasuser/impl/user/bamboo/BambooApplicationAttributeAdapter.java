/*
 * Supplies the Bamboo variant of the application-attribute adapter. It reports the BAMBOO host
 * product, declares no keys and writes nothing on update. On read it stores the Crowd username as
 * the user key, and getUsernameForKey returns its argument unchanged, so a key read here maps
 * straight back to the same username.
 */
package de.priritor.atlasuser.impl.user.bamboo;

import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@BambooComponent
public class BambooApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {
    @Override
    public HostProduct getHostProduct() {
        return HostProduct.BAMBOO;
    }

    @Override
    public Collection<String> getKeys() {
        return Collections.emptyList();
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder) {
        // No Bamboo attributes are written, and the builder passes through untouched so the caller
        // can keep chaining on it.
        return resultBuilder;
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder, @Nullable Collection<String> knownKeys) {
        // The username itself serves as the key, which is why getUsernameForKey needs no lookup.
        atlasUserBuilder.with("ATTR_USER_KEY", crowdUser.getName());
        return atlasUserBuilder;
    }

    @Nullable
    @Override
    public String getUsernameForKey(@Nonnull String key) {
        return key;
    }
}

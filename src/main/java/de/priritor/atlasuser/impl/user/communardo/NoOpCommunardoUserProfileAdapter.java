/*
 * Adapter that changes nothing: reads and updates return the builder they were given without
 * adding attributes, messages or an operation, and the attribute list is empty. It is registered
 * as the component on Bamboo and Bitbucket. The delegating adapter also uses an instance of it as
 * its fallback while the profile services are not tracked.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation if {@link CommunardoUserProfileAdapter} which does nothing,
 * for example if the Communardo User Profile Plugin is not available.
 */

@BambooComponent
@BitbucketComponent
public class NoOpCommunardoUserProfileAdapter implements CommunardoUserProfileAdapter {

	private static final Logger logger = LoggerFactory.getLogger(NoOpCommunardoUserProfileAdapter.class);

	@Override
	public AtlasUserBuilder readProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {
		logger.debug("I don't do nothing here to read attributes");
		return atlasUserBuilder;
	}

	@Override
	public AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUser atlasUser,
			@Nonnull AtlasUserResultBuilder atlasUserResultBuilder) {
		logger.debug("I don't do nothing here to update attributes");
		return atlasUserResultBuilder;
	}

	@Override
	public Map<Integer, String> getAvailableAttributes() {
		// An immutable empty map, so callers cannot add entries to it.
		return Collections.emptyMap();
	}
}

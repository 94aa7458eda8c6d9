/*
 * Chooses on every call between the real profile adapter and a no-op one, based on whether both
 * profile services are currently tracked. A subclass constructor must call init first; it creates
 * the two OSGi service trackers by interface name and runs updateDelegate once. Each public method
 * calls updateDelegate again before forwarding, so installing or removing the profile plugin at
 * runtime switches the delegate on the next call. Only updateProfileAttributes passes its result
 * builder, so only updates report a switch to the caller.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link CommunardoUserProfileAdapter} which initializes the
 * actual implementation, or a fallback, and delegates calls to it.
 * This is needed because the implementing class will raise a NoClassDefFoundError
 * if the Communardo User Profile Plugin is not installed.
 */

public abstract class DelegatingCommunardoProfileAdapter implements CommunardoUserProfileAdapter {
    private static final Logger logger = LoggerFactory.getLogger(DelegatingCommunardoProfileAdapter.class);

    /**
     * One no-op instance, also the starting value of delegate, so calls made while the profile
     * services are not tracked do nothing.
     */
    private final NoOpCommunardoUserProfileAdapter noOpCommunardoUserProfileAdapter = new NoOpCommunardoUserProfileAdapter();

    private TransactionTemplate transactionTemplate;
    private ServiceTracker<?, ?> dataMgrTracker;
    private ServiceTracker<?, ?> mgrTracker;

    private CommunardoUserProfileAdapter delegate = noOpCommunardoUserProfileAdapter;

    /**
     * Throws AtlasUserRuntimeException when the container manager or either tracker is missing;
     * transactionTemplate is stored first because updateDelegate passes it to the real adapter.
     */
    protected void init(@Nullable OsgiContainerManager osgiContainerManager, TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
        if (osgiContainerManager == null) {
            throw new AtlasUserRuntimeException("Could not load OsgiContainerManager");
        }
        dataMgrTracker = osgiContainerManager.getServiceTracker("de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager");
        mgrTracker = osgiContainerManager.getServiceTracker("de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager");

        if (dataMgrTracker == null || mgrTracker == null) {
            throw new AtlasUserRuntimeException("Service Tracker for UppProfileElementManager or UppProfileElementDataManager is null");
        }
        updateDelegate(null);
    }

    private void updateDelegate(@Nullable AtlasUserResultBuilder atlasUserResultBuilder) {

        // Switches only on a change of state: away from the real adapter when either tracker has
        // no service left, to it when both track at least one. Example: sizes 1 and 0 while on the
        // real adapter drop back to no-op; sizes 1 and 1 while on no-op build a new real adapter.
        if (delegate instanceof CommunardoUserProfileAdapterImpl &&
                (mgrTracker.size() == 0 || dataMgrTracker.size() == 0)) {

            logger.warn("Communardo User Profile Plugin seems not available, switching to NoOp-implementation.");
            if (atlasUserResultBuilder != null) {
                atlasUserResultBuilder.addMessage("CommunardoUserProfileAdapter is not available, falling back to NoOp-implementation.");
            }
            delegate = noOpCommunardoUserProfileAdapter;
        } else if (delegate instanceof NoOpCommunardoUserProfileAdapter &&
                mgrTracker.size() > 0 && dataMgrTracker.size() > 0) {

            logger.info("Communardo User Profile Plugin seems available, switching to real implementation");

            try {
                // Only NoClassDefFoundError is caught here; other exceptions from the constructor,
                // such as AtlasUserRuntimeException for a service that getService() returns as
                // null, reach the caller.
                delegate = new CommunardoUserProfileAdapterImpl(transactionTemplate, mgrTracker, dataMgrTracker);
            } catch (NoClassDefFoundError e) {
                logger.error("#### Failed to load CommunardoUserProfileAdapter, falling back to NoOp-implementation, see https://docs.vendor.example/go/UppReinstall");
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to load CommunardoUserProfileAdapter", e);
                }
                if (atlasUserResultBuilder != null) {
                    atlasUserResultBuilder.addMessage("NoClassDefFoundError loading CommunardoUserProfileAdapter, falling back to NoOp-Implementation");
                }
                delegate = noOpCommunardoUserProfileAdapter;
            }
        } else {
            logger.debug("No need to change the delegate");
        }
    }

    @Override
    public AtlasUserBuilder readProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {
        updateDelegate(null);

        return delegate.readProfileAttributes(userKey, atlasUserBuilder);
    }

    @Override
    public AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUser atlasUser, @Nonnull AtlasUserResultBuilder atlasUserResultBuilder) {
        updateDelegate(atlasUserResultBuilder);

        return delegate.updateProfileAttributes(userKey, atlasUser, atlasUserResultBuilder);
    }

    @Override
    public Map<Integer, String> getAvailableAttributes() {
        updateDelegate(null);

        return delegate.getAvailableAttributes();
    }
}

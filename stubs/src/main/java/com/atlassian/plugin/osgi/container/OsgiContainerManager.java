/*
 * Stand-in for the host's API: the plugin framework's OSGi container. The stand-in runs an embedded
 * Felix framework; the host registers other plugins' services on its system bundle.
 */
package com.atlassian.plugin.osgi.container;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class OsgiContainerManager {
    private final BundleContext bundleContext;

    public OsgiContainerManager(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /** An opened tracker for the services registered under the class name. */
    public ServiceTracker<?, ?> getServiceTracker(String className) {
        final ServiceTracker<Object, Object> tracker = new ServiceTracker<>(bundleContext, className, null);
        tracker.open();
        return tracker;
    }
}

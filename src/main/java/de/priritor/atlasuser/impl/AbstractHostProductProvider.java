/*
 * Turns the host product reported by the subclass's getHostProduct() into the prefix used for
 * application-specific attribute names. Subclasses supply only the host product, and the prefix is
 * worked out again on every call.
 */
package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.HostProductProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHostProductProvider implements HostProductProvider
{
    private final static Logger logger = LoggerFactory.getLogger(AbstractHostProductProvider.class);

    @Override
    public String getApplicationPrefix()
    {
        String applicationPrefix;
        // A null host product makes this switch throw NullPointerException rather than reach the
        // default branch.
        switch(getHostProduct())
        {
            case JIRA:
                applicationPrefix = "JIRA.PROP.";
                break;
            case CONFLUENCE:
                applicationPrefix = "CONFLUENCE.UD.";
                break;
            // Bitbucket, Bamboo and FeCru still get a prefix, but every call for them logs a
            // warning.
            case BITBUCKET:
                applicationPrefix = "BITBUCKET.";
                logger.warn("Bitbucket-specific attributes are currently not supported");
                break;
            case BAMBOO:
                applicationPrefix = "BAMBOO.";
                logger.warn("Bamboo-specific attributes are currently not supported");
                break;
            case FECRU:
                applicationPrefix = "FECRU.";
                logger.warn("FeCru-specific attributes are currently not supported");
                break;
            // An unrecognised host product gets a placeholder prefix logged at error level instead
            // of an exception.
            default:
                logger.error("Host {} is unknown", getHostProduct());
                applicationPrefix = "UNKNOWN_HOSTPRODUCT.";
        }
        return applicationPrefix;
    }
}

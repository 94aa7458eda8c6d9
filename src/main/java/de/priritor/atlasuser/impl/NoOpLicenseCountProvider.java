/*
 * Bamboo-only LicenseCountProvider that overrides nothing, so every call uses the interface's
 * default methods.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.atlasuser.api.LicenseCountProvider;

@BambooComponent
public class NoOpLicenseCountProvider implements LicenseCountProvider {
}

/*
 * Reports how many more license-consuming users Confluence can take, comparing the SAL license
 * details for the "conf" product with the user accessor's count of license-consuming users.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;

import de.priritor.atlasuser.api.LicenseCountProvider;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provide license count
 */
@ConfluenceComponent
@ExportAsService(value = {LicenseCountProvider.class})
public class ConfluenceLicenseCountProvider implements LicenseCountProvider
{
	private final UserAccessor userAccessor;
	private final LicenseHandler licenseHandler;

	public @Autowired
	ConfluenceLicenseCountProvider(final @ConfluenceImport UserAccessor userAccessor, final @ConfluenceImport LicenseHandler licenseHandler)
	{
		this.userAccessor = userAccessor;
		this.licenseHandler = licenseHandler;
	}

	@Override
	public int getAvailableConfluenceUserLicenses() {
		SingleProductLicenseDetailsView licenseDetailsView = licenseHandler.getProductLicenseDetails("conf");
		// Unlike the Bitbucket provider, missing license details here are treated as an error and
		// raised as a runtime exception instead of returning zero.
		if(licenseDetailsView == null)
		{
			throw new AtlasUserRuntimeException("getProductLicenseDetails(\"conf\") returned null");
		}
		// Unlimited licenses are reported as Integer.MAX_VALUE.
		if(licenseDetailsView.isUnlimitedNumberOfUsers()) return Integer.MAX_VALUE;
		int maxUsers = licenseDetailsView.getNumberOfUsers();
		int userCount = userAccessor.countLicenseConsumingUsers();
		// A full or over-used license yields 0, never a negative number: 25 allowed with 25 or 30
		// users gives 0, and 25 allowed with 20 users gives 5.
		if(userCount >= maxUsers)
		{
			return 0;
		} else
		{
			return maxUsers - userCount;
		}
	}
}

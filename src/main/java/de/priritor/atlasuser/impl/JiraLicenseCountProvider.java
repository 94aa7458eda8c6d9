/*
 * Reports remaining Jira seats for the Core, Software and Service Management application keys by
 * asking ApplicationRoleManager. It is the Jira-only LicenseCountProvider and is exported as a
 * service.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.atlasuser.api.LicenseCountProvider;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ExportAsService(LicenseCountProvider.class)
public class JiraLicenseCountProvider implements LicenseCountProvider {
    private final ApplicationRoleManager applicationRoleManager;

    private static final ApplicationKey CORE = ApplicationKey.valueOf("jira-core");
    private static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("jira-software");
    private static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("jira-servicedesk");

    @Autowired
    public JiraLicenseCountProvider(
            @JiraComponent ApplicationRoleManager applicationRoleManager) {
        this.applicationRoleManager = applicationRoleManager;
    }

    /**
     * getRemainingSeats signals an unlimited license with -1. Mapping it to Integer.MAX_VALUE lets
     * callers compare counts without a special case. E.g. -1 becomes 2147483647, while 0 or 5 pass
     * through unchanged.
     */
    private int maxIntIfUnlimited(int count) {
        return (count == -1) ? Integer.MAX_VALUE : count;
    }

    @Override
    public int getAvailableJiraCoreUserLicenses() {
        return maxIntIfUnlimited(applicationRoleManager.getRemainingSeats(CORE));
    }

    @Override
    public int getAvailableJiraSoftwareUserLicenses() {
        return maxIntIfUnlimited(applicationRoleManager.getRemainingSeats(SOFTWARE));
    }

    @Override
    public int getAvailableJSMUserLicenses() {
        return maxIntIfUnlimited(applicationRoleManager.getRemainingSeats(SERVICE_DESK));
    }
}

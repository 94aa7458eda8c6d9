/*
 * Jira variant of the delegating adapter: it takes the OSGi container manager from Jira's
 * ComponentAccessor by type and passes it with the imported TransactionTemplate to init, which
 * picks the first delegate. It is also exported as an OSGi service under the
 * CommunardoUserProfileAdapter interface, so other bundles can look it up.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ExportAsService(CommunardoUserProfileAdapter.class)
public class JiraDelegatingCommunardoProfileAdapter extends DelegatingCommunardoProfileAdapter {

    @Autowired
    public JiraDelegatingCommunardoProfileAdapter(
            @JiraImport TransactionTemplate transactionTemplate) {
        OsgiContainerManager osgiContainerManager = ComponentAccessor.getComponent(OsgiContainerManager.class);
        super.init(osgiContainerManager, transactionTemplate);
    }

}

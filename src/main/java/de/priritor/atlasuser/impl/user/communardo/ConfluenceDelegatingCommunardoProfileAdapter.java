/*
 * Confluence variant of the delegating adapter: registered as a Confluence component, it fetches
 * the OSGi container manager from the Spring container by the bean name "osgiContainerManager" and
 * hands it with the imported TransactionTemplate to init, which picks the first delegate.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceDelegatingCommunardoProfileAdapter extends DelegatingCommunardoProfileAdapter {
	
	@Autowired
	public ConfluenceDelegatingCommunardoProfileAdapter(
			@ConfluenceImport TransactionTemplate transactionTemplate) {
		OsgiContainerManager osgiContainerManager = (OsgiContainerManager) ContainerManager
				.getComponent("osgiContainerManager");
		super.init(osgiContainerManager, transactionTemplate);
	}


}

/*
 * The example host: stands in for a host application (Jira, Confluence, Bitbucket or Bamboo) that
 * loads the plug-in. It sets up the product's in-memory state, registers the host's services as
 * beans and does what the host's spring scanner does for the plug-in: it creates every class of
 * de.priritor.atlasuser annotated @Component or with the running product's annotation, fills their
 * dependencies and hands out the beans annotated @ExportAsService.
 */
package de.priritor.examplehost;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;

import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.OptionedProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.SingleSelectProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.TextBasedProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager;
import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.commons.util.JSONUtil;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

/**
 * Starts an in-memory host for one product. start builds the Crowd directories and users, then the
 * product's services, groups and licences, and registers them as Spring singletons before it scans
 * de.priritor.atlasuser and refreshes the context, so the plug-in's beans find those singletons
 * when they are wired. An embedded Felix framework, with its storage in a temporary directory,
 * carries the user-profile services, which installUserProfilePlugin and uninstallUserProfilePlugin
 * add and remove while the host runs. Jira, Confluence and Bitbucket each get an in-memory service
 * object. Bamboo gets only an admin group, so the getters for the other products return null
 * there. close shuts the Spring context before the framework, then deletes the storage with the
 * deepest paths first.
 */
public class ExampleHost implements AutoCloseable {

    /** The directory the host set up first: it holds the host's own users and groups. */
    public static final long INTERNAL_DIRECTORY_ID = 1L;

    /** A read-only connector directory after it in the search order. */
    public static final long REMOTE_DIRECTORY_ID = 2L;

    private final HostProduct product;
    private final Path felixStorage;
    private final Felix felix;
    private final InMemoryCrowd crowd = new InMemoryCrowd();
    private final InMemoryUserProfile userProfile = new InMemoryUserProfile();
    private final AtlasCompatApiFactory atlasCompatApiFactory = new AtlasCompatApiFactory();
    private final JiraServiceDeskApi jiraServiceDeskApi = new JiraServiceDeskApi();
    private InMemoryJira jira;
    private InMemoryConfluence confluence;
    private InMemoryBitbucket bitbucket;
    private List<ServiceRegistration<?>> userProfileRegistrations = List.of();
    private final GenericApplicationContext context = new GenericApplicationContext();

    private ExampleHost(HostProduct product) throws IOException, BundleException {
        this.product = product;
        this.felixStorage = Files.createTempDirectory("example-host-felix");
        this.felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, felixStorage.toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
    }

    /**
     * Sets up the product's host and starts the plug-in in it, with the Communardo user-profile
     * plug-in installed in Jira and Confluence.
     */
    public static ExampleHost start(HostProduct product) throws IOException, BundleException {
        final ExampleHost host = new ExampleHost(product);
        host.setUpCrowd();
        final Class<? extends Annotation> productAnnotation = host.setUpProduct();
        host.context.getBeanFactory().registerSingleton("crowd", host.crowd);
        host.context.getBeanFactory().registerSingleton("transactionTemplate", new TransactionTemplate());

        final ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(host.context, false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(productAnnotation));
        scanner.scan("de.priritor.atlasuser");
        host.context.refresh();
        return host;
    }

    private void setUpCrowd() {
        final DirectoryImpl internal = new DirectoryImpl();
        internal.setName(product.name().charAt(0) + product.name().substring(1).toLowerCase() + " Internal Directory");
        internal.setDescription("The host's own users and groups");
        internal.setType(DirectoryType.INTERNAL);
        internal.setActive(true);
        internal.setAllowedOperations(EnumSet.allOf(OperationType.class));
        crowd.addDirectory(internal);

        final DirectoryImpl remote = new DirectoryImpl();
        remote.setName("Remote Directory");
        remote.setDescription("Read only, with local attributes");
        remote.setType(DirectoryType.CONNECTOR);
        remote.setActive(true);
        remote.setAllowedOperations(EnumSet.of(OperationType.UPDATE_USER_ATTRIBUTE, OperationType.UPDATE_GROUP_ATTRIBUTE,
                OperationType.UPDATE_GROUP));
        crowd.addDirectory(remote);

        final UserTemplate admin = new UserTemplate("admin", INTERNAL_DIRECTORY_ID);
        admin.setEmailAddress("admin@example.com");
        admin.setDisplayName("Administrator");
        crowd.putUser(INTERNAL_DIRECTORY_ID, admin);

        final UserTemplate remoteUser = new UserTemplate("remote.user", REMOTE_DIRECTORY_ID);
        remoteUser.setEmailAddress("remote.user@example.com");
        remoteUser.setDisplayName("Remote User");
        crowd.putUser(REMOTE_DIRECTORY_ID, remoteUser);
        crowd.putGroup(REMOTE_DIRECTORY_ID, "remote-users");
        crowd.putMembership(REMOTE_DIRECTORY_ID, "remote.user", "remote-users");
    }

    /**
     * Creates the product's services, its groups, permissions and licences, and registers them as
     * the host's beans. Returns the annotation marking the product's components.
     */
    private Class<? extends Annotation> setUpProduct() {
        final OsgiContainerManager osgiContainerManager = new OsgiContainerManager(felix.getBundleContext());
        switch (product) {
            case JIRA:
                jira = new InMemoryJira(crowd);
                putGroup("jira-administrators", "jira-software-users", "jira-servicedesk-users");
                jira.grantAdministrators("jira-administrators");
                jira.defineRole("jira-software", 10, "jira-software-users");
                jira.defineRole("jira-servicedesk", 5, "jira-servicedesk-users");
                jira.defineRole("jira-core", -1, "jira-software-users", "jira-servicedesk-users");
                atlasCompatApiFactory.setJiraServiceDeskApi(jiraServiceDeskApi);
                jiraServiceDeskApi.createOrganization("Example Customers");
                context.getBeanFactory().registerSingleton("jiraUserManager", jira);
                context.getBeanFactory().registerSingleton("atlasCompatApiFactory", atlasCompatApiFactory);
                ComponentAccessor.register(OsgiContainerManager.class, osgiContainerManager);
                installUserProfilePlugin();
                return JiraComponent.class;
            case CONFLUENCE:
                confluence = new InMemoryConfluence(crowd);
                putGroup("confluence-administrators", "confluence-users");
                confluence.grantPermission("USECONFLUENCE", "confluence-users");
                confluence.installLicense(10);
                confluence.defineProfileGroup("personal", "phone", "im", "website");
                confluence.defineProfileGroup("business", "position", "department", "location");
                context.getBeanFactory().registerSingleton("confluence", confluence);
                ContainerManager.register("osgiContainerManager", osgiContainerManager);
                installUserProfilePlugin();
                return ConfluenceComponent.class;
            case BITBUCKET:
                bitbucket = new InMemoryBitbucket(crowd);
                putGroup("stash-users", "bitbucket-admins");
                bitbucket.grantToGroup(Permission.LICENSED_USER, "stash-users");
                bitbucket.grantToGroup(Permission.SYS_ADMIN, "bitbucket-admins");
                bitbucket.installLicense(new BitbucketServerLicense(10));
                context.getBeanFactory().registerSingleton("bitbucket", bitbucket);
                return BitbucketComponent.class;
            case BAMBOO:
                putGroup("bamboo-admin");
                return BambooComponent.class;
            default:
                throw new IllegalArgumentException("The example host does not run " + product);
        }
    }

    /**
     * Puts groups into the internal directory with the admin as their member.
     */
    private void putGroup(String... groupNames) {
        for (final String groupName : groupNames) {
            crowd.putGroup(INTERNAL_DIRECTORY_ID, groupName);
            crowd.putMembership(INTERNAL_DIRECTORY_ID, "admin", groupName);
        }
    }

    /**
     * Installs the Communardo user-profile plug-in: its two services appear in the OSGi framework.
     * Its profile elements are the user profile's.
     */
    public void installUserProfilePlugin() {
        if (userProfile.getProfileElements().isEmpty()) {
            userProfile.addProfileElement(new TextBasedProfileElement(1, "Phone"));
            userProfile.addProfileElement(new SingleSelectProfileElement(2, "Office",
                    List.of(new OptionedProfileElement.Option(21), new OptionedProfileElement.Option(22))));
        }
        final BundleContext bundleContext = felix.getBundleContext();
        userProfileRegistrations = List.of(
                bundleContext.registerService(UppProfileElementManager.class.getName(), userProfile, null),
                bundleContext.registerService(UppProfileElementDataManager.class.getName(), userProfile, null));
    }

    /**
     * Uninstalls the Communardo user-profile plug-in: its services leave the OSGi framework.
     */
    public void uninstallUserProfilePlugin() {
        userProfileRegistrations.forEach(ServiceRegistration::unregister);
        userProfileRegistrations = List.of();
    }

    /**
     * A service the plug-in exports: a bean annotated @ExportAsService with this type, or with no
     * type and implementing it.
     */
    public <T> T getService(Class<T> type) {
        // Exported services are looked up among the Spring context's beans. The Atlassian spring
        // scanner instead publishes @ExportAsService beans in the OSGi service registry, and this
        // host never puts them there.
        for (final Object bean : context.getBeansOfType(type).values()) {
            final ExportAsService export = bean.getClass().getAnnotation(ExportAsService.class);
            if (export != null && (export.value().length == 0 || Arrays.asList(export.value()).contains(type))) {
                return type.cast(bean);
            }
        }
        throw new IllegalArgumentException(type.getName() + " is not exported by the plug-in");
    }

    public InMemoryCrowd getCrowd() {
        return crowd;
    }

    public InMemoryJira getJira() {
        return jira;
    }

    public InMemoryConfluence getConfluence() {
        return confluence;
    }

    public InMemoryBitbucket getBitbucket() {
        return bitbucket;
    }

    public JiraServiceDeskApi getJiraServiceDeskApi() {
        return jiraServiceDeskApi;
    }

    /**
     * Stops the plug-in and the OSGi framework and removes the framework's storage.
     */
    @Override
    public void close() throws Exception {
        context.close();
        felix.stop();
        felix.waitForStop(10000);
        try (Stream<Path> files = Files.walk(felixStorage)) {
            for (final Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(file);
            }
        }
    }

    /**
     * Starts the product named by the first argument (jira, confluence, bitbucket or bamboo) and
     * runs a short scenario through the exported services, printing each result as JSON.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: ExampleHost jira|confluence|bitbucket|bamboo");
            System.exit(2);
        }
        try (ExampleHost host = start(HostProduct.valueOf(args[0].toUpperCase()))) {
            final DirectoryAdapter directoryAdapter = host.getService(DirectoryAdapter.class);
            final AtlasGroupAdapter groupAdapter = host.getService(AtlasGroupAdapter.class);
            final AtlasUserAdapter userAdapter = host.getService(AtlasUserAdapter.class);

            print("Directory created", directoryAdapter.create(AtlasUserDirectory.builder().name("Example Directory")
                    .description("Created by the example").with("purpose", "example").build()).asJson());

            final AtlasUser user = AtlasUser.builder()
                    .with(AtlasUserKeys.ATTRIBUTE_USERNAME, "jdoe")
                    .with(AtlasUserKeys.ATTRIBUTE_EMAIL, "jdoe@example.com")
                    .with(AtlasUserKeys.ATTRIBUTE_FULLNAME, "Jane Doe")
                    .with("department", "Sales")
                    .build();
            print("User created", JSONUtil.asJson(userAdapter.create(user)));

            final AtlasGroup group = AtlasGroup.builder()
                    .findBy(AtlasGroupReference.create("example-group", INTERNAL_DIRECTORY_ID))
                    .groupName("example-group")
                    .with("description", "Created by the example")
                    .build();
            print("Group created", JSONUtil.asJson(groupAdapter.create(group)));
            print("Membership added", JSONUtil.asJson(groupAdapter.addUserToGroup(group.getReference(),
                    AtlasUserReference.create(AtlasUserKeys.ATTRIBUTE_EMAIL, "jdoe@example.com", AtlasUserKeys.ANY_DIRECTORY))));

            print("User read", JSONUtil.asJson(userAdapter.readFirstUniqueUser(
                    AtlasUserReference.create(AtlasUserKeys.ATTRIBUTE_EMAIL, "jdoe@example.com", AtlasUserKeys.ANY_DIRECTORY))));

            final SearchFilter searchFilter = SearchFilter.builder().inGroups("example-group").build();
            final List<Map<String, String>> found = new ArrayList<>();
            userAdapter.search(searchFilter, SortBy.name(), null).coreAttributesIterator().forEachRemaining(found::add);
            print("Users in example-group", JSONUtil.asJson(found));
        }
    }

    private static void print(String title, String json) {
        System.out.println(title + ":");
        System.out.println(json);
    }
}

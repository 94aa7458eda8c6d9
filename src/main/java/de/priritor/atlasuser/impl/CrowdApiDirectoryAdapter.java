/*
 * Adapts Crowd's embedded directory service to the plugin's DirectoryAdapter interface, turning
 * Crowd Directory objects into AtlasUserDirectory values. Directories made by create carry a
 * marker attribute, and caller-supplied attributes are stored under a prefix that from() strips
 * again on the way out. Update and delete refuse any directory without the marker. Most lookups
 * and all list queries run inside SAL TransactionTemplate callbacks, while update and the
 * single-id lookups call the service directly. Writability is judged in two ways: isWritable for
 * the flags and filters, and a separate, stricter test in getFirstWritableDirectoryId.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.ImmutableSet;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class CrowdApiDirectoryAdapter implements DirectoryAdapter {

    /**
     * Marker attribute key. isAtlasUser checks only that the key exists, so its "true" value is
     * never read.
     */
    private static final String ATLAS_USER_DIRECTORY_ATTRIBUTE = "ATLAS_USER_DIRECTORY";
    /**
     * Namespaces caller attributes among Crowd's own. Create and update add it and from strips it,
     * e.g. caller key "team" is stored as "ATLAS_USER_ATTR_team".
     */
    private static final String ATTRIBUTE_PREFIX = "ATLAS_USER_ATTR_";
    private static final Logger logger = LoggerFactory.getLogger(CrowdApiDirectoryAdapter.class);

    private final CrowdDirectoryService crowdDirectoryService;
    private final TransactionTemplate transactionTemplate;
    /**
     * Raw attribute keys left out of the support-information view built by
     * allAttributesButSanitizedFrom. Keys are matched exactly, so every other key passes through.
     */
    private final List<String> directoryAttributesNotToIncludeInSupportInfo =
            Arrays.asList("ldap.password", "ldap.url", "application.password", "crowd.server.url");

    @Autowired
    public CrowdApiDirectoryAdapter(@ComponentImport CrowdDirectoryService crowdDirectoryService,
                                    @ComponentImport final TransactionTemplate transactionTemplate) {
        this.crowdDirectoryService = crowdDirectoryService;
        this.transactionTemplate = transactionTemplate;
    }

    @Nonnull
    @Override
    public Long getFirstWritableDirectoryId() {
        // Walks directories in the order findAllDirectories returns them and picks the first
        // active one that allows CREATE_USER, UPDATE_USER and UPDATE_USER_ATTRIBUTE. This differs
        // from isWritable. Directories made by create lack CREATE_USER, so this method never
        // chooses them even though isWritable accepts them.
        return transactionTemplate.execute(() -> {
            for (Directory directory : crowdDirectoryService.findAllDirectories()) {
                if (directory.isActive()
                    && directory.getAllowedOperations().contains(OperationType.CREATE_USER)
                    && directory.getAllowedOperations().contains(OperationType.UPDATE_USER)
                    && directory.getAllowedOperations().contains(OperationType.UPDATE_USER_ATTRIBUTE)
                ) {
                    logger.debug("First writable Directory is {} with reference {}", directory.getName(), directory.getId());
                    return directory.getId();
                }
            }
            // Thrown inside the callback, so it propagates out of execute to the caller. The
            // method never returns null.
            throw new AtlasUserRuntimeException("There is no writable directory");
        });
    }

    @Nonnull
    @Override
    public AtlasUserDirectory update(final AtlasUserDirectory directoryEntity) throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        // Runs outside a transaction template, unlike create, delete and the list queries.
        Directory directory = crowdDirectoryService.findDirectoryById(directoryEntity.getId());
        if (directory == null) {
            throw new DirectoryNotFoundException(directoryEntity.getId());
        } else if (!isAtlasUser(directory)) {
            // Only directories carrying the marker attribute may be changed through this adapter.
            throw new InvalidOperationException(directory.getId() + " is no AtlasUser-directory");
        } else if (getDirectories().stream().anyMatch(dir ->
                dir.getId() != directoryEntity.getId() &&
                dir.getName().equals(directoryEntity.getName())
            )) {
            // Reached when getDirectories finds a directory with a different id that already uses
            // the requested name.
            throw new DirectoryNameExistsAlreadyException(directoryEntity.getName());
        }
        // Starts from the stored attributes, including Crowd's keys and the marker, and overlays
        // the prefixed incoming ones. Keys missing from the entity keep their stored values, so
        // this adds or changes attributes but never removes any.
        final Map<String,String> updatedAttributes = new HashMap<>(directory.getAttributes());
        for (final Map.Entry<String,String> entry : directoryEntity.getAttributes().entrySet()) {
            updatedAttributes.put(ATTRIBUTE_PREFIX+entry.getKey(), entry.getValue());
        }
        // ChangedDirectory wraps the original directory with the new name, description, attributes
        // and active flag. The directory Crowd returns is what gets converted by from.
        final Directory updated = crowdDirectoryService.updateDirectory(new ChangedDirectory(
                directory,
                directoryEntity.getName(),
                directoryEntity.getDescription(),
                updatedAttributes,
                directoryEntity.isActive()
        ));
        return from(updated);

    }

    @Override
    public void delete(final long directoryId) throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        // The callback returns the checked exception as a value instead of throwing it. The
        // callback therefore finishes normally, and throwException rethrows once execute has
        // returned. A null result means the directory was removed.
        final Exception ret = transactionTemplate.execute(() -> {
            Directory dir = crowdDirectoryService.findDirectoryById(directoryId);
            if (dir == null) {
                return new DirectoryNotFoundException(directoryId);
            }
            if (!isAtlasUser(dir)) {
                return new InvalidOperationException("Deleting non-AtlasUser-directories is not allowed");
            }
            try {
                crowdDirectoryService.removeDirectory(directoryId);
                return null;
            } catch (DirectoryCurrentlySynchronisingException e) {
                // A directory that is synchronising cannot be removed. This is reported as a
                // failure the caller may retry, with the Crowd exception as its cause.
                return new AtlasUserOperationFailedException("Directory cannot be deleted now, try again later", e);
            }
        });
        if (ret != null) {
            throwException(ret);
        }
    }

    /**
     * Rethrows with the exception's checked type. Every value delete's callback returns is one of
     * these three types; any other exception passed here would be ignored.
     */
    private void throwException(Exception ex) throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        if (ex instanceof DirectoryNotFoundException) {
            throw (DirectoryNotFoundException) ex;
        } else if (ex instanceof InvalidOperationException) {
            throw (InvalidOperationException) ex;
        } else if (ex instanceof AtlasUserOperationFailedException) {
            throw (AtlasUserOperationFailedException) ex;
        }

    }

    @Nonnull
    @Override
    public AtlasUserDirectory create(final AtlasUserDirectory directoryEntity) throws DirectoryNameExistsAlreadyException {
        // The name check and the insert run in separate transactions. Objects.equals compares
        // names exactly and case-sensitively.
        boolean directoryNameAlreadyExists = transactionTemplate.execute(() -> crowdDirectoryService.findAllDirectories().stream()
                .anyMatch(directory -> Objects.equals(directory.getName(), directoryEntity.getName())));
        if (directoryNameAlreadyExists) {
            throw new DirectoryNameExistsAlreadyException(directoryEntity.getName());
        }


        final DirectoryImpl newDirectory = new DirectoryImpl();
        newDirectory.setActive(directoryEntity.isActive());
        // Grants group, role and user update and delete rights but not CREATE_USER. isWritable
        // makes up for this through the marker, while getFirstWritableDirectoryId excludes these
        // directories.
        newDirectory.setAllowedOperations(
                ImmutableSet.of(
                        OperationType.UPDATE_USER_ATTRIBUTE,
                        OperationType.UPDATE_ROLE_ATTRIBUTE,
                        OperationType.UPDATE_GROUP_ATTRIBUTE,

                        OperationType.CREATE_GROUP,
                        OperationType.CREATE_ROLE,
                        OperationType.DELETE_GROUP,
                        OperationType.DELETE_USER,
                        OperationType.DELETE_ROLE,
                        OperationType.UPDATE_GROUP,
                        OperationType.UPDATE_USER,
                        OperationType.UPDATE_ROLE
                )
        );
        // Internal type together with the InternalDirectory implementation class makes Crowd treat
        // this as an internal directory.
        newDirectory.setType(DirectoryType.INTERNAL);
        newDirectory.setName(directoryEntity.getName());
        newDirectory.setDescription(directoryEntity.getDescription());
        newDirectory.setImplementationClass(InternalDirectory.class.getName());
        // Crowd internal-directory setting that names the password encryption method.
        newDirectory.setAttribute("user_encryption_method", "atlassian-security");
        // The marker that isAtlasUser, and through it update and delete, use to recognise
        // directories this adapter owns.
        newDirectory.setAttribute(ATLAS_USER_DIRECTORY_ATTRIBUTE, "true");
        // Caller attributes are stored only under the prefix, so they cannot overwrite the marker
        // or Crowd's own keys.
        for (final Map.Entry<String,String> entry : directoryEntity.getAttributes().entrySet()) {
            newDirectory.setAttribute(ATTRIBUTE_PREFIX+entry.getKey(), entry.getValue());
        }

        // avoid "Attempting to store directory [10040] with only 2 attributes" being logged
        newDirectory.setAttribute("DUMMY1", "this is to avoid an Exception ");
        newDirectory.setAttribute("DUMMY2", "Attempting to store directory [10040] with only 2 attributes");
        newDirectory.setAttribute("DUMMY3", "to be logged.");

        // The directory returned by addDirectory, not newDirectory, is converted, so the result
        // carries what Crowd stored.
        final Directory persistedDirectory = transactionTemplate.execute(()
                -> crowdDirectoryService.addDirectory(newDirectory));
        return from(persistedDirectory);
    }

    /**
     * Builds the caller-facing view from flags computed on the directory and only the prefixed
     * attributes, with the prefix removed. Crowd's own attributes and the marker are left out.
     */
    private AtlasUserDirectory from(Directory directory) {
        // maybe sensitive data as attributes are included!
        AtlasUserDirectoryBuilder builder = AtlasUserDirectory.builder()
                .id(directory.getId())
                .name(directory.getName())
                .description(directory.getDescription())
                .writable(isWritable(directory))
                .atlasUser(isAtlasUser(directory))
                .active(directory.isActive())
                .internal(isInternal(directory));
        for (Map.Entry<String, String> entry : directory.getAttributes().entrySet()) {
            if (entry.getKey().startsWith(ATTRIBUTE_PREFIX)) {
                // replaceFirst takes a regex, but the prefix holds only letters and underscores,
                // so it matches literally. Because the key starts with it, the leading copy is
                // what gets removed, e.g. "ATLAS_USER_ATTR_team" becomes "team".
                builder.with(entry.getKey().replaceFirst(ATTRIBUTE_PREFIX, ""), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Like from, but keeps every attribute under its raw key, the marker and Crowd's keys
     * included, except the four excluded keys.
     */
    private AtlasUserDirectory allAttributesButSanitizedFrom(Directory directory) {
        AtlasUserDirectoryBuilder builder = AtlasUserDirectory.builder()
                .id(directory.getId())
                .name(directory.getName())
                .description(directory.getDescription())
                .writable(isWritable(directory))
                .atlasUser(isAtlasUser(directory))
                .active(directory.isActive())
                .internal(isInternal(directory));
        directory.getAttributes().forEach((key, value) -> {
            if (!directoryAttributesNotToIncludeInSupportInfo.contains(key)) {
                builder.with(key, value);
            }
        });
        return builder.build();
    }

    @Override
    public AtlasUserDirectory get(final long id) {
        // Returns null for an unknown id rather than throwing, unlike update and delete.
        Directory directory = crowdDirectoryService.findDirectoryById(id);
        if (directory == null) {
            return null;
        }
        return from(directory);
    }

    @Override
    public List<AtlasUserDirectory> get(final String name) {
        // Loads and converts every directory, then filters by exact name. An empty list means no
        // directory matched.
        return getDirectories().stream()
                .filter(directory -> Objects.equals(name, directory.getName()))
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getDirectories() {
        final List<AtlasUserDirectory> directories = transactionTemplate.execute(()
                -> crowdDirectoryService.findAllDirectories().stream()
                .map(this::from)
                .collect(Collectors.toList()));
        return directories;
    }

    @Override
    public boolean exists(@Nonnull final String directoryName) {
        // The same exact name match as get(String), reduced to a boolean.
        List<AtlasUserDirectory> directories = getDirectories();
        return directories.stream()
                .anyMatch(directoryEntity -> Objects.equals(directoryEntity.getName(), directoryName));
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getAtlasUserDirectories() {
        // Keeps only directories that are both writable and marked. The order of the two filters
        // does not change the result.
        final List<AtlasUserDirectory> directories = transactionTemplate.execute(()
                -> crowdDirectoryService.findAllDirectories().stream()
                .filter(this::isWritable)
                .filter(this::isAtlasUser)
                .map(this::from)
                .collect(Collectors.toList()));
        return directories;
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getWritableDirectories() {
        final List<AtlasUserDirectory> directories = transactionTemplate.execute(()
                -> crowdDirectoryService.findAllDirectories().stream()
                .filter(this::isWritable)
                .map(this::from)
                .collect(Collectors.toList()));
        return directories;
    }

    @Override
    public boolean isApplicable(long directoryId) {
        // The same check as isAtlasUser(long). An unknown id gives false because isAtlasUser
        // treats null as not matching.
        Directory dir = crowdDirectoryService.findDirectoryById(directoryId);
        return isAtlasUser(dir);
    }

    @Override
    public boolean isWritable(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return isWritable(directory);
    }

    @Override
    public boolean isAtlasUser(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return isAtlasUser(directory);
    }

    @Override
    public boolean isActive(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return isActive(directory);
    }

    /**
     * Null-safe, so the id-based checks answer false for unknown ids.
     */
    private boolean isAtlasUser(Directory directory) {
        return directory != null && directory.getAttributes().containsKey(ATLAS_USER_DIRECTORY_ATTRIBUTE);
    }

    /**
     * Has no null check; its callers only pass directories that were already found.
     */
    private boolean isInternal(Directory directory) {
        return directory.getType() == DirectoryType.INTERNAL;
    }

    private boolean isWritable(Directory directory) {
        // AtlasUser directories count as writable even without CREATE_USER,
        // other directories need it
        return directory != null
                && (isAtlasUser(directory) || directory.getAllowedOperations().contains(OperationType.CREATE_USER))
                && directory.getAllowedOperations().contains(OperationType.CREATE_GROUP)
                && directory.getAllowedOperations().contains(OperationType.DELETE_GROUP)
                && directory.getAllowedOperations().contains(OperationType.DELETE_USER)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER_ATTRIBUTE);
    }

    private boolean isActive(Directory directory) {
        return directory != null && directory.isActive();
    }

    @Override
    public boolean exists(final long directoryId) {
        return crowdDirectoryService.findDirectoryById(directoryId) != null;
    }

    @Override
    public void setPosition(final long directoryId, final int position) {
        // The return value exists only because execute needs a result; it is discarded.
        transactionTemplate.execute(() -> {
            crowdDirectoryService.setDirectoryPosition(directoryId, position);
            return 0;
        });
    }

    @Override
    public int getPosition(final long directoryId) {
        // The position is the index in findAllDirectories order, counting from 0. A result of -1
        // means the id is not present.
        return transactionTemplate.execute(() -> {
            final List<Directory> directories = crowdDirectoryService.findAllDirectories();
            for (int i = 0; i < directories.size(); i++) {
                if (directories.get(i).getId() == directoryId) {
                    return i;
                }
            }
            return -1;
        });
    }

    @Override
    public long getLowestDirectoryId() {
        return transactionTemplate.execute(() -> {
            // -1 marks that nothing has been seen yet. The first directory's id is taken as is,
            // and later ids replace it only when smaller. E.g. ids 3, 1, 5 give 1, and no
            // directories give -1.
            long directoryId = -1;
            for (final Directory directory : crowdDirectoryService.findAllDirectories()) {
                if (directoryId != -1) {
                    if (directory.getId() < directoryId) {
                        directoryId = directory.getId();
                    }
                } else {
                    directoryId = directory.getId();
                }
            }
            return directoryId;
        });
    }

    /**
     * Support-information view of all directories with their raw attributes, minus the four listed
     * keys.
     */
    public List<AtlasUserDirectory> getDirectoriesForSupportInformation() {
        final List<AtlasUserDirectory> directories = transactionTemplate.execute(()
                -> crowdDirectoryService.findAllDirectories().stream()
                .map(this::allAttributesButSanitizedFrom)
                .collect(Collectors.toList()));
        return directories;
    }
}

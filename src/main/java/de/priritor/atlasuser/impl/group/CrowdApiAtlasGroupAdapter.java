/*
 * Carries out group reads, writes and membership changes through Crowd's DirectoryManager. Most
 * methods turn Crowd's checked exceptions into an AtlasGroupResult with an error type instead of
 * throwing. search and getDirectMemberships are the exceptions and throw. Create and update write
 * attributes through updateCrowdAttributes and then re-read the group, so the result shows what
 * the directory actually stored. Membership calls run in a fixed order: resolve the user through
 * the injected AtlasUserAdapter, confirm the group exists, change the membership, then reload the
 * group through read. buildAtlasGroup is the one place where a Crowd GroupWithAttributes becomes
 * an AtlasGroup.
 */
package de.priritor.atlasuser.impl.group;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.commons.util.CollectionUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a plugin service under the AtlasGroupAdapter
 * interface, so callers obtain it by that interface.
 */
@Component
@ExportAsService(AtlasGroupAdapter.class)
public class CrowdApiAtlasGroupAdapter implements AtlasGroupAdapter
{
    private static final Logger logger = LoggerFactory.getLogger( CrowdApiAtlasGroupAdapter.class );
    /**
     * Keys that updateCrowdAttributes never writes as ordinary Crowd attributes. The group name is
     * passed to Crowd as the group's own name when the group is created.
     */
    public static final List<String> SPECIAL_ATTRIBUTES = Collections.singletonList("ATTR_GROUPNAME");

    /**
     * Used to turn a user reference into a username and to run the member search in
     * getDirectMemberships.
     */
    @Inject
    private AtlasUserAdapter atlasUserAdapter;
    @Inject
    private DirectoryManager directoryManager;

    /**
     * A missing group yields NOT_FOUND with no exception info. A missing directory or a failed
     * operation yields OPERATION_FAILED with the exception attached. None of these exceptions
     * reach the caller.
     */
    @Override
    @Nonnull
    public AtlasGroupResult read( @Nonnull final AtlasGroupReference reference )
    {
        final AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder( reference );
        try
        {
            final GroupWithAttributes group = directoryManager.findGroupWithAttributesByName( reference.getDirectoryId(), reference.getGroupName() );
            resultBuilder.resultingGroup( buildAtlasGroup( group ) );
        }
        catch( final GroupNotFoundException e )
        {
            resultBuilder.errorType( AtlasGroupResult.ErrorType.NOT_FOUND );
        }
        catch( final DirectoryNotFoundException | OperationFailedException e )
        {
            resultBuilder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) );
        }

        return resultBuilder.build();
    }

    @Nonnull
    @Override
    public AtlasGroupResult create( @Nonnull final AtlasGroup atlasGroup )
    {
        // The builder is reassigned below because updateCrowdAttributes returns the builder it was
        // given.
        AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder( atlasGroup.getReference() ).inputGroup( atlasGroup );

        // Only a successful read that found a group counts as a duplicate. A failed read, such as
        // an unknown directory, falls through to addGroup, and addGroup reports its own error.
        final AtlasGroupResult readResult = read( atlasGroup.getReference() );
        if( readResult.isSuccess() && readResult.getResultingGroup().isPresent() )
        {
            return resultBuilder.errorType( AtlasGroupResult.ErrorType.NOT_UNIQUE ).errorString( atlasGroup.getReference() + " already exists" ).build();
        }

        try
        {
            // The template carries only the name and directory id. Attributes are written in a
            // separate step after the group exists.
            GroupTemplate groupTemplate = new GroupTemplate( atlasGroup.getGroupName(), atlasGroup.getReference().getDirectoryId() );
            final Group createdGroup = directoryManager.addGroup( atlasGroup.getReference().getDirectoryId(), groupTemplate );

            // addGroup returns a plain Group. updateCrowdAttributes needs a GroupWithAttributes to
            // diff the caller's attributes against what Crowd holds, so the new group is fetched
            // again.
            GroupWithAttributes groupWithAttributes = directoryManager
                .findGroupWithAttributesByName( createdGroup.getDirectoryId(), createdGroup.getName() );
            // If writing attributes fails, the builder already carries OPERATION_FAILED. The group
            // still exists, though, and the reload and the ADDED operation below still run.
            resultBuilder = updateCrowdAttributes( groupWithAttributes, atlasGroup, resultBuilder );

            // A second reload after the writes, so the resulting group reflects the stored
            // attribute values.
            groupWithAttributes = directoryManager.findGroupWithAttributesByName( createdGroup.getDirectoryId(), createdGroup.getName() );
            resultBuilder.resultingGroup( buildAtlasGroup( groupWithAttributes ) );

            // Set after updateCrowdAttributes, replacing the UPDATED it records whenever it writes
            // anything.
            resultBuilder.operation( AtlasGroupResult.Operation.ADDED );
        }
        catch( InvalidGroupException | DirectoryPermissionException | DirectoryNotFoundException | OperationFailedException | GroupNotFoundException e )
        {
            resultBuilder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) );
        }

        return resultBuilder.build();
    }

    /**
     * Looks the group up twice. The first lookup only separates NOT_FOUND, which carries a
     * message, from directory failures. The second takes the before-state. If the group disappears
     * between the two lookups, the result is OPERATION_FAILED rather than NOT_FOUND.
     */
    @Nonnull
    @Override
    public AtlasGroupResult update( @Nonnull final AtlasGroup atlasGroup )
    {
        AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder( atlasGroup.getReference() ).inputGroup( atlasGroup );

        try
        {
            findGroup( atlasGroup.getReference() );
        }
        catch( DirectoryNotFoundException | OperationFailedException e )
        {
            return resultBuilder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) ).build();
        }
        catch( GroupNotFoundException e )
        {
            return resultBuilder.errorType( AtlasGroupResult.ErrorType.NOT_FOUND ).errorString( atlasGroup.getReference() + " does not exist" ).build();
        }

        try
        {
            final GroupWithAttributes initialGroup = findGroup( atlasGroup.getReference() );
            // Records the group as it was before any attribute change, for comparison with the
            // resulting group.
            resultBuilder.initialGroup( buildAtlasGroup( initialGroup ) );

            resultBuilder = updateCrowdAttributes( initialGroup, atlasGroup, resultBuilder );

            final GroupWithAttributes reloadedGroup = findGroup( atlasGroup.getReference() );
            resultBuilder.resultingGroup( buildAtlasGroup( reloadedGroup ) );

            // Set unconditionally, so the result is UPDATED even when the diff found nothing to
            // write.
            resultBuilder.operation( AtlasGroupResult.Operation.UPDATED );
        }
        catch( DirectoryNotFoundException | OperationFailedException | GroupNotFoundException e )
        {
            resultBuilder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) );
        }

        return resultBuilder.build();
    }

    /**
     * The same lookup as read, but it lets the Crowd exceptions propagate. Callers use it as an
     * existence check and branch on the exception type.
     */
    @Nonnull
    private GroupWithAttributes findGroup( final AtlasGroupReference groupReference )
        throws DirectoryNotFoundException, OperationFailedException, GroupNotFoundException
    {
        return directoryManager.findGroupWithAttributesByName( groupReference.getDirectoryId(), groupReference.getGroupName() );
    }


    @Nonnull
    @Override
    public AtlasGroupResult delete( @Nonnull final AtlasGroupReference reference )
    {
        // The existence check comes first so that a missing group is reported as NOT_FOUND, with a
        // message, before removal is attempted.
        AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder( reference );

        try
        {
            findGroup( reference );
        }
        catch( DirectoryNotFoundException | OperationFailedException e )
        {
            return resultBuilder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) ).build();
        }
        catch( GroupNotFoundException e )
        {
            return resultBuilder.errorType( AtlasGroupResult.ErrorType.NOT_FOUND ).errorString( reference + " does not exist" ).build();
        }

        try
        {
            directoryManager.removeGroup( reference.getDirectoryId(), reference.getGroupName() );
            resultBuilder.operation( AtlasGroupResult.Operation.DELETED );

        }
        catch( GroupNotFoundException | DirectoryNotFoundException | DirectoryPermissionException | OperationFailedException | ReadOnlyGroupException e )
        {
            // Only the exception info is recorded here. No error type is set, and the operation
            // stays unset.
            resultBuilder.exceptionInfo( ExceptionInfo.from( e ) );
        }

        return resultBuilder.build();
    }

    /**
     * As crowd has no object for group attributes independent of the {@link GroupWithAttributes}, we need to build the
     * resulting atlasGroup from that.
     */
    @Nonnull private AtlasGroup buildAtlasGroup( @Nonnull final GroupWithAttributes group )
    {
        // The reference is built from the name and directory id that Crowd returns, not from the
        // caller's reference.
        AtlasGroupBuilder builder = AtlasGroup.builder().findBy( AtlasGroupReference.create( group.getName(), group.getDirectoryId() ) );
        builder.groupName( group.getName() );

        // Keys whose value set is null or empty are skipped, so an attribute never appears in the
        // result without values.
        for( String key : group.getKeys() )
        {
            final Set<String> values = group.getValues( key );
            if( values != null && !values.isEmpty() )
                builder.with( key, values );
        }

        return builder.build();
    }

    /**
     * Adds, removes (when value is empty) or updates the attributes for the given group with the values from the
     * given atlasgroup. Adds the operation to the result.
     */
    @Nonnull
    private AtlasGroupResultBuilder updateCrowdAttributes( @Nonnull final GroupWithAttributes group, @Nonnull final AtlasGroup atlasGroup, @Nonnull final AtlasGroupResultBuilder resultBuilder )
    {
        try
        {
            // Only keys the caller supplied are considered, minus SPECIAL_ATTRIBUTES and any key
            // starting with one of the application prefixes. Crowd attributes the caller does not
            // name are left untouched. For example, with Crowd {a:[1], b:[2], c:[3]} and caller
            // {a:[], b:[2,5], d:[4]}, a is removed, d is added, b is updated and c is kept.
            Set<String> attributeNames = atlasGroup.getAttributeKeys().stream()
                .filter( attributeKey -> !SPECIAL_ATTRIBUTES.contains( attributeKey ) )
                .filter( attributeKey -> AtlasUserKeys.APPLICATION_PREFIXES.stream().noneMatch( attributeKey::startsWith ) )
                .collect( Collectors.toSet() );
            // A key the caller gives with an empty value set means delete. A key the caller omits
            // means keep.
            Set<String> crowdGroupKeys = group.getKeys();

            // remove attributes that there will be no further values for
            Set<String> keysToRemove = crowdGroupKeys.stream()
                .filter( attributeKey -> attributeNames.contains( attributeKey ) && atlasGroup.getAttributeValues( attributeKey ).isEmpty() )
                .collect( Collectors.toSet() );

            // add attributes that are not there yet
            Set<String> keysToAdd =
                attributeNames.stream().filter( attributeKey -> !atlasGroup.getAttributeValues( attributeKey ).isEmpty() && !crowdGroupKeys.contains( attributeKey ) )
                    .collect( Collectors.toSet() );
            // All new keys are collected into one map so they are stored with a single
            // storeGroupAttributes call.
            Map<String, Set<String>> attributesToAdd = new HashMap<>();
            for( String key : keysToAdd )
            {
                attributesToAdd.put( key, atlasGroup.getAttributeValues( key ) );
            }

            // update changed attributes
            Set<String> keysToUpdate = attributeNames.stream()
                .filter( attributeKey -> !atlasGroup.getAttributeValues( attributeKey ).isEmpty() && crowdGroupKeys.contains( attributeKey ) && !CollectionUtil
                    .containsSame( atlasGroup.getAttributeValues( attributeKey ), group.getValues( attributeKey ) ) ).collect( Collectors.toSet() );

            // Becomes true after any successful write. It decides whether the operation is marked
            // at the end.
            boolean updated = false;


            // remove the ones to be removed
            for( String key : keysToRemove )
            {
                // Each key is removed with its own call. The remove, add and update sets cannot
                // overlap, because removal needs an empty value set and the other two need a
                // non-empty one.
                directoryManager.removeGroupAttributes( group.getDirectoryId(), group.getName(), key );
                updated = true;
            }

            // add the ones to be added
            if( !attributesToAdd.isEmpty() )
            {
                directoryManager.storeGroupAttributes( group.getDirectoryId(), group.getName(), attributesToAdd );
                updated = true;
            }

            // update the ones to be updated
            Map<String, Set<String>> attributesToUpdate = new HashMap<>();
            // Holds only keys already in Crowd whose values differ from the caller's according to
            // CollectionUtil.containsSame.
            for( String key : keysToUpdate )
            {
                attributesToUpdate.put( key, atlasGroup.getAttributeValues( key ) );
            }
            if( !attributesToUpdate.isEmpty() )
            {
                directoryManager.storeGroupAttributes( group.getDirectoryId(), group.getName(), attributesToUpdate );
                updated = true;
            }

            if( updated )
            {
                // Keeps ADDED if a caller already set it, and otherwise marks UPDATED. If nothing
                // was written, the operation is left as it was.
                resultBuilder.operation(
                    resultBuilder.getOperation() == AtlasGroupResult.Operation.ADDED ? AtlasGroupResult.Operation.ADDED : AtlasGroupResult.Operation.UPDATED );
            }

            return resultBuilder;
        }
        catch( DirectoryPermissionException | OperationFailedException | DirectoryNotFoundException | GroupNotFoundException e )
        {
            // Writes made earlier in this call before the failing one are not undone here. The
            // message names the group and its directory id.
            return resultBuilder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) ).errorString(
                "Updating attributes for group " + group.getName() + " in directory " + group.getDirectoryId() + " failed" );
        }
    }

    /**
     * Returns names only. Each AtlasGroup carries a reference and a group name but no attributes.
     * Directory failures are thrown as AtlasUserOperationFailedException rather than put into a
     * result.
     */
    @Nonnull
    @Override
    public GroupSearchResult search( final int startIndex, final int count, final long directoryId )
        throws AtlasUserOperationFailedException
    {
        try
        {
            int correctCount = count;
            // A count of zero or less becomes 1000. For example, search(0, 0, 5) queries at most
            // 1000 group names from directory 5 and reports 1000 as the count. startIndex is
            // passed through unchanged.
            if( correctCount <= 0 )
                correctCount = 1000;
            EntityQuery<String> groupQuery = QueryBuilder.queryFor( String.class, EntityDescriptor.group() ).startingAt( startIndex ).returningAtMost( correctCount );
            List<String> groupNames = directoryManager.searchGroups( directoryId, groupQuery );
            List<AtlasGroup> atlasGroups = groupNames.stream()
                .map( groupname -> AtlasGroup.builder()
                    .findBy( AtlasGroupReference.create( groupname, directoryId ) )
                    .groupName(groupname)
                    .build()
                )
                .collect( Collectors.toList() );
            return new GroupSearchResult( startIndex, correctCount, atlasGroups );
        }
        catch( DirectoryNotFoundException | OperationFailedException e )
        {
            throw new AtlasUserOperationFailedException( e );
        }
    }

    @Nonnull
    @Override
    public UserSearchResult getDirectMemberships( @Nonnull final AtlasGroupReference groupReference )
        throws AtlasUserOperationFailedException, de.priritor.atlasuser.api.exception.DirectoryNotFoundException, InvalidSearchFilterException
    {
        // Members are found by a user search filtered on the group name and directory id, sorted
        // by name. It uses a new cancel handle that no caller keeps.
        final SearchFilter searchFilter = SearchFilter.builder().inGroups( groupReference.getGroupName() ).directoryId( groupReference.getDirectoryId() ).build();
        return atlasUserAdapter.search( searchFilter, SortBy.name(), new SimpleCancelHandle() );
    }

    /**
     * Returns false both when the user is not a direct member and when the check cannot be made.
     * Failures are only logged at debug level.
     */
    @Override
    public boolean isUserInGroup( @Nonnull final AtlasGroupReference groupReference, @Nonnull final AtlasUserReference userReference )
    {
        String username;
        // A reference that finds users by ATTR_NAME already holds the username, so the user lookup
        // is skipped and the value is passed to Crowd as it stands.
        if( "ATTR_NAME".equals( userReference.getFindByAttributeName() ) )
        {
            username = userReference.getFindByAttributeValue();
        }
        else
        {
            final AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser( userReference );
            final Optional<AtlasUser> optionalResultingUser = atlasUserResult.getResultingUser();
            if( !atlasUserResult.isSuccess() || !optionalResultingUser.isPresent() )
            {
                logger.debug( "Checking group relation failed, user {} not found", userReference );
                return false;
            }
            username = optionalResultingUser.get().getName();
        }

        try
        {
            // Only direct membership is checked, through isUserDirectGroupMember.
            return directoryManager.isUserDirectGroupMember( groupReference.getDirectoryId(), username, groupReference.getGroupName() );
        }
        catch( DirectoryNotFoundException | OperationFailedException e )
        {
            logger.debug( "Checking group relation failed", e );
            return false;
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult addUserToGroup( @Nonnull final AtlasGroupReference groupReference, @Nonnull final AtlasUserReference userReference )
    {
        // Built directly from the group reference, so this result has no input group.
        final AtlasGroupResultBuilder builder = new AtlasGroupResultBuilder( groupReference );

        // The user is resolved first. The username Crowd needs comes from the resolved user,
        // whatever attribute the reference searches by.
        final AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser( userReference );
        final Optional<AtlasUser> optionalResultingUser = atlasUserResult.getResultingUser();
        if( !atlasUserResult.isSuccess() || !optionalResultingUser.isPresent() )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.NOT_FOUND )
                .addMessage( "User <" + userReference.getFindByAttributeName() + ":" + userReference.getFindByAttributeValue() + "> does not exist" )
                .build();
        }
        final String username = optionalResultingUser.get().getName();

        try
        {
            findGroup( groupReference );
        }
        catch( DirectoryNotFoundException | OperationFailedException e )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) ).build();
        }
        catch( GroupNotFoundException e )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.NOT_FOUND ).addMessage( "Group does not exist" ).build();
        }

        try
        {
            directoryManager.addUserToGroup( groupReference.getDirectoryId(), username, groupReference.getGroupName() );
        }
        catch( MembershipAlreadyExistsException e )
        {
            // An existing membership is not an error. The result is NOT_MODIFIED with Crowd's
            // message and carries no resulting group.
            return builder.operation( AtlasGroupResult.Operation.NOT_MODIFIED ).addMessage( e.getMessage() ).build();
        }
        catch( DirectoryPermissionException | DirectoryNotFoundException | UserNotFoundException | GroupNotFoundException | OperationFailedException | ReadOnlyGroupException e )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) ).build();
        }


        // The membership is already stored at this point. A failed reload still reports
        // OPERATION_FAILED even though the user was added.
        final AtlasGroupResult reloadResult = read( groupReference );
        Optional<AtlasGroup> reloadedOptionalResultingGroup = reloadResult.getResultingGroup();
        if( reloadResult.isSuccess() && reloadedOptionalResultingGroup.isPresent() )
        {
            builder.operation( AtlasGroupResult.Operation.MEMBER_ADDED );
            builder.resultingGroup( reloadedOptionalResultingGroup.get() );
            return builder.build();
        }
        else
            return builder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).addMessage( "Could not reload group after assigning user" ).build();
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeUserFromGroup( @Nonnull final AtlasGroupReference groupReference, @Nonnull final AtlasUserReference userReference )
    {
        // Same sequence as addUserToGroup: resolve the user, check the group, change the
        // membership, reload.
        final AtlasGroupResultBuilder builder = new AtlasGroupResultBuilder( groupReference );

        final AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser( userReference );
        final Optional<AtlasUser> optionalResultingUser = atlasUserResult.getResultingUser();
        if( !atlasUserResult.isSuccess() || !optionalResultingUser.isPresent() )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.NOT_FOUND ).addMessage( "User does not exist" ).build();
        }
        final String username = optionalResultingUser.get().getName();

        try
        {
            findGroup( groupReference );
        }
        catch( DirectoryNotFoundException | OperationFailedException e )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) ).build();
        }
        catch( GroupNotFoundException e )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.NOT_FOUND ).addMessage( "Group does not exist" ).build();
        }

        try
        {
            // Unlike adding, a missing membership (MembershipNotFoundException) is reported as
            // OPERATION_FAILED rather than as an unmodified result.
            directoryManager.removeUserFromGroup( groupReference.getDirectoryId(), username, groupReference.getGroupName() );
        }
        catch( DirectoryPermissionException | DirectoryNotFoundException | UserNotFoundException | GroupNotFoundException | OperationFailedException | ReadOnlyGroupException | MembershipNotFoundException e )
        {
            return builder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).exceptionInfo( ExceptionInfo.from( e ) ).build();
        }

        // The user has already been removed. A failed reload turns the result into
        // OPERATION_FAILED without undoing the removal.
        final AtlasGroupResult reloadResult = read( groupReference );
        Optional<AtlasGroup> reloadedOptionalResultingGroup = reloadResult.getResultingGroup();
        if( reloadResult.isSuccess() && reloadedOptionalResultingGroup.isPresent() )
        {
            builder.operation( AtlasGroupResult.Operation.MEMBER_REMOVED );
            builder.resultingGroup( reloadedOptionalResultingGroup.get() );
            return builder.build();
        }
        else
            return builder.errorType( AtlasGroupResult.ErrorType.OPERATION_FAILED ).addMessage( "Could not reload group after assigning user" ).build();
    }

}

package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Enables and speeds up reading all fields of the core-attributes (Key-Value-Pairs with attributes, not storedattributes)
 * for the result set. Only CREDENTIAL, EMAIL and FULLNAME are read from core-fields.
 * <br/>Throws runtime exceptions when methods are used after #close() calls
 */
public interface UserSearchResult extends Iterable<Optional<AtlasUser>>
{
    /**
     * @return the number of search results available
     */
    int size();

    /**
     * @return true, if the stream was cancelled due to cancel() or close()
     */
    boolean isCancelled();

    /**
     * Retrieve an arbitrary page from the result directly (not using the limited prefetch cache).
     * This call is blocking until the page is retrieved. No other thread will be able to retrieve an arbitrary page
     * while this call is blocked. The iterator has an independent prefetch for the streaming.
     * @param startIndex the first element included in the page
     * @param numberOfUsers the number elements in the page
     * @return the users of the requested page
     * @throws AtlasUserOperationFailedException if the retrieval of the page failed because of an exception
     * @throws AtlasUserOperationInterruptedException if the retrieval was cancelled, e.g. due to close()
     */
    @Nonnull
    List<Optional<AtlasUser>> retrievePage(int startIndex, int numberOfUsers) throws AtlasUserOperationFailedException;

    /**
     * Separate from iterator(), which yields Optional users. This one yields plain string maps of
     * core attributes, where only CREDENTIAL, EMAIL and FULLNAME come from core fields. It throws
     * once close() has been called.
     */
    @Nonnull
    Iterator<Map<String,String>> coreAttributesIterator();
}

package de.priritor.atlasuser.api.group;

import java.util.Collection;
import java.util.Collections;

/**
 * POJO for obtaining the results of a Group search.
 */
public class GroupSearchResult {

	/**
	 * startIndex and maxResults are stored exactly as passed in. getCount reports how many groups
	 * are actually held, which can be fewer than maxResults.
	 */
	private final int startIndex;
	private final int maxResults;
	private final Collection<AtlasGroup> groups;

	/**
	 * Constructor
	 * 
	 * @param startIndex
	 *            Start of the result list.
	 * @param maxResults
	 *            Maximum number of groups returned.
	 * @param groups
	 *            Collection of {@link AtlasGroup}s.
	 */
	public GroupSearchResult(final int startIndex, final int maxResults, final Collection<AtlasGroup> groups) {
		this.startIndex = startIndex;
		this.maxResults = maxResults;
		// A null collection is replaced by an empty list, so getGroups and getCount never see
		// null. A non-null collection is stored as given, without copying.
		if (groups == null) {
			this.groups = Collections.emptyList();
		} else {
			this.groups = groups;
		}
	}

	public int getStartIndex() {
		return startIndex;
	}
	
	public int getMaxResults() {
		return maxResults;
	}

	public Collection<AtlasGroup> getGroups() {
		return groups;
	}

	public int getCount() {
		return groups.size();
	}
}

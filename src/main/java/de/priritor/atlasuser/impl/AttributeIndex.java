/*
 * Holds an index built for one attribute: a map from strings to single strings and a second map
 * from strings to sets of strings.
 */
package de.priritor.atlasuser.impl;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class AttributeIndex
{
	private final String attributeName;
	private final Map<String, String> indexMap;
	private final Map<String, Set<String>> duplicateMap;

	/**
	 * Keeps the given maps as they are, without copying, so the getters hand out these same
	 * instances.
	 */
	public AttributeIndex(@Nonnull String attributeName, @Nonnull Map<String, String> indexMap, @Nonnull Map<String, Set<String>> duplicateMap) {
		this.attributeName = attributeName;
		this.indexMap = indexMap;
		this.duplicateMap = duplicateMap;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Map<String, String> getIndexMap() {
		return indexMap;
	}

	public Map<String, Set<String>> getDuplicateMap() {
		return duplicateMap;
	}
}

/*
 * Stand-in for the host's API: one page of a result.
 */
package com.atlassian.bitbucket.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class Page<T> {
    private final List<T> values;

    /**
     * The part of all values that the request asks for.
     */
    public Page(List<T> allValues, PageRequest request) {
        final int from = Math.min(request.getStart(), allValues.size());
        final int to = Math.min(allValues.size(), from + request.getLimit());
        this.values = new ArrayList<>(allValues.subList(from, to));
    }

    public Stream<T> stream() {
        return values.stream();
    }
}

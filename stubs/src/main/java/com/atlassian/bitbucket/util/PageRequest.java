/*
 * Stand-in for the host's API: which page of a result to fetch.
 */
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int getStart();

    int getLimit();
}

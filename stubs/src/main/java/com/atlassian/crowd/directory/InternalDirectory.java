/*
 * Stand-in for the host's API: the implementation class that Crowd's internal directories name.
 */
package com.atlassian.crowd.directory;

public class InternalDirectory {
}

/*
 * Stand-in for the host's API: a Bitbucket user, with Bitbucket's numeric id.
 */
package com.atlassian.bitbucket.user;

public class ApplicationUser implements Person {
    private final int id;
    private final String name;

    public ApplicationUser(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}

/*
 * Stand-in for the host's API: the entry point of the compatibility layer over the optional Jira
 * Service Desk. The host installs or removes Service Desk with setJiraServiceDeskApi.
 */
package de.priritor.atlascompat.api;

import java.util.Optional;

public class AtlasCompatApiFactory {
    private JiraServiceDeskApi jiraServiceDeskApi;

    /** Empty when Jira Service Desk is not installed. */
    public synchronized Optional<JiraServiceDeskApi> getJiraServiceDeskApi() {
        return Optional.ofNullable(jiraServiceDeskApi);
    }

    /** The host's set-up: installs Service Desk with that API, or removes it with null. */
    public synchronized void setJiraServiceDeskApi(JiraServiceDeskApi jiraServiceDeskApi) {
        this.jiraServiceDeskApi = jiraServiceDeskApi;
    }
}

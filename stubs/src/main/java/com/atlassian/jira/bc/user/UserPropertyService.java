/*
 * Stand-in for the host's API: Jira's service for the entity properties of users, JSON values
 * under a property key, read and written as the given executing user.
 */
package com.atlassian.jira.bc.user;

import com.atlassian.jira.entity.property.EntityPropertyService.DeletePropertyValidationResult;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyInput;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyKeys;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.entity.property.EntityPropertyService.SetPropertyValidationResult;
import com.atlassian.jira.user.ApplicationUser;

public interface UserPropertyService {
    PropertyKeys<ApplicationUser> getPropertiesKeys(ApplicationUser executingUser, String userKey);

    PropertyResult getProperty(ApplicationUser executingUser, String userKey, String propertyKey);

    /** Valid when there is an executing user, the user key is known and the value is JSON. */
    SetPropertyValidationResult validateSetProperty(ApplicationUser executingUser, String userKey, PropertyInput input);

    void setProperty(ApplicationUser executingUser, SetPropertyValidationResult validationResult);

    /** Valid when there is an executing user and the property exists. */
    DeletePropertyValidationResult validateDeleteProperty(ApplicationUser executingUser, String userKey, String propertyKey);

    void deleteProperty(ApplicationUser executingUser, DeletePropertyValidationResult validationResult);
}

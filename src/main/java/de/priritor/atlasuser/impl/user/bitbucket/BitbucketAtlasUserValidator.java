package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;

/**
 * Validates username change and cancels operation if it will break atlasuser mapping
 */
@BitbucketComponent
public class BitbucketAtlasUserValidator extends UserRenamingBreaksMappingValidator {

}

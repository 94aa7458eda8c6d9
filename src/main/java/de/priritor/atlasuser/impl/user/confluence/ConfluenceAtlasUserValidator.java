/*
 * Adds a username character check to the inherited create and rename validation. Both entry points
 * run the parent check first. The check then takes ATTR_NEW_NAME, falling back to ATTR_NAME, and
 * rejects a name containing any of + , \ < > ' or ".
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;

import java.util.regex.Pattern;

@ConfluenceComponent
public class ConfluenceAtlasUserValidator extends UserRenamingBreaksMappingValidator {
    /**
     * A single listed character anywhere is enough because find() is used, so "a,b" fails while
     * "a.b" passes.
     */
    private static final Pattern illegalCharactersPattern = Pattern.compile("[\\+,\\\\<>'\"]+");

    @Override
    public void validateForCreate(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        super.validateForCreate(atlasUser);
        validateUsername(atlasUser);
    }

    @Override
    public void validateForRenaming(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        super.validateForRenaming(atlasUser);
        validateUsername(atlasUser);
    }

    private void validateUsername(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        final String username = atlasUser.get("ATTR_NEW_NAME")
                .orElse(atlasUser.get("ATTR_NAME").orElse(null));

        // With neither attribute present there is nothing to check, so validation passes.
        if (username == null) {
            return;
        }

        if (illegalCharactersPattern.matcher(username).find()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", username,
                    " contains illegal characters. The following characters are invalid in usernames: '+', ',', '\\', '<', '>', ', or \".");
        }
    }
}

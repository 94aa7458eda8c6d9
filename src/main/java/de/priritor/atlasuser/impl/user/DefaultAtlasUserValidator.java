/*
 * Checks a user's attributes before a create or an update, and reports the first broken rule by
 * throwing AtlasUserValidationFailedException with the reference, the attribute name, the
 * offending value and a reason. Creation needs a non-blank name, a well-formed email and at least
 * one name field. An update checks only the attributes the user carries and may not change the
 * attribute the reference finds the user by. The protected helpers are the building blocks that
 * subclasses of this abstract class can reuse.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserValidator;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Does basic validation for an input user to create or update.
 */
public abstract class DefaultAtlasUserValidator implements AtlasUserValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^.+@.+\\..+$");

    @Override
    public void validateForCreate(AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // Checks run in this order and stop at the first failure, so a missing name hides an
        // invalid email.
        requireNotEmpty(atlasUser, "ATTR_NAME");
        requireValidEmail(atlasUser, "ATTR_EMAIL");
        requireAnyNotEmpty(atlasUser, "ATTR_FULLNAME", "ATTR_FIRSTNAME", "ATTR_LASTNAME");
    }

    @Override
    public void validateForUpdate(AtlasUser atlasUser) throws AtlasUserValidationFailedException {

        // the findBy attribute value must not change if present
        String findByAttributeName = atlasUser.getReference().getFindByAttributeName();
        String findByAttributeValue = atlasUser.getReference().getFindByAttributeValue();
        // Looks up the same attribute on the incoming user, and the check is skipped if the user
        // lacks it. Example: for a reference found by ATTR_NAME with value alice, an update
        // carrying ATTR_NAME bob is rejected, while one carrying alice passes.
        Optional<String> optionalAttributeValue = atlasUser.get(findByAttributeName);

        if (optionalAttributeValue.isPresent() && !optionalAttributeValue.get().equals(findByAttributeValue)) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(),
                    findByAttributeName, findByAttributeValue, "findByAttribute must not be updated");
        }

        // Attributes missing from the update are not checked, so a partial update passes; only
        // values that are supplied must be valid.
        requireValidEmailIfPresent(atlasUser, "ATTR_EMAIL");
        requireNotEmptyIfPresent(atlasUser, "ATTR_NAME");
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helper methods
    //------------------------------------------------------------------------------------------------------------------

    protected void requireNotEmptyIfPresent(AtlasUser atlasUser, String attributeName) throws AtlasUserValidationFailedException {
        Optional<String> opt = atlasUser.get(attributeName);
        // Because of the trim, a value of only whitespace counts as empty.
        if (opt.isPresent() && opt.get().trim().isEmpty()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(),
                    attributeName, opt.get(), "Must not be empty if present");
        }
    }

    protected void requireNotEmpty(AtlasUser atlasUser, String attributeName) throws AtlasUserValidationFailedException {

        // A missing attribute becomes null so the two cases get different reasons: a missing value
        // reports must not be null, and a blank one such as three spaces reports must not be
        // empty.
        String value = atlasUser.get(attributeName).orElse(null);

        if (value == null) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(),
                    attributeName, null, "must not be null");
        }

        if (value.trim().isEmpty()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(),
                    attributeName, value, "must not be empty");
        }
    }

    protected void requireValidEmailIfPresent(AtlasUser atlasUser, String attributeName) throws AtlasUserValidationFailedException {

        Optional<String> opt = atlasUser.get(attributeName);

        if (opt.isPresent()) {
            requireValidEmail(atlasUser, attributeName);
        }
    }

    protected void requireValidEmail(AtlasUser atlasUser, String attributeName) throws AtlasUserValidationFailedException {

        // Runs first, so a missing or blank value fails with the emptiness reason before any
        // pattern matching.
        requireNotEmpty(atlasUser, attributeName);

        String value = atlasUser.get(attributeName).orElse("");

        try {
            // The match runs under a limit of 500 handed to BoundedRegex; going over it raises
            // TimeoutExceededException, which becomes a validation failure just as a value that
            // does not match does.
            if (!BoundedRegex.matches(EMAIL_PATTERN, value, 500L)) {
                throw new AtlasUserValidationFailedException(atlasUser.getReference(),
                        attributeName, value, "must be a valid email address");
            }
        } catch (TimeoutExceededException e) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(),
                    attributeName, value, "Matching ");
        }
    }

    protected void requireAnyNotEmpty(AtlasUser atlasUser, String... attributeNames) throws AtlasUserValidationFailedException {

        for (String attributeName : attributeNames) {
            String value = atlasUser.get(attributeName).orElse(null);

            // Unlike requireNotEmpty, this does not trim, so a single space counts as set; the
            // first non-empty attribute ends the check successfully.
            if (value != null && !value.isEmpty()) {
                return;
            }
        }

        // The reported attribute is the comma-joined list, for example
        // ATTR_FULLNAME,ATTR_FIRSTNAME,ATTR_LASTNAME, with a null value.
        throw new AtlasUserValidationFailedException(atlasUser.getReference(),
                String.join(",", attributeNames), null, "at least one attribute needs to be set");
    }
}

/*
 * Exercises the default user validator's create and update rules, plus the bounded regex helper
 * that stops runaway matches. A helper builds every test user with the same find-by reference and
 * adds only the non-null attributes, so an absent value is a missing key, not an empty one. The
 * create checks expect a specific failing key or message ending for each missing or malformed
 * attribute. The update checks show that absent attributes pass while present ones are still
 * checked, including against the find-by value.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DefaultAtlasUserValidatorTest {

    /**
     * The anonymous subclass gives validateForRenaming an empty body, so renaming checks do
     * nothing on this instance; the tests only call validateForCreate and validateForUpdate.
     */
    private final DefaultAtlasUserValidator validator = new DefaultAtlasUserValidator() {
        @Override
        public void validateForRenaming(AtlasUser user) {
        }
    };

    private static AtlasUser user(String name, String email, String fullName) {
        // Every user is looked up by ATTR_NAME "alice" in directory 1, whatever name it carries;
        // the update test depends on that fixed find-by value.
        final AtlasUserBuilder builder = AtlasUser.builder().findBy(AtlasUserReference.create("ATTR_NAME", "alice", 1));
        if (name != null) {
            builder.with("ATTR_NAME", name);
        }
        if (email != null) {
            builder.with("ATTR_EMAIL", email);
        }
        if (fullName != null) {
            builder.with("ATTR_FULLNAME", fullName);
        }
        return builder.build();
    }

    @Test
    void createNeedsNameValidEmailAndOneOfTheNames() throws AtlasUserValidationFailedException {
        validator.validateForCreate(user("alice", "alice@example.com", "Alice"));

        // A missing name fails with the single key ATTR_NAME, while a missing email is reported
        // through the message text instead.
        assertEquals("ATTR_NAME", assertThrows(AtlasUserValidationFailedException.class,
                () -> validator.validateForCreate(user(null, "alice@example.com", "Alice"))).getKey());
        assertTrue(assertThrows(AtlasUserValidationFailedException.class,
                () -> validator.validateForCreate(user("alice", null, "Alice"))).getMessage().endsWith("ATTR_EMAIL:NULL must not be null"));
        assertTrue(assertThrows(AtlasUserValidationFailedException.class,
                () -> validator.validateForCreate(user("alice", "alice(at)example.com", "Alice"))).getMessage().endsWith("must be a valid email address"));
        // When full, first and last name are all absent, the key lists all three, comma-joined in
        // that order.
        assertEquals("ATTR_FULLNAME,ATTR_FIRSTNAME,ATTR_LASTNAME", assertThrows(AtlasUserValidationFailedException.class,
                () -> validator.validateForCreate(user("alice", "alice@example.com", null))).getKey());
    }

    @Test
    void updateKeepsTheFindByValueAndChecksWhatIsPresent() {
        // A user holding only the find-by reference passes update, because nothing present means
        // nothing is checked.
        assertDoesNotThrow(() -> validator.validateForUpdate(user(null, null, null)));
        assertDoesNotThrow(() -> validator.validateForUpdate(user("alice", "alice@example.com", null)));
        // Name "bob" differs from the find-by value "alice", so update refuses it with key
        // ATTR_NAME; "alice" passes on the line above.
        assertEquals("ATTR_NAME", assertThrows(AtlasUserValidationFailedException.class,
                () -> validator.validateForUpdate(user("bob", null, null))).getKey());
        // A present but malformed email fails under ATTR_EMAIL even when no name is given.
        assertEquals("ATTR_EMAIL", assertThrows(AtlasUserValidationFailedException.class,
                () -> validator.validateForUpdate(user(null, "nomail", null))).getKey());
    }

    @Test
    void boundedRegexStopsABacktrackingMatch() {
        // The nested quantifier with a back-reference makes a failing input try exponentially many
        // splits of the run of a's.
        final Pattern backtracking = Pattern.compile("(a+)+\\1b");
        assertTrue(BoundedRegex.matches(backtracking, "aaab", 500));
        // Thirty a's followed by "!" can never match, so the search outruns the limit of 50 and
        // throws TimeoutExceededException rather than returning false.
        assertThrows(TimeoutExceededException.class, () -> BoundedRegex.matches(backtracking, "a".repeat(30) + "!", 50));
    }
}

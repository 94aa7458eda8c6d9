package de.priritor.commons.util.boundedregex;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Regular expression matching with a time limit, so a pattern that backtracks badly cannot hold a
 * thread for long.
 */
public final class BoundedRegex {

    private BoundedRegex() {
    }

    /**
     * Matches the whole input like {@link java.util.regex.Matcher#matches()}. The input is read
     * through a CharSequence that checks the deadline on every character the matcher reads.
     *
     * @throws TimeoutExceededException when the match runs longer than millis
     */
    public static boolean matches(@Nonnull Pattern pattern, @Nonnull CharSequence input, long millis) throws TimeoutExceededException {
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        return pattern.matcher(new DeadlineCharSequence(input, deadline, millis)).matches();
    }

    private static final class DeadlineCharSequence implements CharSequence {
        private final CharSequence input;
        private final long deadline;
        private final long millis;

        private DeadlineCharSequence(CharSequence input, long deadline, long millis) {
            this.input = input;
            this.deadline = deadline;
            this.millis = millis;
        }

        @Override
        public char charAt(int index) {
            if (System.nanoTime() > deadline) {
                throw new TimeoutExceededException("Matching took longer than " + millis + " ms");
            }
            return input.charAt(index);
        }

        @Override
        public int length() {
            return input.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new DeadlineCharSequence(input.subSequence(start, end), deadline, millis);
        }

        @Override
        public String toString() {
            return input.toString();
        }
    }
}

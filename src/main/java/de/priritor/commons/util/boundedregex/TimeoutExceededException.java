package de.priritor.commons.util.boundedregex;

/**
 * A bounded match ran past its time.
 */
public class TimeoutExceededException extends RuntimeException {

    public TimeoutExceededException(String message) {
        super(message);
    }
}

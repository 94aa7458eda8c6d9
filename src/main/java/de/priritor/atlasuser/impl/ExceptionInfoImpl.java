/*
 * Captures a throwable as a plain record of class name, message, creation time and logging flag,
 * with its cause chain held as nested records. The Throwable constructor walks that chain
 * recursively. The JsonCreator constructor rebuilds the same structure when fromJson parses what
 * asJson wrote, so the two form a round trip.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.priritor.atlasuser.api.ExceptionInfo;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class ExceptionInfoImpl implements ExceptionInfo {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionInfoImpl.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();

    private final ExceptionInfoImpl cause;
    private final String className;
    private final String message;
    private final long creationNanoTime;
    private final boolean logged;

    @JsonCreator
    public ExceptionInfoImpl(@JsonProperty("cause") ExceptionInfoImpl cause,
                             @JsonProperty("className") String className,
                             @JsonProperty("message") String message,
                             @JsonProperty("creationNanoTime") long creationNanoTime,
                             @JsonProperty("logged") boolean logged) {
        this.cause = cause;
        this.className = className;
        this.message = message;
        this.creationNanoTime = creationNanoTime;
        this.logged = logged;
    }

    /**
     * Only the outermost record can log, because causes are built with logException false. The
     * full stack trace is therefore logged once, tagged with the nano time that identifies this
     * record.
     */
    public ExceptionInfoImpl(Throwable ex, boolean logException) {

        // System.nanoTime readings are only comparable within one running JVM. Each nested cause
        // takes its own, later reading.
        this.creationNanoTime = System.nanoTime();
        if (logException) {
            logger.debug("Creating ExceptionInfo with creationNanoTime =={}== for:", creationNanoTime, ex);
        }
        this.logged = logException;
        Throwable causeEx = ex.getCause();
        if (causeEx != null) {
            this.cause = new ExceptionInfoImpl(causeEx, false);
        } else {
            this.cause = null;
        }
        // getCanonicalName is null for anonymous and local classes.
        this.className = ex.getClass().getCanonicalName();
        this.message = ex.getMessage();
    }

    @Override
    public ExceptionInfoImpl getCause() {
        return cause;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public long getCreationNanoTime() {
        return creationNanoTime;
    }

    @Override
    public boolean isLogged() {
        return logged;
    }

    @Override
    public String asJson() {
        try {
            return objectWriter.writeValueAsString(this);
        } catch (Exception e) {
            logger.error("Writing JSON failed", e);
            // Hand-built fallback JSON, so a failed serialisation still returns text naming the
            // failure.
            return "{\"error\" : \"" + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\"}";
        }
    }

    /**
     * Parses through the JsonCreator constructor and recreates causes recursively. Malformed input
     * surfaces as IOException.
     */
    public static ExceptionInfoImpl fromJson(@Nonnull final String jsonString) throws IOException {
        return objectMapper.readValue(jsonString, ExceptionInfoImpl.class);
    }

}

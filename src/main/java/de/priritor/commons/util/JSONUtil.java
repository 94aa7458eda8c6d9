package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nullable;

/**
 * JSON helpers over one shared Jackson mapper.
 */
public final class JSONUtil {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private JSONUtil() {
    }

    /**
     * Writes the object with Jackson; a failure is thrown as UncheckedIOException.
     */
    public static String asJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * True when the text is one complete JSON value; null and text with trailing content are not.
     */
    public static boolean isValidJson(@Nullable String json) {
        if (json == null) {
            return false;
        }
        try (var parser = objectMapper.createParser(json)) {
            return parser.readValueAsTree() != null && parser.nextToken() == null;
        } catch (IOException e) {
            return false;
        }
    }
}

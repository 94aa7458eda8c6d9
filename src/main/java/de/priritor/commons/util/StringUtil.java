package de.priritor.commons.util;

import javax.annotation.Nullable;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Only null and "" count; a blank string such as " " does not.
     */
    public static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }
}

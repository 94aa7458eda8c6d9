package de.priritor.commons.util;

import java.util.Collection;

import javax.annotation.Nullable;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * True when both collections hold the same elements, whatever their order. Two nulls count as
     * the same, a null and a collection do not.
     */
    public static <T> boolean containsSame(@Nullable Collection<T> first, @Nullable Collection<T> second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.size() == second.size() && first.containsAll(second) && second.containsAll(first);
    }
}

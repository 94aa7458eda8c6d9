package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A filter that holds when every named attribute passes the subclass's test.
 */
public abstract class AbstractAttributeFilter implements AttributeFilter {

    private final List<String> attributeNames;

    protected AbstractAttributeFilter(String... attributeNames) {
        this.attributeNames = Arrays.asList(attributeNames);
    }

    @Override
    public List<String> getAttributeNames() {
        return attributeNames;
    }

    @Override
    public boolean test(Map<String, Set<String>> attributes) {
        return attributeNames.stream().allMatch(name -> test(attributes.get(name)));
    }

    /**
     * Tests the values of one attribute; null when the attribute is missing.
     */
    protected abstract boolean test(@Nullable Set<String> values);

    /**
     * Holds when the attribute is there, even without values.
     */
    public static class PresentAttributeFilter extends AbstractAttributeFilter {
        public PresentAttributeFilter(String... attributeNames) {
            super(attributeNames);
        }

        @Override
        protected boolean test(@Nullable Set<String> values) {
            return values != null;
        }
    }

    /**
     * Holds when the attribute is missing or has no values.
     */
    public static class NotPresentAttributeFilter extends AbstractAttributeFilter {
        public NotPresentAttributeFilter(String... attributeNames) {
            super(attributeNames);
        }

        @Override
        protected boolean test(@Nullable Set<String> values) {
            return values == null || values.isEmpty();
        }
    }

    /**
     * Holds when the attribute has a value that is not blank.
     */
    public static class NotEmptyAttributeFilter extends AbstractAttributeFilter {
        public NotEmptyAttributeFilter(String... attributeNames) {
            super(attributeNames);
        }

        @Override
        protected boolean test(@Nullable Set<String> values) {
            return values != null && values.stream().anyMatch(value -> value != null && !value.trim().isEmpty());
        }
    }
}

package de.priritor.atlasuser.impl.user;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Compares an attribute's values with a text.
 */
public abstract class StringAttributeFilter extends AbstractAttributeFilter {

    protected final String compareTo;

    protected StringAttributeFilter(String compareTo, String... attributeNames) {
        super(attributeNames);
        this.compareTo = compareTo;
    }

    /**
     * Holds when one of the attribute's values equals the text exactly.
     */
    public static class EqualsStringAttributeFilter extends StringAttributeFilter {
        public EqualsStringAttributeFilter(String compareTo, String... attributeNames) {
            super(compareTo, attributeNames);
        }

        @Override
        protected boolean test(@Nullable Set<String> values) {
            return values != null && values.contains(compareTo);
        }
    }
}

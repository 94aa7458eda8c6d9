/*
 * The abstract base receives the attribute names, and test is the hook that gets those attributes'
 * values. test walks the values and hands each parsed number to compare. Each of the five nested
 * subclasses implements compare as one relational operator against the bound fixed at
 * construction.
 */
package de.priritor.atlasuser.impl.user;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Compares an attribute's values as numbers with a bound: the attribute passes when one of its
 * values parses as a long and compares as the subclass asks. Values that do not parse are skipped.
 */
public abstract class LongAttributeFilter extends AbstractAttributeFilter {

    protected final long compareTo;

    protected LongAttributeFilter(long compareTo, String... attributeNames) {
        super(attributeNames);
        this.compareTo = compareTo;
    }

    @Override
    protected boolean test(@Nullable Set<String> values) {
        // A null set fails rather than throwing, so a filter on an attribute with no set never
        // matches.
        if (values == null) {
            return false;
        }
        // Returns at the first value that passes. Set order is not fixed, but the result is an
        // any-match, so it does not depend on order.
        for (final String value : values) {
            try {
                // Values are trimmed, so " 42 " parses. Null elements are skipped. Parsing "1.5",
                // "abc" or a number beyond the long range throws and lands in the catch. For
                // example, with {"abc", "10"} and GreaterLongAttributeFilter(5), "abc" is skipped
                // and 10 > 5 gives true.
                if (value != null && compare(Long.parseLong(value.trim()))) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not a number, so this value does not pass
            }
        }
        // An empty set and a set where no value parses or passes both end here.
        return false;
    }

    protected abstract boolean compare(long value);

    public static class EqualLongAttributeFilter extends LongAttributeFilter {
        public EqualLongAttributeFilter(long compareTo, String... attributeNames) {
            super(compareTo, attributeNames);
        }

        @Override
        protected boolean compare(long value) {
            return value == compareTo;
        }
    }

    public static class GreaterLongAttributeFilter extends LongAttributeFilter {
        public GreaterLongAttributeFilter(long compareTo, String... attributeNames) {
            super(compareTo, attributeNames);
        }

        @Override
        protected boolean compare(long value) {
            // Strict: with a bound of 5, the value 5 fails here but passes
            // GreaterOrEqualLongAttributeFilter.
            return value > compareTo;
        }
    }

    public static class GreaterOrEqualLongAttributeFilter extends LongAttributeFilter {
        public GreaterOrEqualLongAttributeFilter(long compareTo, String... attributeNames) {
            super(compareTo, attributeNames);
        }

        @Override
        protected boolean compare(long value) {
            return value >= compareTo;
        }
    }

    public static class LowerLongAttributeFilter extends LongAttributeFilter {
        public LowerLongAttributeFilter(long compareTo, String... attributeNames) {
            super(compareTo, attributeNames);
        }

        @Override
        protected boolean compare(long value) {
            return value < compareTo;
        }
    }

    public static class LowerOrEqualLongAttributeFilter extends LongAttributeFilter {
        public LowerOrEqualLongAttributeFilter(long compareTo, String... attributeNames) {
            super(compareTo, attributeNames);
        }

        @Override
        protected boolean compare(long value) {
            return value <= compareTo;
        }
    }
}

/*
 * Stand-in for the host's API: a field of the Communardo user-profile plug-in whose values are
 * chosen from a list of options.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

import java.util.List;

public abstract class OptionedProfileElement extends ProfileElement {
    private final List<Option> options;

    protected OptionedProfileElement(int id, String name, List<Option> options) {
        super(id, name);
        this.options = List.copyOf(options);
    }

    public List<Option> getOptions() {
        return options;
    }

    /**
     * One choice, known by its id.
     */
    public static class Option {
        private final int id;

        public Option(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Option && ((Option) other).id == id;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(id);
        }
    }
}

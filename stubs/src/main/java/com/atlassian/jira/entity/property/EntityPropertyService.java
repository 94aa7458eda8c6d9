/*
 * Stand-in for the host's API: the values that Jira's entity property services take and return.
 * The entity (here a user) is named by its key.
 */
package com.atlassian.jira.entity.property;

import com.atlassian.jira.util.ErrorCollection;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.List;

public interface EntityPropertyService {

    /** The property keys of one entity of type E. */
    class PropertyKeys<E> {
        private final List<String> keys;

        public PropertyKeys(List<String> keys) {
            this.keys = new ArrayList<>(keys);
        }

        public List<String> getKeys() {
            return new ArrayList<>(keys);
        }
    }

    class PropertyResult {
        private final Option<EntityProperty> entityProperty;

        public PropertyResult(Option<EntityProperty> entityProperty) {
            this.entityProperty = entityProperty;
        }

        /** The property, none when it does not exist. */
        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }

    class PropertyInput {
        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    /** The outcome of checking a change of one entity's property: valid when there is no error. */
    abstract class ValidationResult {
        private final ErrorCollection errorCollection;
        private final String entityKey;

        protected ValidationResult(ErrorCollection errorCollection, String entityKey) {
            this.errorCollection = errorCollection;
            this.entityKey = entityKey;
        }

        public boolean isValid() {
            return errorCollection.getErrorMessages().isEmpty();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public String getEntityKey() {
            return entityKey;
        }
    }

    /** When valid, it carries the write to do. */
    class SetPropertyValidationResult extends ValidationResult {
        private final PropertyInput propertyInput;

        public SetPropertyValidationResult(ErrorCollection errorCollection, String entityKey, PropertyInput propertyInput) {
            super(errorCollection, entityKey);
            this.propertyInput = propertyInput;
        }

        public PropertyInput getPropertyInput() {
            return propertyInput;
        }
    }

    /** When valid, it carries the removal to do. */
    class DeletePropertyValidationResult extends ValidationResult {
        private final String propertyKey;

        public DeletePropertyValidationResult(ErrorCollection errorCollection, String entityKey, String propertyKey) {
            super(errorCollection, entityKey);
            this.propertyKey = propertyKey;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }
}

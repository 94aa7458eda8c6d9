/*
 * Checked exception that carries no message or cause, only its type.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserNotUniqueException extends Exception {
}

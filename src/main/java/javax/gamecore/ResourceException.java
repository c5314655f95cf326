/*
 * Declares a final checked exception type for callers to throw and catch.
 */
package javax.gamecore;

/**
 * Only the implicit no-argument constructor exists, so no message or cause can be attached.
 */
public final class ResourceException extends Exception {}

/*
 * Six failure categories, attached to an UpdateException through its public code field.
 */
package pl.fenbenex.mediasync.exceptions;

public enum UpdateExceptionCode {
    CONNECTION,
    AUTHORIZATION,
    NOT_ACTIVE,
    NO_CREDENTIALS,
    NO_SPACE_LEFT,
    TIME_BACKWARDS
}

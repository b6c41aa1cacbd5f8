/*
 * Checked exception that pairs a detail message with an UpdateExceptionCode held in a public,
 * mutable field.
 */
package pl.fenbenex.mediasync.exceptions;

public class UpdateException extends Exception {

    public UpdateExceptionCode updateExceptionCode;

    public UpdateException(String detailMessage, UpdateExceptionCode updateExceptionCode) {
        super(detailMessage);
        this.updateExceptionCode = updateExceptionCode;
    }
}

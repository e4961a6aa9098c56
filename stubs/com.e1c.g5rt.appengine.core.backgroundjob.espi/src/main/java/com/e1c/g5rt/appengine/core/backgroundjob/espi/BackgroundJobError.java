// Stand-in for the host platform's class: why a background job did not complete normally.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

public final class BackgroundJobError {

    public enum Kind {
        UNKNOWN,
        /** The job was cancelled through the service. */
        CANCELLATION,
        /** The job was not run: acquiring its worker failed. */
        INTERRUPTED,
        /** No handler is registered under the job's handler name. */
        HANDLER_NOT_FOUND,
        /** The handler threw. */
        EXECUTION
    }

    private final Kind kind;
    private final String message;
    private final String fullMessage;

    /**
     * An error whose full message is its message.
     */
    public BackgroundJobError(Kind kind, String message) {
        this(kind, message, message);
    }

    public BackgroundJobError(Kind kind, String message, String fullMessage) {
        this.kind = kind;
        this.message = message;
        this.fullMessage = fullMessage;
    }

    public Kind getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message with details, such as the stack trace of the exception the handler threw.
     */
    public String getFullMessage() {
        return fullMessage;
    }

    @Override
    public String toString() {
        return kind + ": " + message;
    }
}

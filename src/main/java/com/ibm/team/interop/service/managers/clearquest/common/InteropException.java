package com.ibm.team.interop.service.managers.clearquest.common;

/**
 * A failure in talking to the CQ gateway, or one that the gateway reported.
 */
public class InteropException extends Exception {

    private static final long serialVersionUID = 1L;

    public InteropException(String message) {
        super(message);
    }

    public InteropException(Throwable cause) {
        super(cause);
    }

    public InteropException(String message, Throwable cause) {
        super(message, cause);
    }
}

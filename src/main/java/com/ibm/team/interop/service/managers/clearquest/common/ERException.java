package com.ibm.team.interop.service.managers.clearquest.common;

import java.util.Map;

/**
 * The gateway refused a change to a record, e.g. a stale version; it may carry the record's
 * current state. Not an InteropException, since callers catch the two apart.
 */
public class ERException extends Exception {

    private static final long serialVersionUID = 1L;

    private boolean deferred;

    private Map newExternalObjectState;

    public ERException(String message) {
        super(message);
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public Map getNewExternalObjectState() {
        return newExternalObjectState;
    }

    public void setNewExternalObjectState(Map newExternalObjectState) {
        this.newExternalObjectState = newExternalObjectState;
    }
}

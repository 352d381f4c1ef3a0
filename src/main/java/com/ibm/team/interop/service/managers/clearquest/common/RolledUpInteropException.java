package com.ibm.team.interop.service.managers.clearquest.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the failures of a series of steps that go on after one fails, such as storing several
 * attachments; its message names each of theirs.
 */
public class RolledUpInteropException extends InteropException {

    private static final long serialVersionUID = 1L;

    private final List<Exception> rolledUpExceptions = new ArrayList<Exception>();

    public RolledUpInteropException() {
        super((String) null);
    }

    public void addRolledUpException(Exception e) {
        rolledUpExceptions.add(e);
    }

    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (Exception each : rolledUpExceptions) {
            if (message.length() > 0) {
                message.append("; "); //$NON-NLS-1$
            }
            message.append(each.getMessage() != null ? each.getMessage() : each.toString());
        }
        return message.toString();
    }
}

package com.ibm.team.interop.service.managers.clearquest.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants shared by the CQ managers, and the name of the CQ attachment field for each project
 * area, keyed by the project area's UUID.
 */
public class CQInteropConstants {

    public static final String EMPTY_STRING = ""; //$NON-NLS-1$

    private static final Map<String, String> cqAttachmentFieldNames = new HashMap<String, String>();

    public static synchronized String lookupCQAttachmentFieldName(String projectAreaId) {
        return cqAttachmentFieldNames.get(projectAreaId);
    }

    public static synchronized boolean isCQAttachmentFieldName(String name) {
        return cqAttachmentFieldNames.containsValue(name);
    }

    public static synchronized boolean hasNonEmptyCQAttachmentFieldNameMap() {
        return !cqAttachmentFieldNames.isEmpty();
    }

    public static synchronized void putCQAttachmentFieldName(String projectAreaId, String name) {
        cqAttachmentFieldNames.put(projectAreaId, name);
    }
}

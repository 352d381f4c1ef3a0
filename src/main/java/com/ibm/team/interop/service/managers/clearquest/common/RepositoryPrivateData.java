package com.ibm.team.interop.service.managers.clearquest.common;

/**
 * Keys of the record state that the gateway keeps for itself.
 */
public class RepositoryPrivateData {

    /** The record's version, an integer as text. */
    public static final String CQ_VERSION_PROPERTY_NAME = "@@version@@"; //$NON-NLS-1$
}

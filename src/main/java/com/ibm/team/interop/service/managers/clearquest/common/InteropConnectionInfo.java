package com.ibm.team.interop.service.managers.clearquest.common;

/**
 * Where a CQ database is reached through the gateway.
 */
public interface InteropConnectionInfo {

    /**
     * @return "dbSet/db", or null for the gateway's own database
     */
    String getConnectionURI();
}

/*
 * Checks how a connection's info string is split: the part before the query becomes the gateway
 * URI, and the dbSet and db parameters become the connection URI.
 */
package com.ibm.team.interop.service.managers.clearquest.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import host.Items;

public class CQInteropConnectionProcessConfigurationTest {

    private static CQInteropConnectionProcessConfiguration configuration(String info) {
        return new CQInteropConnectionProcessConfiguration(new Items.Connection(info, "admin", "secret", new Items.ProjectArea()));
    }

    @Test
    public void gatewayAndDatabaseComeFromTheConnectionInfo() {
        CQInteropConnectionProcessConfiguration withDb = configuration("http://127.0.0.1:8085/cqconnector/gateway?dbSet=CQSet&db=SAMPL");
        assertEquals("http://127.0.0.1:8085/cqconnector/gateway", withDb.getGatewayURI());
        assertEquals("CQSet/SAMPL", withDb.getConnectionURI());
        assertEquals("admin", withDb.getUserId());

        CQInteropConnectionProcessConfiguration withoutDb = configuration("http://127.0.0.1:8085/cqconnector/gateway");
        assertEquals("http://127.0.0.1:8085/cqconnector/gateway", withoutDb.getGatewayURI());
        assertNull(withoutDb.getConnectionURI());
        // The connection URI is null both without a query and when db is absent, even if dbSet is
        // given.
        assertNull(configuration("http://127.0.0.1:8085/cqconnector/gateway?dbSet=CQSet").getConnectionURI());
    }
}

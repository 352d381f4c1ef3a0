/*
 * Runs ClearQuestMigrationHandler.postImport over twelve connections with the old InteropGateway
 * path and one with the cqconnector/gateway path. It checks that each old one now uses the new
 * path with its host, port and query kept, and that the current one is unchanged.
 */
package com.ibm.team.interop.service.managers.clearquest.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import host.Items;
import host.Registry;
import host.Repository;

public class ClearQuestMigrationHandlerTest {

    @Test
    public void movesConnectionsToTheNewGatewayPath() throws Exception {
        // Fixture registers the services when another test class loads it first, so registering
        // here happens only when none are present.
        if (Registry.get(Repository.class) == null) {
            Registry.registerServices();
        }
        Repository repository = (Repository) Registry.get(Repository.class);
        Items.ProjectArea projectArea = new Items.ProjectArea();
        List<Items.Connection> old = new ArrayList<Items.Connection>();
        for (int i = 0; i < 12; i++) { // more than the handler's page of 10
            old.add((Items.Connection) repository.saveItem(new Items.Connection("http://cqhost" + i + ":8080/InteropGateway?dbSet=CQSet&db=SAMPL", "admin", "secret", projectArea)));
        }
        Items.Connection current = (Items.Connection) repository.saveItem(new Items.Connection("http://cqhost:8080/cqconnector/gateway?dbSet=CQSet&db=SAMPL", "admin", "secret", projectArea));

        assertTrue(new ClearQuestMigrationHandler().postImport().isOK());
        for (int i = 0; i < 12; i++) {
            // Reads the info from the instances saveItem returned, so the handler's change must
            // show on those same objects.
            assertEquals("http://cqhost" + i + ":8080/cqconnector/gateway?dbSet=CQSet&db=SAMPL", old.get(i).getConnectionInfo());
        }
        assertEquals("http://cqhost:8080/cqconnector/gateway?dbSet=CQSet&db=SAMPL", current.getConnectionInfo());
    }
}

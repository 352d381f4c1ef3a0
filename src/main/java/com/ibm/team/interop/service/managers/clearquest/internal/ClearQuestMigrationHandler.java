/*
 * Rewrites the gateway path in stored external repository connections after an import. postImport
 * runs a paged query for every connection, gathers all handles, fetches the full items, then edits
 * and saves, one at a time, each connection whose info contains the old path.
 */
package com.ibm.team.interop.service.managers.clearquest.internal;

import com.ibm.team.interop.common.IExternalRepositoryConnection;
import com.ibm.team.interop.common.internal.query.BaseExternalRepositoryConnectionQueryModel;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * This handler is responsible for migrating external repository connections
 * to the new gateway path
 */
public class ClearQuestMigrationHandler extends AbstractMigrationHandler {

    private static final String OLD_URL_PATH = "/InteropGateway"; //$NON-NLS-1$

    private static final String NEW_URL_PATH = "/cqconnector/gateway"; //$NON-NLS-1$
	
	@Override
    protected void initializeMapping() {
        // No old-new item mapping is required by this handler
    }
	
    @Override
    public IStatus postImport() throws TeamRepositoryException {
        // Any exception from the migration propagates, so the OK status is returned only after
        // every matching connection has been saved.
        migrateExternalRepositoryConnections();
        return createOKStatus();
    }
    
    private void migrateExternalRepositoryConnections() throws TeamRepositoryException {
        BaseExternalRepositoryConnectionQueryModel.ExternalRepositoryConnectionQueryModel qm = 
            BaseExternalRepositoryConnectionQueryModel.ExternalRepositoryConnectionQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(qm);
        // An empty first page returns early, so fetchItems is never called with an empty handle
        // array.
        IItemQueryPage page = queryService().queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        if (page.getResultSize() == 0)
            return;
        
        List<IItemHandle> handleList = new ArrayList<IItemHandle>(page.getResultSize());
        // Follows page tokens until hasNext is false, so handles from every page are gathered
        // before any item is fetched.
        while (page != null) {
            handleList.addAll(page.getItemHandles());
            if (!page.hasNext())
                break;
            page = queryService().fetchPage(
                page.getToken(), page.getNextStartPosition(), page.getSize());
        }
        IItemHandle[] handles = handleList.toArray(new IItemHandle[handleList.size()]);
        
        IItem[] items = itemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            IExternalRepositoryConnection connection = (IExternalRepositoryConnection)item;
            String info = connection.getConnectionInfo();
            // Connections with no info, or without the old path, are skipped, so a second run
            // leaves already migrated connections untouched.
            if (info == null || info.length() == 0)
                continue;
            int idx = info.indexOf(OLD_URL_PATH);
            if (idx == -1)
                continue;
            String newInfo = info.substring(0, idx) + NEW_URL_PATH + info.substring(idx + OLD_URL_PATH.length());
            IExternalRepositoryConnection workingCopy = 
                (IExternalRepositoryConnection)connection.getWorkingCopy();
            workingCopy.setConnectionInfo(newInfo);
            itemService().saveItem(workingCopy);
        }
    }

    private IRepositoryItemService itemService() {
        return (IRepositoryItemService)getService(IRepositoryItemService.class);
    }

    private IQueryService queryService() {
        return (IQueryService)getService(IQueryService.class);
    }
}

// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common.internal.query;

import com.ibm.team.interop.common.IExternalRepositoryConnection;
import com.ibm.team.repository.common.IItemType;

public class BaseExternalRepositoryConnectionQueryModel {

    /** Queries every external repository connection. */
    public static class ExternalRepositoryConnectionQueryModel {

        public static final ExternalRepositoryConnectionQueryModel ROOT = new ExternalRepositoryConnectionQueryModel();

        public IItemType getItemType() {
            return IExternalRepositoryConnection.ITEM_TYPE;
        }
    }
}

// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** Joins an item of the host to an external object. */
public interface IExternalProxy extends IItem {

    IItemType ITEM_TYPE = new ItemType("ExternalProxy", null);

    void setSyncRule(ISyncRuleHandle syncRule);

    void setExternalState(IExternalState state);

    void setSynchronizationStatus(SynchronizationStatus status);

    enum SynchronizationStatus {
        OK, PENDING
    }
}

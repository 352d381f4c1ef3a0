// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

public interface IWorkItem extends IWorkItemHandle, IItem {

    IItemType ITEM_TYPE = new ItemType("WorkItem", "id");
}

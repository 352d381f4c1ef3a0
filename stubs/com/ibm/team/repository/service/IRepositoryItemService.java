// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemService {

    /** Asks for every property of an item. */
    String[] COMPLETE = {};

    IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

    IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;

    IItem saveItem(IItem item) throws TeamRepositoryException;
}

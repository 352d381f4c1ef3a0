// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import host.Registry;
import host.Repository;

public abstract class AbstractInteropItemManager {

    /** The item's UUID value. */
    public static String encodeReference(IItemHandle item) {
        return item.getItemId().getUuidValue();
    }

    /** The host's items of the type for the whitespace-separated UUID values. */
    public static List<IItemHandle> decodeReferences(String value, IItemType itemType, String propertyName, boolean single) throws TeamRepositoryException {
        Repository repository = (Repository) Registry.get(Repository.class);
        List<IItemHandle> result = new ArrayList<IItemHandle>();
        for (String each : value.trim().split("\\s+")) {
            if (each.length() > 0) {
                result.add(repository.find(each, itemType));
            }
        }
        return result;
    }
}

// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

public class ItemType implements IItemType {

    private final String name;

    private final String idPropertyName;

    public ItemType(String name, String idPropertyName) {
        this.name = name;
        this.idPropertyName = idPropertyName;
    }

    public String getName() {
        return name;
    }

    /** The property that holds the item's human readable id, or null. */
    public String idPropertyName() {
        return idPropertyName;
    }
}

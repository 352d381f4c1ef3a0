// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

import java.util.HashMap;
import java.util.Map;

/** An item is its own handle and its own working copy here. */
public abstract class Item implements IItem {

    private final UUID itemId = UUID.generate();

    private final IItemType itemType;

    private final Map<String, Object> properties = new HashMap<String, Object>();

    protected Item(IItemType itemType) {
        this.itemType = itemType;
    }

    public UUID getItemId() {
        return itemId;
    }

    public IItemType getItemType() {
        return itemType;
    }

    public IItem getFullState() {
        return this;
    }

    public IItem getWorkingCopy() {
        return this;
    }

    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    public void setPropertyValue(String name, Object value) {
        properties.put(name, value);
    }
}

// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;

/** Says how items of one type are synchronized with external objects of one type. */
public interface ISyncRule extends ISyncRuleHandle, IItem {

    String getName();

    String getExternalTypeName();

    IItemType getSyncItemType();

    IProjectAreaHandle getProjectArea();

    IPropertyMapping getItemPropertyMapping(String itemPropertyName);

    IPropertyMapping getExternalPropertyMapping(String externalPropertyName);
}

// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

/** Converts one property's value between the host item and the external object. */
public interface IValueTransformer {

    Object transformExternalToJazz(String externalPropertyName, Map externalState, String itemPropertyName, Map currentItemState, Map newItemState,
            IExternalProxy workingProxy, ISyncRule syncRule, IProcessArea processArea) throws TeamRepositoryException;

    Object transformJazzToExternal(String itemPropertyName, Map itemState, String externalPropertyName, Map currentExternalState, Map newExternalState,
            IExternalProxy workingProxy, ISyncRule syncRule, IProcessArea processArea) throws TeamRepositoryException;
}

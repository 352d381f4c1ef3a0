// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common;

import com.ibm.team.repository.common.IItem;

import java.util.Map;

public interface IExternalState extends IItem {

    Map<String, Object> getState();

    void setState(Map<String, Object> state);
}

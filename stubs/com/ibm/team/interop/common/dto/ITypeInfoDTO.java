// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common.dto;

import java.util.List;

/** An external type that the external repository offers for sync rules. */
public interface ITypeInfoDTO {

    String getName();

    void setName(String name);

    void setMappedName(String mappedName);

    void setSyncAllStates(boolean syncAllStates);

    List<IPropertyInfoDTO> getProperties();
}

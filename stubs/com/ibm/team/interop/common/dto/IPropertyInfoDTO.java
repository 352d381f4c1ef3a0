// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common.dto;

import java.util.List;

public interface IPropertyInfoDTO {

    void setName(String name);

    void setIdentifier(boolean identifier);

    void setModifier(boolean modifier);

    void setReferenceTypeName(String referenceTypeName);

    void setTransformer(String transformer);

    List<String> getAllowedValues();
}

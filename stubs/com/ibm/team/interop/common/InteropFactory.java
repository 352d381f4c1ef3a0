// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common;

import com.ibm.team.interop.common.dto.IPropertyInfoDTO;
import com.ibm.team.interop.common.dto.ITypeInfoDTO;

public interface InteropFactory {

    InteropFactory INSTANCE = new host.Items.Factory();

    IExternalProxy createExternalProxy();

    IExternalState createExternalState();

    ITypeInfoDTO createTypeInfoDTO();

    IPropertyInfoDTO createPropertyInfoDTO();
}

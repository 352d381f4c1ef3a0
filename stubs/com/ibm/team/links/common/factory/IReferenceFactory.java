// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.IReference;

import java.net.URI;

public interface IReferenceFactory {

    IReferenceFactory INSTANCE = new host.Links();

    IReference createReferenceFromURI(URI uri);
}

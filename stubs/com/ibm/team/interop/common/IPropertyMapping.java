// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common;

public interface IPropertyMapping {

    String getExternalPropertyName();

    /** The name of the sync rule for the referenced objects, or null. */
    String getReferenceSyncRule();
}

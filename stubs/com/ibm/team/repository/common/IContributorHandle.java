// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.common;

public interface IContributorHandle extends IItemHandle {
}

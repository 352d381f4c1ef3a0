// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemHandle;

import java.util.List;

public interface IItemQueryPage {

    /** The number of results of the whole query. */
    int getResultSize();

    List<IItemHandle> getItemHandles();

    boolean hasNext();

    String getToken();

    int getNextStartPosition();

    int getSize();
}

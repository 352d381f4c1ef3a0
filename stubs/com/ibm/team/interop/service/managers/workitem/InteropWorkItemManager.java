// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service.managers.workitem;

import java.util.List;

public class InteropWorkItemManager {

    /** The tags joined with ", ". */
    public static String createTagsString(List<String> tags) {
        return String.join(", ", tags);
    }
}

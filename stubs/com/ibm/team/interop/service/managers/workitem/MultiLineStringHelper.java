// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service.managers.workitem;

public class MultiLineStringHelper {

    /** Equal texts, whatever their line endings. */
    public static boolean equals(String a, String b) {
        return normalize(a).equals(normalize(b));
    }

    static String normalize(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }
}

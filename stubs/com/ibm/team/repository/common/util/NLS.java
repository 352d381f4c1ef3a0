// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.common.util;

public class NLS {

    /** Fills {0}, {1}, ... with the bindings, through Equinox's NLS. */
    public static String bind(String message, Object binding, Object... bindings) {
        Object[] all = new Object[bindings.length + 1];
        all[0] = binding;
        System.arraycopy(bindings, 0, all, 1, bindings.length);
        return org.eclipse.osgi.util.NLS.bind(message, all);
    }
}

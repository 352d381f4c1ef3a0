// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import host.Registry;

public abstract class AbstractService {

    /** The implementation that the host registered for the interface, or null. */
    public Object getService(Class<?> serviceInterface) {
        return Registry.get(serviceInterface);
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}

// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import host.Registry;

/** The host runs postImport after it has imported a repository. */
public abstract class AbstractMigrationHandler {

    protected abstract void initializeMapping();

    public abstract IStatus postImport() throws TeamRepositoryException;

    protected IStatus createOKStatus() {
        return Status.OK_STATUS;
    }

    public Object getService(Class<?> serviceInterface) {
        return Registry.get(serviceInterface);
    }
}

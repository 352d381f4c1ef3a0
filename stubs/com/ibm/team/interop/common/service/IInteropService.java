// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.common.service;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.IExternalState;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.common.ISyncRuleHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IInteropService {

    IExternalProxy findProxybyUri(String uri) throws TeamRepositoryException;

    IExternalProxy findProxybyTargetItem(IItemHandle item) throws TeamRepositoryException;

    IExternalProxy saveProxyWithUri(IExternalProxy proxy, String uri) throws TeamRepositoryException;

    IExternalProxy saveProxyWithTargetItem(IExternalProxy proxy, IItemHandle item) throws TeamRepositoryException;

    /** null while the proxy has none */
    String getUri(IExternalProxy proxy) throws TeamRepositoryException;

    /** null while the proxy has none */
    IItemHandle getTargetItem(IExternalProxy proxy) throws TeamRepositoryException;

    IExternalState saveExternalState(IExternalState state) throws TeamRepositoryException;

    IExternalState findExternalStatebyUri(String uri) throws TeamRepositoryException;

    ISyncRule findSyncRule(String name) throws TeamRepositoryException;

    /** an empty array when there is none */
    ISyncRuleHandle[] findSyncRulesByExternalTypeName(String externalTypeName) throws TeamRepositoryException;

    /** null when there is none */
    ISyncRuleHandle[] findSyncRulesByExternalTypeNameAndProjectArea(String externalTypeName, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    void addBlockingProxy(IExternalProxy proxy, IExternalProxy blockingProxy, boolean incoming) throws TeamRepositoryException;

    void synchronizeIncoming(IExternalProxy proxy, IExternalState lastState, IProgressMonitor monitor, ISyncRule syncRule) throws TeamRepositoryException;

    void synchronizeOutgoing(IItemHandle item, IProgressMonitor monitor, ISyncRule syncRule) throws TeamRepositoryException;

    void synchronizeDeletion(IExternalProxy proxy) throws TeamRepositoryException;
}

// Host stand-in: the team server that loads this plug-in is not rebuilt here. Plain, in memory.
package host;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.IExternalState;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.common.ISyncRuleHandle;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Proxies with their URIs, target items and external states, and sync rules. The synchronizations
 * the code asks for are only recorded.
 */
public class InteropServiceImpl implements IInteropService {

    private final Repository repository;

    private final Map<IExternalProxy, String> uris = new LinkedHashMap<IExternalProxy, String>();

    private final Map<IExternalProxy, IItemHandle> targets = new LinkedHashMap<IExternalProxy, IItemHandle>();

    private final List<ISyncRule> syncRules = new ArrayList<ISyncRule>();

    /** proxy to the proxy that blocks it */
    public final Map<IExternalProxy, IExternalProxy> blockingProxies = new HashMap<IExternalProxy, IExternalProxy>();

    public final List<IExternalProxy> incomingSyncs = new ArrayList<IExternalProxy>();

    public final List<IItemHandle> outgoingSyncs = new ArrayList<IItemHandle>();

    public final List<IExternalProxy> deletionSyncs = new ArrayList<IExternalProxy>();

    public InteropServiceImpl(Repository repository) {
        this.repository = repository;
    }

    public void addSyncRule(ISyncRule syncRule) {
        repository.saveItem(syncRule);
        syncRules.add(syncRule);
    }

    public IExternalProxy findProxybyUri(String uri) {
        for (Map.Entry<IExternalProxy, String> each : uris.entrySet()) {
            if (each.getValue().equals(uri)) {
                return each.getKey();
            }
        }
        return null;
    }

    public IExternalProxy findProxybyTargetItem(IItemHandle item) {
        for (Map.Entry<IExternalProxy, IItemHandle> each : targets.entrySet()) {
            if (each.getValue().getItemId().equals(item.getItemId())) {
                return each.getKey();
            }
        }
        return null;
    }

    public IExternalProxy saveProxyWithUri(IExternalProxy proxy, String uri) {
        repository.saveItem(proxy);
        uris.put(proxy, uri);
        return proxy;
    }

    public IExternalProxy saveProxyWithTargetItem(IExternalProxy proxy, IItemHandle item) {
        repository.saveItem(proxy);
        targets.put(proxy, item);
        return proxy;
    }

    public String getUri(IExternalProxy proxy) {
        return uris.get(proxy);
    }

    public IItemHandle getTargetItem(IExternalProxy proxy) {
        return targets.get(proxy);
    }

    public IExternalState saveExternalState(IExternalState state) {
        repository.saveItem(state);
        return state;
    }

    public IExternalState findExternalStatebyUri(String uri) {
        IExternalProxy proxy = findProxybyUri(uri);
        return proxy == null ? null : ((Items.Proxy) proxy).getExternalState();
    }

    public ISyncRule findSyncRule(String name) {
        for (ISyncRule each : syncRules) {
            if (each.getName().equals(name)) {
                return each;
            }
        }
        return null;
    }

    public ISyncRuleHandle[] findSyncRulesByExternalTypeName(String externalTypeName) {
        return findSyncRules(externalTypeName, null).toArray(new ISyncRuleHandle[0]);
    }

    public ISyncRuleHandle[] findSyncRulesByExternalTypeNameAndProjectArea(String externalTypeName, IProjectAreaHandle projectArea) {
        List<ISyncRuleHandle> result = findSyncRules(externalTypeName, projectArea);
        return result.isEmpty() ? null : result.toArray(new ISyncRuleHandle[0]);
    }

    private List<ISyncRuleHandle> findSyncRules(String externalTypeName, IProjectAreaHandle projectArea) {
        List<ISyncRuleHandle> result = new ArrayList<ISyncRuleHandle>();
        for (ISyncRule each : syncRules) {
            if (externalTypeName.equals(each.getExternalTypeName())
                    && (projectArea == null || each.getProjectArea().getItemId().equals(projectArea.getItemId()))) {
                result.add(each);
            }
        }
        return result;
    }

    public void addBlockingProxy(IExternalProxy proxy, IExternalProxy blockingProxy, boolean incoming) {
        blockingProxies.put(proxy, blockingProxy);
    }

    /**
     * In this stub an incoming synchronization only appends the proxy to incomingSyncs and ignores
     * the last state, monitor and sync rule; the team server's interop service instead runs the
     * synchronization, applying the rule to bring the external object's changes into the item.
     */
    public void synchronizeIncoming(IExternalProxy proxy, IExternalState lastState, IProgressMonitor monitor, ISyncRule syncRule) {
        incomingSyncs.add(proxy);
    }

    /**
     * Likewise, the item is only appended to outgoingSyncs here, and the monitor and rule go
     * unused; the team server runs the outgoing synchronization that applies the rule to push the
     * item's changes to the external repository.
     */
    public void synchronizeOutgoing(IItemHandle item, IProgressMonitor monitor, ISyncRule syncRule) {
        outgoingSyncs.add(item);
    }

    public void synchronizeDeletion(IExternalProxy proxy) {
        uris.remove(proxy);
        targets.remove(proxy);
        deletionSyncs.add(proxy);
    }
}

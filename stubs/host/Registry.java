// Host stand-in: the team server that loads this plug-in is not rebuilt here. Plain, in memory.
package host;

import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.HashMap;
import java.util.Map;

/** The one registry behind AbstractService.getService: interface to implementation. */
public final class Registry {

    private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public static synchronized Object get(Class<?> serviceInterface) {
        return services.get(serviceInterface);
    }

    public static synchronized void put(Class<?> serviceInterface, Object implementation) {
        services.put(serviceInterface, implementation);
    }

    /** Registers a new repository, interop service and work item server, as the host's part does. */
    public static void registerServices() {
        Repository repository = new Repository();
        put(Repository.class, repository);
        put(IRepositoryItemService.class, repository);
        put(IQueryService.class, repository);
        put(ITeamContentService.class, repository);
        InteropServiceImpl interop = new InteropServiceImpl(repository);
        put(InteropServiceImpl.class, interop);
        put(IInteropService.class, interop);
        WorkItemServerImpl workItems = new WorkItemServerImpl(repository);
        put(WorkItemServerImpl.class, workItems);
        put(IWorkItemServer.class, workItems);
    }
}

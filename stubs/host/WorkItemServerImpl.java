// Host stand-in: the team server that loads this plug-in is not rebuilt here. Plain, in memory.
package host;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Attributes per project area, and the references of each saved work item. */
public class WorkItemServerImpl implements IWorkItemServer {

    private final Repository repository;

    private final Map<UUID, Items.References> references = new HashMap<UUID, Items.References>();

    private final Map<UUID, Map<String, IAttribute>> attributes = new HashMap<UUID, Map<String, IAttribute>>();

    public WorkItemServerImpl(Repository repository) {
        this.repository = repository;
    }

    public void addAttribute(IProjectAreaHandle projectArea, String attributeId, IAttribute attribute) {
        attributes.computeIfAbsent(projectArea.getItemId(), id -> new HashMap<String, IAttribute>()).put(attributeId, attribute);
    }

    /** The references saved with the work item. */
    public Items.References getReferences(IWorkItemHandle workItem) {
        return references.getOrDefault(workItem.getItemId(), new Items.References());
    }

    public IWorkItemReferences resolveWorkItemReferences(IWorkItemHandle workItem, IProgressMonitor monitor) {
        Items.References copy = new Items.References();
        copy.entries.addAll(getReferences(workItem).entries);
        return copy;
    }

    /**
     * This always returns OK and ignores the extra save parameters, whereas the real server runs
     * its save checks and can return an error status.
     */
    public IStatus saveWorkItem2(IWorkItem workItem, IWorkItemReferences workItemReferences, Set<String> additionalSaveParameters) {
        repository.saveItem(workItem);
        references.put(workItem.getItemId(), (Items.References) workItemReferences);
        return Status.OK_STATUS;
    }

    public IAttribute findAttribute(IProjectAreaHandle projectArea, String attributeId, IProgressMonitor monitor) {
        return attributes.getOrDefault(projectArea.getItemId(), Map.of()).get(attributeId);
    }
}

// Host stand-in: the team server that loads this plug-in is not rebuilt here. Plain, in memory.
package host;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.IExternalRepositoryConnection;
import com.ibm.team.interop.common.IExternalState;
import com.ibm.team.interop.common.IPropertyMapping;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.common.ISyncRuleHandle;
import com.ibm.team.interop.common.InteropFactory;
import com.ibm.team.interop.common.dto.IPropertyInfoDTO;
import com.ibm.team.interop.common.dto.ITypeInfoDTO;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's items and DTOs, as plain classes that the host's part makes. */
public final class Items {

    public static class ProjectArea extends Item implements IProjectArea {

        public static final ItemType ITEM_TYPE = new ItemType("ProjectArea", null);

        public ProjectArea() {
            super(ITEM_TYPE);
        }

        public IProjectAreaHandle getProjectArea() {
            return this;
        }
    }

    public static class Contributor extends Item implements IContributorHandle {

        public static final ItemType ITEM_TYPE = new ItemType("Contributor", null);

        public Contributor() {
            super(ITEM_TYPE);
        }
    }

    public static class WorkItem extends Item implements IWorkItem {

        public WorkItem(int id) {
            super(IWorkItem.ITEM_TYPE);
            setPropertyValue("id", Integer.valueOf(id));
        }
    }

    public static class Attachment extends Item implements IAttachment {

        private final String name;

        private final String description;

        private final IContent content;

        public Attachment(String name, String description, IContent content) {
            super(IAttachment.ITEM_TYPE);
            this.name = name;
            this.description = description;
            this.content = content;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public IContent getContent() {
            return content;
        }
    }

    public static class Connection extends Item implements IExternalRepositoryConnection {

        private String connectionInfo;

        private final String username;

        private final String password;

        private final IProjectAreaHandle projectArea;

        public Connection(String connectionInfo, String username, String password, IProjectAreaHandle projectArea) {
            super(IExternalRepositoryConnection.ITEM_TYPE);
            this.connectionInfo = connectionInfo;
            this.username = username;
            this.password = password;
            this.projectArea = projectArea;
        }

        public String getConnectionInfo() {
            return connectionInfo;
        }

        public void setConnectionInfo(String connectionInfo) {
            this.connectionInfo = connectionInfo;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public IProjectAreaHandle getProjectArea() {
            return projectArea;
        }
    }

    public static class Proxy extends Item implements IExternalProxy {

        private ISyncRuleHandle syncRule;

        private IExternalState externalState;

        private SynchronizationStatus synchronizationStatus;

        public Proxy() {
            super(IExternalProxy.ITEM_TYPE);
        }

        public ISyncRuleHandle getSyncRule() {
            return syncRule;
        }

        public void setSyncRule(ISyncRuleHandle syncRule) {
            this.syncRule = syncRule;
        }

        public IExternalState getExternalState() {
            return externalState;
        }

        public void setExternalState(IExternalState externalState) {
            this.externalState = externalState;
        }

        public SynchronizationStatus getSynchronizationStatus() {
            return synchronizationStatus;
        }

        public void setSynchronizationStatus(SynchronizationStatus synchronizationStatus) {
            this.synchronizationStatus = synchronizationStatus;
        }
    }

    public static class ExternalState extends Item implements IExternalState {

        public static final ItemType ITEM_TYPE = new ItemType("ExternalState", null);

        private Map<String, Object> state = new HashMap<String, Object>();

        public ExternalState() {
            super(ITEM_TYPE);
        }

        public Map<String, Object> getState() {
            return state;
        }

        public void setState(Map<String, Object> state) {
            this.state = state;
        }
    }

    /** Maps an item property to an external property, for objects of another sync rule if named. */
    public record PropertyMapping(String itemPropertyName, String externalPropertyName, String referenceSyncRule) implements IPropertyMapping {

        public String getExternalPropertyName() {
            return externalPropertyName;
        }

        public String getReferenceSyncRule() {
            return referenceSyncRule;
        }
    }

    public static class SyncRule extends Item implements ISyncRule {

        public static final ItemType ITEM_TYPE = new ItemType("SyncRule", null);

        private final String name;

        private final String externalTypeName;

        private final IItemType syncItemType;

        private final IProjectAreaHandle projectArea;

        public final List<PropertyMapping> mappings = new ArrayList<PropertyMapping>();

        public SyncRule(String name, String externalTypeName, IItemType syncItemType, IProjectAreaHandle projectArea) {
            super(ITEM_TYPE);
            this.name = name;
            this.externalTypeName = externalTypeName;
            this.syncItemType = syncItemType;
            this.projectArea = projectArea;
        }

        public SyncRule map(String itemPropertyName, String externalPropertyName, String referenceSyncRule) {
            mappings.add(new PropertyMapping(itemPropertyName, externalPropertyName, referenceSyncRule));
            return this;
        }

        public String getName() {
            return name;
        }

        public String getExternalTypeName() {
            return externalTypeName;
        }

        public IItemType getSyncItemType() {
            return syncItemType;
        }

        public IProjectAreaHandle getProjectArea() {
            return projectArea;
        }

        public IPropertyMapping getItemPropertyMapping(String itemPropertyName) {
            for (PropertyMapping each : mappings) {
                if (each.itemPropertyName().equals(itemPropertyName)) {
                    return each;
                }
            }
            return null;
        }

        public IPropertyMapping getExternalPropertyMapping(String externalPropertyName) {
            for (PropertyMapping each : mappings) {
                if (each.externalPropertyName().equals(externalPropertyName)) {
                    return each;
                }
            }
            return null;
        }
    }

    public record Attribute(String attributeType) implements IAttribute {

        public String getAttributeType() {
            return attributeType;
        }
    }

    public static class References implements IWorkItemReferences {

        public final List<Object[]> entries = new ArrayList<Object[]>();

        public void add(IEndPointDescriptor endPoint, IReference reference) {
            entries.add(new Object[] { endPoint, reference });
        }
    }

    public static class TypeInfo implements ITypeInfoDTO {

        public String name;

        public String mappedName;

        public boolean syncAllStates;

        public final List<IPropertyInfoDTO> properties = new ArrayList<IPropertyInfoDTO>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMappedName(String mappedName) {
            this.mappedName = mappedName;
        }

        public void setSyncAllStates(boolean syncAllStates) {
            this.syncAllStates = syncAllStates;
        }

        public List<IPropertyInfoDTO> getProperties() {
            return properties;
        }
    }

    public static class PropertyInfo implements IPropertyInfoDTO {

        public String name;

        public boolean identifier;

        public boolean modifier;

        public String referenceTypeName;

        public String transformer;

        public final List<String> allowedValues = new ArrayList<String>();

        public void setName(String name) {
            this.name = name;
        }

        public void setIdentifier(boolean identifier) {
            this.identifier = identifier;
        }

        public void setModifier(boolean modifier) {
            this.modifier = modifier;
        }

        public void setReferenceTypeName(String referenceTypeName) {
            this.referenceTypeName = referenceTypeName;
        }

        public void setTransformer(String transformer) {
            this.transformer = transformer;
        }

        public List<String> getAllowedValues() {
            return allowedValues;
        }
    }

    public static class Factory implements InteropFactory {

        public IExternalProxy createExternalProxy() {
            return new Proxy();
        }

        public IExternalState createExternalState() {
            return new ExternalState();
        }

        public ITypeInfoDTO createTypeInfoDTO() {
            return new TypeInfo();
        }

        public IPropertyInfoDTO createPropertyInfoDTO() {
            return new PropertyInfo();
        }
    }
}

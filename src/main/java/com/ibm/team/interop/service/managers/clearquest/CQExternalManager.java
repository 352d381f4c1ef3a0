package com.ibm.team.interop.service.managers.clearquest;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.IExternalRepositoryConnection;
import com.ibm.team.interop.common.IExternalState;
import com.ibm.team.interop.common.IPropertyMapping;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.common.ISyncRuleHandle;
import com.ibm.team.interop.common.InteropFactory;
import com.ibm.team.interop.common.dto.ITypeInfoDTO;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.interop.service.AbstractInteropExternalManager;
import com.ibm.team.interop.service.AbstractInteropItemManager;
import com.ibm.team.interop.service.AbstractInteropRepositoryManager;
import com.ibm.team.interop.service.IInteropExternalManager;
import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.interop.service.managers.clearquest.common.CQRepositoryInfoParser;
import com.ibm.team.interop.service.managers.clearquest.common.ERException;
import com.ibm.team.interop.service.managers.clearquest.common.InteropConnectionInfo;
import com.ibm.team.interop.service.managers.clearquest.common.InteropException;
import com.ibm.team.interop.service.managers.clearquest.common.InteropGateway;
import com.ibm.team.interop.service.managers.clearquest.common.RepositoryPrivateData;
import com.ibm.team.interop.service.managers.clearquest.common.RolledUpInteropException;
import com.ibm.team.interop.service.managers.clearquest.internal.CQInteropConnectionProcessConfiguration;
import com.ibm.team.interop.service.managers.clearquest.internal.InteropClient;
import com.ibm.team.interop.service.managers.clearquest.internal.Messages;
import com.ibm.team.interop.service.managers.workitem.MultiLineStringHelper;
import com.ibm.team.interop.service.managers.workitem.PropertyConstants;
import com.ibm.team.interop.service.managers.workitem.SimpleNoteEntry;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Synchronizes ClearQuest records through an InteropGateway. Values are sent as strings,
 * StateResolution is split into State and Resolution, Product.Name-style references are resolved
 * to record ids, and attachments and notes are written in separate steps after the main create or
 * update.
 */
public class CQExternalManager extends AbstractInteropExternalManager implements IInteropExternalManager {

    /**
     * Every call builds a gateway from the connection's gateway URI and credentials. The
     * connection info must be a CQInteropConnectionProcessConfiguration; null info or a missing
     * gateway URI fails before any connection attempt.
     */
    protected InteropGateway getCQGateway(InteropConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            throw new RuntimeException(Messages.getClientString("CQExternalManager.ERROR_NO_CONNECTION_INFO")); //$NON-NLS-1$
        }

        CQInteropConnectionProcessConfiguration cqConnectionInfo = (CQInteropConnectionProcessConfiguration) connectionInfo;
        if (cqConnectionInfo.getGatewayURI() == null) {
            throw new RuntimeException(Messages.getClientString("CQExternalManager.ERROR_NO_CQ_URI")); //$NON-NLS-1$
        }

        try {
            return InteropClient.getInteropClient(cqConnectionInfo.getGatewayURI(), cqConnectionInfo.getUserId(), cqConnectionInfo.getPassword());
        } catch (Exception inEx) {
            // Here we might handle CQ connection exceptions, like when the CQ Interop Web app is not up.
            // We could retry and / or wait longer, etc.
            // But for now just throw a runtime exception instead.
            throw new RuntimeException(inEx);
        }
    }

    private IInteropService getInteropService() {
        return (IInteropService) getService(IInteropService.class);
    }

    private ITeamContentService getContentService() {
        return (ITeamContentService) getService(ITeamContentService.class);
    }

    private IRepositoryItemService getItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    /**
     * Returns everything after the first ";". Example: "pending:P;C" gives "C", and
     * "pending:P;C1;C2" gives "C1;C2".
     */
    private String getContentIdFromUniqueId(String jazzAttachmentUniqueId) {
        int indexOfSemiColon = jazzAttachmentUniqueId.indexOf(';');
        if (indexOfSemiColon == -1) {
            throw new RuntimeException(
                    "Jazz Attachment unique id malformed: " + jazzAttachmentUniqueId); //$NON-NLS-1$
        }

        return jazzAttachmentUniqueId.substring(indexOfSemiColon + 1);
    }

    /**
     * Returns the text between the first ":" and the first ";". Example: "pending:P;C" gives "P".
     * The ":" must come before the ";", or substring throws.
     */
    private String getProxyURI(String jazzAttachmentUniqueId) { // this is just the uri
        int indexOfColon = jazzAttachmentUniqueId.indexOf(':');
        int indexOfSemiColon = jazzAttachmentUniqueId.indexOf(';');
        if (indexOfSemiColon == -1 || indexOfColon == -1) {
            throw new RuntimeException(
                    "Jazz Attachment unique id malformed: " + jazzAttachmentUniqueId); //$NON-NLS-1$
        }
        return jazzAttachmentUniqueId.substring(indexOfColon + 1, indexOfSemiColon);
    }

    private String resolveAttachment(String parentUniqueId, IAttachment attach, IExternalProxy proxy, String contentId, InteropConnectionInfo connectionInfo, String projectAreaId)
            throws InteropException {
        InteropGateway gateway = getCQGateway(connectionInfo);
        try {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("file-name", attach.getName()); //$NON-NLS-1$
            properties.put("description", attach.getDescription()); //$NON-NLS-1$
            // The Content property must hold a content descriptor that decodeContentDescriptor can
            // parse. Its UUID picks the stored bytes that are streamed to the gateway.
            IContent content = AbstractInteropRepositoryManager.decodeContentDescriptor(contentId);
            String contentUUIDString = content.getContentId().getUuidValue();
            properties.put("INPUTSTREAM_PROPERTY", getContentService().get(contentUUIDString).getInputStream()); //$NON-NLS-1$
            String externalAttachmentId = gateway.storeContent(parentUniqueId, cqAttachmentFieldName(projectAreaId), properties, connectionInfo.getConnectionURI(), projectAreaId);
            // If some other proxy already claims the URI just returned by the gateway, its
            // deletion is synchronized first so the URI ends up belonging to this proxy alone.
            IExternalProxy existingProxy = getInteropService().findProxybyUri(externalAttachmentId);
            if (existingProxy != null) {
                getInteropService().synchronizeDeletion(existingProxy);
            }
            IExternalState xState = InteropFactory.INSTANCE.createExternalState();
            // Keep the content part in the external state so it is available for the update state
            properties.remove("INPUTSTREAM_PROPERTY"); //$NON-NLS-1$
            properties.put("Content", contentId); //$NON-NLS-1$
            xState.setState(properties);
            xState = getInteropService().saveExternalState(xState);
            proxy = (IExternalProxy) proxy.getWorkingCopy();

            //Update the external state of the proxy since we are updating the proxy anyways in the code below
            // when we set it in sync
            proxy.setExternalState(xState);

            proxy.setSynchronizationStatus(IExternalProxy.SynchronizationStatus.OK);
            // We have gained the unique ID, so now set URI because sync manager will use it later
            // when updating Defect's Attachment field.
            getInteropService().saveProxyWithUri(proxy, externalAttachmentId);

            return externalAttachmentId;
        } catch (InteropException e) {
            throw e;
        } catch (Exception e) {
            throw new InteropException(e);
        }
    }

    /**
     * Example: field "Attachments" and a unique id containing "Attachments%2Freport.txt%40" give
     * "report.txt". "%2F" and "%40" are the URL encodings of "/" and "@".
     */
    private String getAttachmentFileNameFromUniqueId(String uniqueId, String cqAttachmentField) {
        String substringToLookFor = cqAttachmentField + "%2F"; //$NON-NLS-1$
        int offset = substringToLookFor.length();
        int indexOfAttachmentsFieldName = uniqueId.indexOf(substringToLookFor);
        // Now look for %40 which is encoded @
        int indexOfEncodedAtSign = uniqueId.indexOf("%40", indexOfAttachmentsFieldName + offset); //$NON-NLS-1$
        return uniqueId.substring(indexOfAttachmentsFieldName + offset, indexOfEncodedAtSign);
    }

    private IExternalProxy getAttachmentProxy(String unencodedjazzAttachmentUniqueId, String cqAttachmentField) throws InteropException {
        try {
            String proxyIdString = getProxyURI(unencodedjazzAttachmentUniqueId);
            // filename part of unique ID now removed
            IItemHandle itemHandle = AbstractInteropItemManager.decodeReferences(proxyIdString, IExternalProxy.ITEM_TYPE, cqAttachmentField, true).get(0);
            IExternalProxy proxy = (IExternalProxy) getItemService().fetchItem(itemHandle, null);
            if (proxy == null) {
                throw new RuntimeException("No proxy??"); //$NON-NLS-1$
            }
            return proxy;
        } catch (Exception e) {
            throw new InteropException(e);
        }
    }

    /**
     * Pending entries are replaced by the URI of their proxy when it has one, so a pending
     * attachment and the CQ attachment it was stored as compare equal. The split array is changed
     * in place and returned.
     */
    private String[] getAttachmentURIs(String propertyValue, String cqAttachmentField) throws InteropException {
        // contains attachment URIs, with addition of pending ones for new or changed attachments
        // but we want the actual attachment URLs so we can ignore non-new ones, as they are of the same records.

        String[] attachmentURIs = propertyValue.split(" "); //$NON-NLS-1$
        for (int i = 0; i < attachmentURIs.length; i++) {
            if (attachmentURIs[i].startsWith("pending")) { //$NON-NLS-1$
                try {
                    // e.g. "pending:id-93417fed-1588-4784-bd48-cdf398a044f5;id-78030c72-2ff9-4f4b-8d64-b42957928b1a;id-d4fb6636-a87a-44a7-be43-acac10b6357e"
                    String unencodedjazzAttachmentUniqueId = URLDecoder.decode(attachmentURIs[i], "UTF-8"); //$NON-NLS-1$
                    IExternalProxy proxy = getAttachmentProxy(unencodedjazzAttachmentUniqueId, cqAttachmentField);
                    if (proxy != null) {
                        String uri = getInteropService().getUri(proxy);
                        if (uri != null) {
                            attachmentURIs[i] = uri;
                        }
                    }
                } catch (InteropException e) {
                    throw e;
                } catch (Exception e) {
                    throw new InteropException(e);
                }
            }

        }
        return attachmentURIs;
    }

    private void checkForUniqueFileNames(String[] attachmentURIs, String cqAttachmentField) throws InteropException {
        // Make sure two attachments does not have the same file name. CQ does not allow this.
        List<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < attachmentURIs.length; i++) {
            String attachmentURI = attachmentURIs[i];
            String fileName = null;
            // Pending entries take their name from the attachment item; stored entries take it
            // from their CQ URI. Names are compared with String.equals, so case matters.
            if (attachmentURI.startsWith("pending")) { //$NON-NLS-1$
                IAttachment attach = null;
                IExternalProxy proxy = null;
                try {
                    String unencodedjazzAttachmentUniqueId = URLDecoder.decode(attachmentURI, "UTF-8"); //$NON-NLS-1$
                    proxy = getAttachmentProxy(unencodedjazzAttachmentUniqueId, cqAttachmentField);
                    IAttachmentHandle attachHandle = (IAttachmentHandle) getInteropService().getTargetItem(proxy);
                    attach = (IAttachment) getItemService().fetchItem(attachHandle, null);
                } catch (Exception e) {
                    throw new InteropException(e);
                }
                fileName = attach.getName();
            } else {
                // A CQ attachment URI holds the encoded attachment field name followed by "%2F", the file name and "%40".
                // Extract the file name portion from it. This is not guaranteed to work, as the delimiters "%2F" and "%40" might be found elsewhere, but it is
                // unlikely.
                fileName = getAttachmentFileNameFromUniqueId(attachmentURI, cqAttachmentField);
            }
            if (fileNames.contains(fileName)) {
                // CQ does not allow an attached file to be of the exact same name as another file attached
                throw new InteropException(NLS.bind(Messages.getClientString("CQExternalManager.ERROR_SAME_ATTACHMENT_FILE_NAME"), fileName)); //$NON-NLS-1$
            } else {
                fileNames.add(fileName);
            }
        }
    }

    /**
     * Returns how many attachment operations were made through the gateway: deletions of dropped
     * attachments plus pending attachments stored. recomputeVersionNumber adds this count to the
     * version. Example: one attachment removed and two pending ones stored gives 3.
     */
    private int handlePendingAttachments(String newAttachmentList, String oldAttachmentList, Map<String, Object> newState, InteropConnectionInfo connectionInfo, String projectAreaId)
            throws InteropException {
        RolledUpInteropException rolledUpException = null;
        ArrayList<URI> resultAttachmentList = new ArrayList<URI>();
        int attachmentsResolved = 0;
        // root uniqueId of the CQ (Defect) object to which the attachment should be added
        String parentURI = (String) newState.get("@@uniqueId@@"); //$NON-NLS-1$
        // Delete any external attachments which are no longer in the attachment list
        if (oldAttachmentList != null) {
            InteropGateway gateway = getCQGateway(connectionInfo);
            String[] attachmentURIs = oldAttachmentList.split(" "); //$NON-NLS-1$
            for (int i = 0; i < attachmentURIs.length; i++) {
                String attachmentURI = attachmentURIs[i];
                // Whether an old URI is kept is tested with indexOf on the whole space-separated
                // new list, not by comparing entry by entry. A null new list deletes every old
                // attachment.
                if (newAttachmentList == null || newAttachmentList.indexOf(attachmentURI) == -1) {
                    // A failed delete is not rolled up; it ends the method at once, before any
                    // pending attachment is stored.
                    gateway.delete("attachments", attachmentURI, connectionInfo.getConnectionURI()); //$NON-NLS-1$
                    attachmentsResolved++;
                }
            }
        }

        if (newAttachmentList != null && !newAttachmentList.equals(CQInteropConstants.EMPTY_STRING)) {
            String[] attachmentURIs = newAttachmentList.split(" "); //$NON-NLS-1$

            String cqAttachmentField = cqAttachmentFieldName(projectAreaId);

            // Duplicate file names are rejected before anything is uploaded, so a clash stores
            // none of the pending attachments.
            checkForUniqueFileNames(attachmentURIs, cqAttachmentField);

            for (int i = 0; i < attachmentURIs.length; i++) {
                String attachmentURI = attachmentURIs[i];
                if (attachmentURI.startsWith("pending")) { //$NON-NLS-1$
                    IAttachment attach = null;
                    String contentId = null;
                    IExternalProxy proxy = null;
                    String attachCQURI = null;
                    try {
                        // e.g. "pending:id-93417fed-1588-4784-bd48-cdf398a044f5;id-78030c72-2ff9-4f4b-8d64-b42957928b1a;id-d4fb6636-a87a-44a7-be43-acac10b6357e"
                        String unencodedjazzAttachmentUniqueId = URLDecoder.decode(attachmentURI, "UTF-8"); //$NON-NLS-1$
                        contentId = getContentIdFromUniqueId(unencodedjazzAttachmentUniqueId);
                        // get the attachments proxy
                        proxy = getAttachmentProxy(unencodedjazzAttachmentUniqueId, cqAttachmentField);
                        // get the corresponding attachment
                        IAttachmentHandle attachHandle = (IAttachmentHandle) getInteropService().getTargetItem(proxy);
                        attach = (IAttachment) getItemService().fetchItem(attachHandle, null);
                        attachCQURI = resolveAttachment(parentURI, attach, proxy, contentId, connectionInfo, projectAreaId);
                        resultAttachmentList.add(URI.create(attachCQURI));
                        attachmentsResolved++;
                    } catch (Exception e) {
                        if (rolledUpException == null) {
                            rolledUpException = new RolledUpInteropException();
                        }
                        rolledUpException.addRolledUpException(e);
                    }
                } else {
                    resultAttachmentList.add(URI.create(attachmentURI));
                }
            }
            // The attachment field is rewritten only when the new list is non-empty. An empty or
            // null list leaves whatever newState already holds for that field.
            newState.put(cqAttachmentFieldName(projectAreaId), AbstractInteropExternalManager.encodeReferenceCollection(resultAttachmentList));
        }

        if (rolledUpException != null) {
            throw rolledUpException;
        }
        return attachmentsResolved;
    }

    /**
     * Adds the number of attachment operations to the CQ version string held in the state.
     * Example: version "7" with 2 attachments resolved becomes "9". A missing version throws a
     * RuntimeException; a value that is not an integer ends up as an InteropException.
     */
    private void recomputeVersionNumber(Map newState, int attachmentsResolved) throws InteropException {
        String currentVersionNumber = (String) newState.get(RepositoryPrivateData.CQ_VERSION_PROPERTY_NAME);
        if (currentVersionNumber == null) {
            throw new RuntimeException("CQ version number cannot be null"); //$NON-NLS-1$
        }
        try {
            int newVersionNumber = Integer.parseInt(currentVersionNumber) + attachmentsResolved;
            newState.put(RepositoryPrivateData.CQ_VERSION_PROPERTY_NAME, String.valueOf(newVersionNumber));
        } catch (Exception e) {
            throw new InteropException(e);
        }
    }

    /**
     * Checks if this sync rule applies to the external object with the given URI.
     *
     * @param syncRule
     *            A sync rule.
     * @param uri
     *            A URI to an external record.
     * @param lastState
     *            the external state for the external record
     * @return <code>true</code> if the given sync rule applies to the external record with the given URI.
     */
    public boolean syncRuleApplies(ISyncRule syncRule, URI uri, Map<String, ?> lastState) {
        // The rule applies when the record type named by its external type name matches the record
        // type encoded in the URI. A null or empty type name never applies.
        String typeName = syncRule.getExternalTypeName();
        if (typeName == null || typeName.length() == 0) {
            // Can't handle this type name for now
            return false;
        }
        try {
            String syncRuleTypeName = parser.deriveCQRecordTypeNameFromExternalTypeName(typeName);
            String recordTypeName = parser.deriveCQRecordTypeNameFromURI(uri, cqAttachmentFieldName(syncRule.getProjectArea()));
            return syncRuleTypeName.equals(recordTypeName);

        } catch (InteropException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Attachment records cannot be created directly, since they are only stored through their
     * parent record.
     */
    public boolean canCreateObject(String typeName) {
        try {
            String typeNameShortName = parser.deriveCQRecordTypeNameFromExternalTypeName(typeName);
            if (typeNameShortName.equals("attachments")) //$NON-NLS-1$
                return false;
            return true;
        } catch (InteropException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A team area is resolved to its project area, whose UUID keys the attachment field name map.
     */
    protected String getProjectAreaFromProcessArea(IProcessArea processArea) throws TeamRepositoryException {
        IProjectArea projectArea;
        if (processArea instanceof IProjectArea) {
            projectArea = (IProjectArea) processArea;
        } else {
            IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
            projectArea = (IProjectArea) getItemService().fetchItem(projectAreaHandle, null);
        }
        return projectArea.getItemId().getUuidValue();
    }

    public CreationInfo createObject(String typeName, Map state, Map /* String -> Object */returnedState, List propertyNames, IExternalRepositoryConnection externalConnection,
            IProcessArea processArea) {
        CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);
        try {
            // Can't do much without projectAreaId, and need this for attachment name, etc
            String projectAreaId = getProjectAreaFromProcessArea(processArea);
            String typeNameShortName = parser.deriveCQRecordTypeNameFromExternalTypeName(typeName);
            // Attachment records are never created on their own; they are stored through their
            // parent record in resolveAttachment. null is returned here.
            if (typeNameShortName.equals("attachments")) { //$NON-NLS-1$
                return null;
            }

            String cqDbConnectionInfo = connectionInfo.getConnectionURI();
            InteropGateway gateway = getCQGateway(connectionInfo);

            // We don't assume CQ and JTS have the same value types for the same field, so the field values need to be converted to Strings.
            state = convertToStringValues(state);
            // After string conversion a null StateResolution arrives as "". That splits into State
            // "" and Resolution null instead of being skipped.
            setStateResolution(state);

            // we need to find or create referenced entities based on the provided field values for those referenced entities
            IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

            // Properties such as Product.Name refer to a field of a referenced record; the reference fields (e.g. Product)
            // are filled in with the unique IDs of the found or created referenced records.
            findOrCreateReferenceProperties(typeName, state, propertyNames, projectAreaId, projectAreaHandle, connectionInfo);

            // Remove attachments from state since we will create them separately.
            String cqAttachmentField = cqAttachmentFieldName(projectAreaHandle);
            // The attachment list is taken out of the state because attachments can only be stored
            // against the parent's unique id, which exists only after gateway.create returns.
            String newAttachmentList = (cqAttachmentField != null) ? (String) state.get(cqAttachmentField) : null;
            if (cqAttachmentField != null) {
                state.remove(cqAttachmentField);
            }

            //  check for notes to add and only add the first.  Subsequent notes entry added below.
            List<SimpleNoteEntry> notesToAdd = getNotesToAdd(state);
            Iterator<SimpleNoteEntry> notesToAddIter = notesToAdd.iterator();
            if (notesToAddIter.hasNext()) {
                SimpleNoteEntry noteToAdd = notesToAddIter.next();
                state.put(NOTE_ENTRY_FIELD, noteToAdd.getText());
            }
            // This adds Note_Entry to the caller's propertyNames list itself, so the field is
            // written even when no note was added.
            if (!propertyNames.contains(NOTE_ENTRY_FIELD)) {
                propertyNames.add(NOTE_ENTRY_FIELD);
            }
            // There is no Notes_Log field so we remove it in case it got added.
            state.remove(NOTES_LOG_FIELD);

            // filter out combined properties such as State/Resolution
            List actualPropertyNames = getActualPropertyNames(propertyNames);
            // From here on newState is the map returned by the gateway, not the converted input.
            // Reference fields, StateResolution and the attachment list are filled into it.
            Map newState = gateway.create(typeNameShortName, state, actualPropertyNames, null, projectAreaId, cqDbConnectionInfo);
            URI uri = URI.create((String) newState.get("@@uniqueId@@")); //$NON-NLS-1$

            // As needed, add the notes as a series of updates after the initial object creation.
            while (notesToAddIter.hasNext()) {
                SimpleNoteEntry noteToAdd = notesToAddIter.next();
                newState.put(NOTE_ENTRY_FIELD, noteToAdd.getText());
                // Each update starts from the state the previous call returned, and the final map
                // is what is handed back.
                newState = gateway.update(typeNameShortName, newState, actualPropertyNames, projectAreaId, uri.toASCIIString(),
                        connectionInfo.getConnectionURI(), true);
            }

            if (propertyNames.contains(STATE_RESOLUTION_PROPERTY)) {
                String stateRes = getStateResolution(newState);
                if (stateRes != null) {
                    newState.put(STATE_RESOLUTION_PROPERTY, stateRes);
                }
            }

            // Now we fill in the field values for our properties of the form Product.Name and Subsystem.Name
            setFieldOfReferenceProperties(propertyNames, newState, connectionInfo, cqAttachmentField);
            int attachmentsResolved = 0;
            // We resolve attachments just before returning the external state, and after all referenced CQ entities have been resolved.
            Exception attachException = null;
            try {

                attachmentsResolved = handlePendingAttachments(newAttachmentList, null /* no old list on a create */, newState, connectionInfo, projectAreaId);

                recomputeVersionNumber(newState, attachmentsResolved);
            } catch (Exception e) {
                // save state then return failure
                attachException = e;
            }

            returnedState.putAll(newState);
            if (attachException != null) {
                return new IInteropExternalManager.CreationInfo(uri, new RuntimeException((attachException)));
            } else {
                return new IInteropExternalManager.CreationInfo(uri);
            }
        } catch (Exception inEx) {
            throw new RuntimeException(inEx);
        }
    }

    /**
     * Returns a new map, so the caller's map is left unchanged. Null values become the empty
     * string and other objects become toString(). Later null checks on these values therefore see
     * "" instead.
     */
    protected Map convertToStringValues(Map state) {
        Map<String, String> stringOnlyMap = new HashMap<String, String>();
        Iterator<Map.Entry<String, Object>> e = state.entrySet().iterator();
        while (e.hasNext()) {
            Map.Entry<String, Object> entry = e.next();
            String propertyName = entry.getKey();
            Object propertyValue = entry.getValue();

            if (propertyValue instanceof String) {
                stringOnlyMap.put(propertyName, (String) propertyValue);
            } else if (propertyValue == null) {
                stringOnlyMap.put(propertyName, PropertyConstants.EMPTY_STRING);
            } else {
                stringOnlyMap.put(propertyName, propertyValue.toString());
            }
        }

        return stringOnlyMap;
    }

    private void findOrCreateReferenceProperties(String typeName, Map state, List propertyNames, String projectAreaId, IProjectAreaHandle projectAreaHandle,
            CQInteropConnectionProcessConfiguration connectionInfo) throws InteropException, ERException, TeamRepositoryException {

        Iterator iterator = propertyNames.iterator();
        while (iterator.hasNext()) {
            String propertyName = (String) iterator.next();
            if (propertyName.contains("/")) { //$NON-NLS-1$
                // This is a composite property

                String propertyValue = (String) state.get(propertyName);
                // Example: property "State/Product.Name" with value "Open/ProdA" puts "Open" under
                // State and resolves "ProdA" to a Product reference. A plain field with no
                // matching value segment is set to null, and a dotted one is left alone.
                String[] segmentFields = propertyName.split("/"); //$NON-NLS-1$
                String[] segmentValues = propertyValue.split("/"); //$NON-NLS-1$
                for (int i = 0; i < segmentFields.length; i++) {
                    if (segmentFields[i].contains(".")) { //$NON-NLS-1$
                        if (i < segmentValues.length) {
                            findOrCreateReferenceFromReferenceField(typeName, state, segmentFields[i], segmentValues[i], projectAreaId, projectAreaHandle, connectionInfo);
                        }
                    } else {
                        if (i < segmentValues.length) {
                            state.put(segmentFields[i], segmentValues[i]);
                        } else {
                            state.put(segmentFields[i], null);
                        }
                    }
                }
            } else if (propertyName.contains(".")) { //$NON-NLS-1$
                findOrCreateReferenceFromReferenceField(typeName, state, propertyName, (String) state.get(propertyName), projectAreaId, projectAreaHandle, connectionInfo);
            }
        }
    }

    private void findOrCreateReferenceFromReferenceField(String parentTypeName, Map state, String propertyName, String propertyValue, String projectAreaId, IProjectAreaHandle projectAreaHandle,
            CQInteropConnectionProcessConfiguration connectionInfo) throws InteropException, ERException, TeamRepositoryException {
        if (parentTypeName == null) {
            throw new IllegalArgumentException("typeName can not be null"); //$NON-NLS-1$
        }
        if (state == null) {
            throw new IllegalArgumentException("state can not be null"); //$NON-NLS-1$
        }
        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName can not be null"); //$NON-NLS-1$
        }
        if (!propertyName.contains(".")) { //$NON-NLS-1$
            throw new IllegalArgumentException("propertyName is not using dot notation"); //$NON-NLS-1$
        }

        String[] referenceProperties = propertyName.split("\\."); //$NON-NLS-1$
        // Only one level of dot notation is accepted here, e.g. Product.Name. Two dots throw.
        if (referenceProperties.length > 2) {
            // For now don't handle the case where we have a field name like Product.Subsystem.Name
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_MULTIPLE_REFERENCE_PROPERTY"), propertyName)); //$NON-NLS-1$
        }

        int dotPos = propertyName.indexOf("."); //$NON-NLS-1$

        String referencePropertyName = propertyName.substring(0, dotPos);
        String referencePropertyFieldName = propertyName.substring(dotPos + 1);

        String referenceId = null; // this is the ID of the referenced record (as opposed to the owning record)

        // An empty or null value clears the reference field instead of looking up or creating a
        // record.
        if (propertyValue == null || propertyValue.equals(CQInteropConstants.EMPTY_STRING)) {
            state.put(referencePropertyName, null);
            return;
        }
        ISyncRule parentSyncRule = getSyncRuleForType(parentTypeName, projectAreaHandle);
        if (parentSyncRule == null) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_NO_SYNC_RULE_FOR_TYPE"), parentTypeName)); //$NON-NLS-1$
        }

        ISyncRule refSyncRule = getReferenceSyncRule(parentSyncRule, referencePropertyName);
        if (refSyncRule == null) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_NO_SYNC_RULE_FOR_NAME"), referencePropertyName)); //$NON-NLS-1$
        }

        // We now have the referenced sync rule, because it is the targeted sync rule of the propertyName field.
        // Note this is split into two parts.  For example, "Product.Name" is split into "Product" and "Name".
        // Product is the name of the field in the parent (Defect) that references a record of type Product, and Name is a field in
        // Product.
        String refTypeName = refSyncRule.getExternalTypeName();

        InteropGateway gateway = getCQGateway(connectionInfo);

        // An existing referenced record is matched only by the one field named after the dot.
        // Example: "Product.Name" = "ProdA" looks for a Product whose Name is "ProdA".
        Map /* Object -> Object */existingReference = gateway.retrieveByUniqueProperty(parser.deriveCQRecordTypeNameFromExternalTypeName(refTypeName), Arrays.asList(new String[] {
                referencePropertyFieldName }), referencePropertyFieldName, propertyValue, connectionInfo.getConnectionURI());
        if (existingReference != null) {
            referenceId = (String) existingReference.get("@@uniqueId@@"); //$NON-NLS-1$
        } else {
            Map<String, Object> newState = new HashMap<String, Object>();
            newState.put(referencePropertyFieldName, propertyValue);
            // We only include the one field in the state to eliminate the chance of required fields (CQ) missing in our state.
            // This is also why we only include the single property in @propertyNames.
            String cqDbConnectionInfo = connectionInfo.getConnectionURI();
            Map/* Object->Object */newReference = gateway.create(parser.deriveCQRecordTypeNameFromExternalTypeName(refTypeName), newState, Arrays.asList(new String[] { referencePropertyFieldName }),
                    null/* No refs because no reference properties */, projectAreaId, cqDbConnectionInfo);
            referenceId = (String) newReference.get("@@uniqueId@@"); //$NON-NLS-1$
        }
        // The owning record's reference field, e.g. Product, gets the unique id of the found or
        // created record, not the display value.
        state.put(referencePropertyName, referenceId);

        return;
    }

    private void updateOrCreateReferenceProperties(String typeName, Map currentState, Map newState, List propertyNames, String projectAreaId, IProjectAreaHandle projectAreaHandle,
            CQInteropConnectionProcessConfiguration connectionInfo) throws InteropException, ERException, TeamRepositoryException, URISyntaxException {

        // Note that we interate through newState to determine if we need to create a new referenced object, and if so, fill in
        // the reference field to the new object ID
        // If the referenced object exists, but the fields do not match what is currently in newState, the reference is switched
        // to a record with the new value, which is found or created.

        List<String> propertiesNamesInNewState = new ArrayList<String>();
        // The key names are copied into a separate list first because the loop below puts new keys
        // such as Product or State into newState; adding keys to a HashMap while iterating its
        // keySet would throw ConcurrentModificationException.
        Iterator iterator = newState.keySet().iterator();
        while (iterator.hasNext()) {
            propertiesNamesInNewState.add((String) iterator.next());
        }

        for (String propertyName : propertiesNamesInNewState) {

            if (propertyName.contains("/")) { //$NON-NLS-1$
                // This is a composite property

                String propertyValue = (String) newState.get(propertyName);
                String[] segmentFields = propertyName.split("/"); //$NON-NLS-1$
                String[] segmentValues = propertyValue.split("/"); //$NON-NLS-1$

                for (int i = 0; i < segmentFields.length; i++) {
                    if (segmentFields[i].contains(".")) { //$NON-NLS-1$
                        // This is a reference to another record

                        if (i < segmentValues.length) {
                            updateOrCreateReferenceFromReferenceField(typeName, currentState, newState, segmentFields[i], segmentValues[i], projectAreaId, projectAreaHandle, connectionInfo);
                        } else {
                            updateOrCreateReferenceFromReferenceField(typeName, currentState, newState, segmentFields[i], null, projectAreaId, projectAreaHandle, connectionInfo);
                        }
                    } else {
                        // This is not a reference
                        String currentValue = (String) currentState.get(segmentFields[i]);
                        if (currentValue != null) {
                            if (i < segmentValues.length) {
                                if (!currentValue.equals(segmentValues[i])) {
                                    newState.put(segmentFields[i], segmentValues[i]);
                                }
                            } else {
                                newState.put(segmentFields[i], null);
                            }
                        }
                        else {
                            if (i < segmentValues.length) {
                                    newState.put(segmentFields[i], segmentValues[i]);
                            }
                        }
                    }
                }
            } else if (propertyName.contains(".")) { //$NON-NLS-1$
                // here we assume composite values always use dot notation, and this forces a format
                // of reference/property to be single valued -- no ordered list of field names is allowed
                // that would not map to the external side.
                updateOrCreateReferenceFromReferenceField(typeName, currentState, newState, propertyName, (String) newState.get(propertyName), projectAreaId, projectAreaHandle, connectionInfo);
            }
        }
    }

    private void updateOrCreateReferenceFromReferenceField(String typeName, Map currentState, Map newState, String propertyName, String propertyValue, String projectAreaId,
            IProjectAreaHandle projectAreaHandle, CQInteropConnectionProcessConfiguration connectionInfo) throws InteropException, ERException, TeamRepositoryException, URISyntaxException {

        InteropGateway gateway = getCQGateway(connectionInfo);

        if (!propertyName.contains(".")) { //$NON-NLS-1$
            throw new IllegalArgumentException("propertyName is not using dot notation"); //$NON-NLS-1$
        }

        String[] referenceProperties = propertyName.split("\\."); //$NON-NLS-1$
        if (referenceProperties.length > 2) {
            // For now don't handle the case where we have a field name like Product.Subsystem.Name
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_MULTIPLE_REFERENCE_PROPERTY"), propertyName)); //$NON-NLS-1$
        }

        int dotPos = propertyName.indexOf("."); //$NON-NLS-1$

        String referencePropertyName = propertyName.substring(0, dotPos);
        String referencePropertyFieldName = propertyName.substring(dotPos + 1);

        String newReferenceId = null; // this is the ID of the NEW referenced record (as opposed to the owning record)

        if (propertyValue == null || propertyValue.equals(CQInteropConstants.EMPTY_STRING)) {
            // The reference is to be removed.
            newState.put(referencePropertyName, null);
            return;
        }

        // The parent sync rule is fetched only so that a missing rule throws here. Its value is
        // not used further in this method.
        ISyncRule parentSyncRule = getSyncRuleForType(typeName, projectAreaHandle);
        if (parentSyncRule == null) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_NO_SYNC_RULE_FOR_TYPE"), typeName)); //$NON-NLS-1$
        }

        String currentReferenceId = (String) currentState.get(referencePropertyName);

        // With a current reference, the referenced record is never edited. If its field already
        // holds propertyValue nothing changes; otherwise the reference is switched to a record
        // that has the new value, found or created.
        if (currentReferenceId != null) {
            // We now have an assertion that the propertyValue should equal the value of the currently referenced item.

            String refTypeName = parser.deriveCQRecordTypeNameFromURI(URI.create(currentReferenceId), cqAttachmentFieldName(projectAreaHandle));
            Map /* Object -> Object */referenceState = gateway.retrieve(refTypeName, Arrays.asList(new String[] { referencePropertyFieldName }), currentReferenceId, connectionInfo.getConnectionURI());
            if (referenceState == null) {
                throw new RuntimeException(
                        NLS.bind(
                                Messages.getServerString("CQExternalManager.ERROR_EXTERNAL_OBJECT_NOT_FOUND"), //$NON-NLS-1$
                                currentReferenceId));
            }
            String currentValue = (String) referenceState.get(referencePropertyFieldName);
            if (propertyValue == null) {
                newState.put(referencePropertyName, null);
            } else if (!propertyValue.equals(currentValue)) {
                // The caller is asking for a transition from one referenced to another
                // see if there is already a referenced record with this value
                Map /* Object->Object */newReference = gateway.retrieveByUniqueProperty(refTypeName, Arrays.asList(new String[] { referencePropertyFieldName }), referencePropertyFieldName, propertyValue, connectionInfo
                        .getConnectionURI());
                if (newReference != null) {
                    newReferenceId = (String) newReference.get("@@uniqueId@@"); //$NON-NLS-1$
                    newState.put(referencePropertyName, newReferenceId);
                } else {
                    Map<String, Object> refNewState = new HashMap<String, Object>();
                    refNewState.put(referencePropertyFieldName, propertyValue);
                    // Here we only add the fields corresponding to the single reference property to avoid CQ fields we don't have values for
                    String cqDbConnectionInfo = connectionInfo.getConnectionURI();
                    newReference = gateway.create(refTypeName, refNewState, Arrays.asList(new String[] { referencePropertyFieldName }), null /* no reference properties */, projectAreaId, cqDbConnectionInfo);
                    newReferenceId = (String) newReference.get("@@uniqueId@@"); //$NON-NLS-1$
                    newState.put(referencePropertyName, newReferenceId);
                }
            }
        } else {
            // The external record does not have a currently referenced record for this property.
            // If the propertyValue is null we do not need to create a record
            if (propertyValue != null) {
                // so we find the new propertyValue record, or create it
                findOrCreateReferenceFromReferenceField(typeName, newState, propertyName, propertyValue, projectAreaId, projectAreaHandle, connectionInfo);
            }
        }

        return;
    }

    /**
     * Example: ["StateResolution", "Headline", "Product.Name", "State/Product.Name"] becomes
     * ["State", "Resolution", "Headline"]. Only these names are sent to the gateway.
     */
    public List getActualPropertyNames(List propertyNames) {

        // needs to 1) map any combined (property synthesis) property names to the number of actual properties
        // and 2) filter out any composite or referenced property names of the form Product.Name

        List actualNames = new ArrayList(propertyNames.size());
        Iterator iterator = propertyNames.iterator();
        while (iterator.hasNext()) {
            String propName = (String) iterator.next();
            if (propName.equals(STATE_RESOLUTION_PROPERTY)) {
                actualNames.add(STATE_FIELD);
                actualNames.add(RESOLUTION_FIELD);
            } else if (!propName.contains("/") && !propName.contains(".")){ //$NON-NLS-1$
                // Composite and reference property names are resolved separately.
                actualNames.add(propName);
            }
        }

        return actualNames;
    }

    /**
     * Returns null with returnedState untouched when there is no id property, no value for it, or
     * no matching record. On a match the whole retrieved state is copied into returnedState.
     */
    public URI findObject(String typeName, String idPropName, Map state, Map /* String -> Object */returnedState, List propertyNames, IExternalRepositoryConnection externalConnection) {
        CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);
        try {
            if (idPropName == null) {
                // Without an identifying property we can't look the record up, so don't return any URI.
                return null;
            }

            String name = null;
            if (!state.containsKey(idPropName)) {
                return null;
            }
            name = (String) state.get(idPropName);
            if (name == null || name.length() == 0) {
                return null;
            }

            InteropGateway gateway = getCQGateway(connectionInfo);

            Map /* Object -> Object */externalState = gateway.retrieveByUniqueProperty(parser.deriveCQRecordTypeNameFromExternalTypeName(typeName), propertyNames, idPropName, name, connectionInfo
                    .getConnectionURI());
            if (externalState == null) {
                // No record of this type to match the name the user provided.
                return null; // Didn't find the record
            }

            returnedState.putAll(externalState);

            return URI.create((String) returnedState.get("@@uniqueId@@")); //$NON-NLS-1$
        } catch (Exception inEx) {
            throw new RuntimeException(inEx);
        }
    }

    public Map getState(URI uri, List propertyNames, IExternalRepositoryConnection externalConnection) {

        try {
            CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);
            return getState(uri, propertyNames, connectionInfo, cqAttachmentFieldName(externalConnection.getProjectArea()));
        } catch (InteropException e) {
            throw new RuntimeException(e);
        }
    }

    public Map getState(URI uri, List propertyNames, IExternalRepositoryConnection externalConnection, IProjectAreaHandle projectArea) {
        try {
            CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);
            return getState(uri, propertyNames, connectionInfo, cqAttachmentFieldName(projectArea));
        } catch (InteropException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The attachment field name can differ per project area; it is looked up by the area's UUID
     * after the map has been filled.
     */
    protected String cqAttachmentFieldName(IProjectAreaHandle aHandle) throws InteropException {
        return cqAttachmentFieldName(aHandle.getItemId().getUuidValue());
    }

    protected String cqAttachmentFieldName(String paId) throws InteropException {
        createAttachmentFieldNamesMapFromDefectSyncRules();
        return CQInteropConstants.lookupCQAttachmentFieldName(paId);
    }

    protected boolean isCqAttachmentFieldName(String aName) throws InteropException {
        createAttachmentFieldNamesMapFromDefectSyncRules();
        return CQInteropConstants.isCQAttachmentFieldName(aName);
    }

    /**
     * The map is static in CQInteropConstants and filled only while empty. Only Defect sync rules
     * that map Attachments contribute, keyed by project area UUID. If none do, the map stays empty
     * and the search repeats on every lookup.
     */
    private void createAttachmentFieldNamesMapFromDefectSyncRules() throws InteropException {
        if (CQInteropConstants.hasNonEmptyCQAttachmentFieldNameMap()) {
            return;
        }
        try {
            ISyncRuleHandle[] defectRules = getInteropService().findSyncRulesByExternalTypeName("com.ibm.rational.clearquest.Defect"); //$NON-NLS-1$
            for (ISyncRuleHandle each : defectRules) {
                ISyncRule aRule = (ISyncRule) getItemService().fetchItem(each, IRepositoryItemService.COMPLETE);
                IPropertyMapping aMapping = aRule.getItemPropertyMapping("Attachments"); //$NON-NLS-1$
                if (aMapping != null) {
                    CQInteropConstants.putCQAttachmentFieldName(aRule.getProjectArea().getItemId().getUuidValue(), aMapping.getExternalPropertyName());
                }
            }
        } catch (TeamRepositoryException e) {
            throw new InteropException(e);
        }
    }

    public void print(Object... args) {
        StringBuilder b = new StringBuilder();
        for (Object each : args) {
            b.append(each);
        }
        System.out.println(b.toString());
    }

    /**
     * Each call builds its own gateway. It is also used for every hop of a reference chain, and
     * all failures are wrapped in RuntimeException.
     */
    private Map getState(URI uri, List propertyNames, CQInteropConnectionProcessConfiguration connectionInfo, String cqAttachmentField) {

        Map retrievedState = null;
        try {

            InteropGateway gateway = getCQGateway(connectionInfo);

            List actualPropertyNames = getActualPropertyNames(propertyNames);

            String externalTypeName = parser.deriveCQRecordTypeNameFromURI(uri, cqAttachmentField);

            retrievedState = gateway.retrieve(externalTypeName, actualPropertyNames, uri.toASCIIString(), connectionInfo.getConnectionURI());
            if (retrievedState == null) {
                throw new RuntimeException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_EXTERNAL_OBJECT_NOT_FOUND"), uri.toASCIIString())); //$NON-NLS-1$
            }

            // Post process by retrieving the fields of referenced records as necessary.

            setFieldOfReferenceProperties(propertyNames, retrievedState, connectionInfo, cqAttachmentField);

            // The synthetic StateResolution value is added only when the caller asked for it and a
            // State was retrieved.
            if (propertyNames.contains(STATE_RESOLUTION_PROPERTY)) {
                String stateRes = getStateResolution(retrievedState);
                if (stateRes != null) {
                    retrievedState.put(STATE_RESOLUTION_PROPERTY, stateRes);
                }
            }

            // For attachment records the Content descriptor comes from the external state saved in
            // resolveAttachment. Without a saved external state no Content is added; with one that
            // lacks Content, the call fails.
            if (externalTypeName.equals("attachments")) { //$NON-NLS-1$
                // Here we need the external state of the proxy to get the content
                IExternalState currentXState = getInteropService().findExternalStatebyUri(uri.toASCIIString());
                if (currentXState != null) {
                    Map<String, Object> currentItemState = currentXState.getState();
                    String encodedContentId = (String) currentItemState.get("Content"); //$NON-NLS-1$
                    if (encodedContentId == null) {
                        throw new RuntimeException("No content property saved in the proxy's current external state"); //$NON-NLS-1$
                    }
                    retrievedState.put("Content", encodedContentId); //$NON-NLS-1$
                }
            }

            return retrievedState;

        } catch (Exception inEx) {
            throw new RuntimeException(inEx);
        }

    }

    private void setFieldOfReferenceProperties(List propertyNames, Map state, CQInteropConnectionProcessConfiguration connectionInfo, String cqAttachmentField) throws TeamRepositoryException,
            InteropException, ERException {
        Iterator iterator = propertyNames.iterator();
        while (iterator.hasNext()) {
            String propertyName = (String) iterator.next();
            if (propertyName.contains("/")) { //$NON-NLS-1$
                StringBuffer fieldValue = new StringBuffer();

                String[] segmentFields = propertyName.split("/"); //$NON-NLS-1$
                String segmentValue = null;

                // Rebuilds a composite value from its parts. Null parts are dropped, and "/" is
                // written before every part except the first. Example: State "Open" with
                // Product.Name null gives "Open"; State null with Product.Name "ProdA" gives
                // "/ProdA".
                for (int i = 0; i < segmentFields.length; i++) {
                    if (segmentFields[i].contains(".")) { //$NON-NLS-1$
                        // This is a reference to another record
                        segmentValue = getFieldOfReferenceProperty(segmentFields[i], state, connectionInfo, cqAttachmentField);
                    } else {
                        // This is not a reference
                        segmentValue = (String) state.get(segmentFields[i]);
                    }
                    if (segmentValue != null) {
                        if (i > 0) {
                            fieldValue.append("/"); //$NON-NLS-1$
                        }
                        fieldValue.append(segmentValue);
                    }
                }

                state.put(propertyName, fieldValue.toString());

            } else if (propertyName.contains(".")) { //$NON-NLS-1$
                // here we assume composite values always use dot notation, and this forces a format
                // of reference/property to be single valued -- no ordered list of field names is allowed
                // that would not map to the external side.
                state.put(propertyName, getFieldOfReferenceProperty(propertyName, state, connectionInfo, cqAttachmentField));
            }
        }

    }

    private String getFieldOfReferenceProperty(String propertyName, Map state, CQInteropConnectionProcessConfiguration connectionInfo, String cqAttachmentField) throws InteropException, ERException,
            TeamRepositoryException {
        int dotPos = propertyName.indexOf("."); //$NON-NLS-1$
        if (dotPos == -1) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_NOT_A_KNOWN_FIELD_NAME"), propertyName)); //$NON-NLS-1$
        }

        String[] referenceProperties = propertyName.split("\\."); //$NON-NLS-1$
        String referenceProperty = null;
        String subReferenceProperty = null;
        Map referenceState = null;

        // Walks the dotted chain one hop per dot, each hop fetching a single field from the record
        // named by the previous hop's URI. A missing or empty reference at any hop yields null.
        for (int i = 0; i < referenceProperties.length - 1; i++) {
            referenceProperty = referenceProperties[i];
            subReferenceProperty = referenceProperties[i + 1];
            String uriReference = (String) state.get(referenceProperty);

            if (uriReference == null || uriReference.length() == 0) {
                return null;
            }

            // This call goes through getState, so a missing referenced record surfaces as a
            // RuntimeException rather than a null value.
            referenceState = getState(URI.create(uriReference), Arrays.asList(new String[] { subReferenceProperty }), connectionInfo, cqAttachmentField);
            state = referenceState;
        }

        return (String) referenceState.get(referenceProperties[referenceProperties.length - 1]);

    }

    /**
     * Combines State and Resolution into StateResolution. Example: "Resolved" and "Fixed" give
     * "Resolved/Fixed"; no resolution gives "Resolved". Without a State the result is null even
     * when a resolution is present.
     */
    private String getStateResolution(Map cqState) {
        String state = (String) cqState.get(STATE_FIELD);
        String resolution = (String) cqState.get(RESOLUTION_FIELD);
        if (state == null) {
            return null;
        }
        if (resolution == null) {
            return state;
        }
        return state + '/' + resolution;
    }

    /**
     * Inverse of getStateResolution, splitting at the first "/". Example: "Closed/Fixed/Dup" gives
     * State "Closed" and Resolution "Fixed/Dup". Resolution is always written, as null when there
     * is no "/". The combined key is removed so it is never sent as a field.
     */
    private void setStateResolution(Map cqState) {
        String stateRes = (String) cqState.get(STATE_RESOLUTION_PROPERTY);
        String state = null;
        String res = null;
        if (stateRes == null) {
            return;
        }
        int separatorPos = stateRes.indexOf('/');
        if (separatorPos == -1) {
            state = stateRes;
        } else {
            state = stateRes.substring(0, separatorPos);
            res = stateRes.substring(separatorPos + 1);
        }
        cqState.put(STATE_FIELD, state);
        cqState.put(RESOLUTION_FIELD, res);
        cqState.remove(STATE_RESOLUTION_PROPERTY);
    }

    public boolean updateState(String typeName, URI uri, Map newState, Map lastState, Map /* String -> Object */returnedState, List propertyNames, IExternalRepositoryConnection externalConnection,
            IProcessArea processArea) {
        CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);

        Map returnedCQState = null;

        // We don't assume CQ and JTS have the same value types for the same field, so the field values need to be converted to Strings.
        newState = convertToStringValues(newState);

        try {
            // New notes are worked out against lastState before anything is merged, because
            // mergedCurrentState would carry the new Notes_Log and every note would then look old.
            List<SimpleNoteEntry> notesToAdd = getNotesToAdd(newState, lastState);
            // This removes Note_Entry from the caller's lastState map itself. Otherwise the merge
            // below would copy the last note into the update and it would be sent again.
            if (notesToAdd.isEmpty() && lastState.containsKey(NOTE_ENTRY_FIELD)) {
                // No new notes, so don't send the previous note entry again
                lastState.remove(NOTE_ENTRY_FIELD);
            }

            String projectAreaId = getProjectAreaFromProcessArea(processArea);
            IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

            updateOrCreateReferenceProperties(typeName, lastState, newState, propertyNames, projectAreaId, projectAreaHandle, connectionInfo);

            // Values are layered with newState on top of lastState, so a field missing from
            // newState keeps its last synchronized value in the update.
            Map mergedCurrentState = new HashMap();
            mergedCurrentState.putAll(lastState);
            mergedCurrentState.putAll(newState);

            setStateResolution(mergedCurrentState);
            InteropGateway gateway = getCQGateway(connectionInfo);
            String cqAttachmentField = cqAttachmentFieldName(projectAreaId);
            String newAttachmentList = (cqAttachmentField != null) ? (String) mergedCurrentState.get(cqAttachmentField) : null;
            String oldAttachmentList = (cqAttachmentField != null) ? (String) lastState.get(cqAttachmentField) : null;

            // Attachments are stored and deleted through the gateway before the record update is
            // sent, so those changes stay on the CQ side even if the update below fails.
            int attachmentsResolved = handlePendingAttachments(newAttachmentList, oldAttachmentList, mergedCurrentState, connectionInfo, projectAreaId);

            // The version is raised before the update so the state sent to gateway.update already
            // counts each attachment store and delete made just above.
            recomputeVersionNumber(mergedCurrentState, attachmentsResolved);

            Iterator<SimpleNoteEntry> notesToAddIter = notesToAdd.iterator();
            if (notesToAddIter.hasNext()) {
                SimpleNoteEntry newNote = notesToAddIter.next();
                String transformText = SimpleNoteEntry.transformEmbeddedCQComent(newNote.getText());
                mergedCurrentState.put(NOTE_ENTRY_FIELD, transformText);
                if (!propertyNames.contains(NOTE_ENTRY_FIELD)) {
                    propertyNames.add(NOTE_ENTRY_FIELD);
                }
            }
            // There is no Notes_Log field so we remove it in case it got added.
            mergedCurrentState.remove(NOTES_LOG_FIELD);

            List actualPropertyNames = getActualPropertyNames(propertyNames);

            String typeShortName = parser.deriveCQRecordTypeNameFromURI(uri, cqAttachmentField);

            returnedCQState = gateway.update(typeShortName, mergedCurrentState, actualPropertyNames, projectAreaId, uri.toASCIIString(), connectionInfo.getConnectionURI(), true);

            // Only one note fits in Note_Entry per write. Each later note is sent as its own
            // update built on the state returned by the previous call, so the final
            // returnedCQState reflects every note.
            while (notesToAddIter.hasNext()) {
                newState = returnedCQState;
                SimpleNoteEntry noteToAdd = notesToAddIter.next();
                String transformText = SimpleNoteEntry.transformEmbeddedCQComent(noteToAdd.getText());
                newState.put(NOTE_ENTRY_FIELD, transformText);
                returnedCQState = gateway.update(typeShortName, newState, actualPropertyNames, projectAreaId, uri.toASCIIString(), connectionInfo.getConnectionURI(), true);
            }

            if (propertyNames.contains(STATE_RESOLUTION_PROPERTY)) {
                String stateRes = getStateResolution(returnedCQState);
                if (stateRes != null) {
                    returnedCQState.put(STATE_RESOLUTION_PROPERTY, stateRes);
                }
            }

            // Now we fill in the field values for our properties of the form Product.Name and Subsystem.Name

            setFieldOfReferenceProperties(propertyNames, returnedCQState, connectionInfo, cqAttachmentField);

        } catch (ERException erEx) {
            // When the exception carries a new external state, that state is handed back and false
            // is returned instead of throwing. Without such a state the failure is rethrown
            // wrapped.
            returnedCQState = erEx.getNewExternalObjectState();
            if (returnedCQState != null) {
                returnedState.putAll(returnedCQState);
                return false;
            }
            throw new RuntimeException(erEx);

        } catch (Exception inEx) {
            throw new RuntimeException(inEx);
        }

        returnedState.putAll(returnedCQState);
        return true;
    }

    public Object mergeProperty(String propertyName, Object baseValue, Object currentValue, Object newValue, Map<String, ?> preferences) throws TeamRepositoryException {
        if (propertyName.equals(NOTES_LOG_FIELD)) {
            return mergeNotesProperty(propertyName, baseValue, currentValue, newValue);
        } else {
            return mergeReferenceListProperty(propertyName, baseValue, currentValue, newValue);
        }
    }

    /**
     * Synchronization is suspended for the project area, identified by its UUID, and the given
     * URL.
     */
    public void suspendSynchronization(IProjectAreaHandle projectAreaHandle, IExternalRepositoryConnection externalConnection, String URL) {

        try {
            CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);

            InteropGateway gateway = getCQGateway(connectionInfo);
            gateway.suspendSynchronization(projectAreaHandle.getItemId().getUuidValue(), URL);

        } catch (Exception inEx) {
            // eventually we should attempt retries
            throw new RuntimeException(inEx);
        }

    }

    public void resumeSynchronization(IProjectAreaHandle projectAreaHandle, IExternalRepositoryConnection externalConnection, String URL) {

        try {
            CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);

            InteropGateway gateway = getCQGateway(connectionInfo);
            gateway.resumeSynchronization(projectAreaHandle.getItemId().getUuidValue(), URL);

        } catch (Exception inEx) {
            // eventually we should attempt retries
            throw new RuntimeException(inEx);
        }

    }

    public void createOslcLink(IExternalRepositoryConnection externalConnection, IItemHandle targetItemHandle, String jazzUrl, IProjectAreaHandle projectAreaHandle, URI uri)
            throws TeamRepositoryException {
        // the target item handle is the handle of the item that is linked/referenced from the CQ record (i.e., from uri)
        // we only want to do this for links to work items

        if (!targetItemHandle.getItemType().getName().equalsIgnoreCase("WorkItem")) { //$NON-NLS-1$
            return;
        }

        CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);

        InteropGateway gateway = getCQGateway(connectionInfo);

        // The gateway first tells which OSLC links should be maintained; then the links are added on either side as requested.
        try {
            // The gateway decides which side, if any, gets a link. Each flag must be the string
            // "true", in any case, to act.
            Map<String, String> fromCq = gateway.getInfoToCreateOslcLinks(uri.toString());
            String createOslcLinkJazz = fromCq.get("createOslcLinkJazz"); // true if a link to the CQ record should be added to the referenced work item //$NON-NLS-1$
            String cqRecordUri = fromCq.get("cqRecordUri"); // only needed if createOslcLinkJazz is true //$NON-NLS-1$

            if (createOslcLinkJazz != null && createOslcLinkJazz.equalsIgnoreCase("true")) { //$NON-NLS-1$
                try {
                    IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
                    IWorkItemHandle workItemHandle = (IWorkItemHandle) targetItemHandle;
                    IRepositoryItemService itemService = getItemService();
                    IWorkItem targetWorkItem = (IWorkItem) itemService.fetchItem(workItemHandle, IRepositoryItemService.COMPLETE);
                    IWorkItemReferences references = workItemServer.resolveWorkItemReferences(targetWorkItem, null);
                    references.add(
                            ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.team.workitem.linktype.relatedChangeManagement").getTargetEndPointDescriptor(), IReferenceFactory.INSTANCE //$NON-NLS-1$
                                    .createReferenceFromURI(new URI(cqRecordUri)));
                    workItemServer.saveWorkItem2((IWorkItem) targetWorkItem.getWorkingCopy(), references, null);

                } catch (TeamRepositoryException e) {
                    throw new TeamRepositoryException(Messages.getServerString("CQExternalManager.ERROR_ADDING_OSLC_LINK_TO_WORK_ITEM"), e); //$NON-NLS-1$
                } catch (URISyntaxException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.URI_EXCEPTION_ADDING_OSLC_LINK_TO_WORK_ITEM"), cqRecordUri), e); //$NON-NLS-1$
                }
            }
            String createOslcLinkCQ = fromCq.get("createOslcLinkCQ"); // true if a link to the work item should be added to the CQ record //$NON-NLS-1$
            if (createOslcLinkCQ != null && createOslcLinkCQ.equalsIgnoreCase("true")) { //$NON-NLS-1$
                // The CQ record is linked by the human readable Id of the target work item.

                String workItemId = null;
                // The CQ record is linked by the value of the item's id property. When the type
                // has no id property or the value is null, null is passed as the id.
                IItem item = targetItemHandle.getFullState();
                String itemNameProperty = ((ItemType) item.getItemType()).idPropertyName();
                if (itemNameProperty != null && itemNameProperty.length() != 0) {
                    Object value = ((Item) item).getPropertyValue(itemNameProperty);
                    if (value != null) {
                        workItemId = value.toString();
                    }
                }

                gateway.addOslcLinkToCqRecord(uri.toString(), workItemId, jazzUrl);
            }

        } catch (InteropException e) {
            // A gateway without the getInfoToCreateOslcLinks operation reports
            // "No such interop operation: getInfoToCreateOslcLinks"; this is only logged.
            if (!(e.getMessage().equalsIgnoreCase("No such interop operation: getInfoToCreateOslcLinks"))) { //$NON-NLS-1$
                throw new TeamRepositoryException((Messages.getServerString("CQExternalManager.ERROR_ADDING_OSLC_LINKS")), e); //$NON-NLS-1$
            } else {
                getLog().info(Messages.getServerString("CQExternalManager.INTEROP_OPERATION_NOT_IMPLEMENTED")); //$NON-NLS-1$
            }

        }

    }

    public String getJazzServerCredentials(IExternalRepositoryConnection externalConnection) {

        try {
            CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);

            InteropGateway gateway = getCQGateway(connectionInfo);

            return gateway.getJazzServerCredentials();

        } catch (Exception inEx) {
            throw new RuntimeException(inEx);
        }

    }

    private ISyncRule getSyncRuleForType(String typeName, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        ISyncRuleHandle[] parentSyncRuleHandles = getInteropService().findSyncRulesByExternalTypeNameAndProjectArea(typeName, projectAreaHandle);
        if (parentSyncRuleHandles == null) {
            return null;
        }
        // More than one rule makes the choice ambiguous, so it throws instead of picking one. A
        // null result means no rule was found.
        if (parentSyncRuleHandles.length > 1) {
            // we can not guarantee that the sync rule is correct if we don't have exactly one sync rule
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("CQExternalManager.ERROR_MORE_THAN_ONE_SYNC_RULE"), typeName)); //$NON-NLS-1$
        }
        return (ISyncRule) getItemService().fetchItem(parentSyncRuleHandles[0], IRepositoryItemService.COMPLETE);
    }

    /**
     * Follows the parent rule's external mapping for the reference field to the sync rule it
     * names. Every missing link in that chain throws instead of returning null.
     */
    private ISyncRule getReferenceSyncRule(ISyncRule parentSyncRule, String propertyName) throws TeamRepositoryException {
        ISyncRule refSyncRule = null;
        // Get external property mapping for the referenced field
        IPropertyMapping refPropertyMapping = parentSyncRule.getExternalPropertyMapping(propertyName);
        if (refPropertyMapping == null) {
            throw new TeamRepositoryException(NLS.bind("Expected an external property mapping but none found for {0}", propertyName)); //$NON-NLS-1$
        }
        String refSyncRuleName = refPropertyMapping.getReferenceSyncRule();
        if (refSyncRuleName == null) {
            throw new TeamRepositoryException(NLS.bind("Expected a referenced sync rule but none found for {0}", propertyName)); //$NON-NLS-1$
        }
        refSyncRule = getInteropService().findSyncRule(refSyncRuleName);
        if (refSyncRule == null) {
            throw new TeamRepositoryException(NLS.bind("Sync rule not found: {0}", refSyncRuleName)); //$NON-NLS-1$
        }
        return refSyncRule;
    }

    // Called when sync rules are changed so that we will know the correct CQ name to use for the CQ attachment field name.
    // Note that we will potentially update the map on every Defect sync rule save even if we don't *have* to do so.
    @Override
    public void syncRuleChanged(ISyncRule syncRule) {
        super.syncRuleChanged(syncRule);

        // Keep the Attachments attribute mapped to the correct CQ attachment field name, in case the attachment field
        // was renamed in the sync rule.

        if (!(CQInteropConstants.hasNonEmptyCQAttachmentFieldNameMap()) || syncRule.getProjectArea() == null) {
            return;
        }
        if (syncRule.getExternalTypeName().equals("com.ibm.rational.clearquest.Defect")) { //$NON-NLS-1$
            IPropertyMapping aMapping = syncRule.getItemPropertyMapping("Attachments"); //$NON-NLS-1$
            if (aMapping != null) {
                CQInteropConstants.putCQAttachmentFieldName(syncRule.getProjectArea().getItemId().getUuidValue(), aMapping.getExternalPropertyName());
            }
        }
    }

    public int numberOfOtherManagers() {
        // This must match the number of record types that handledByThisManager rejects, because
        // eliminateInappropriateTypesForManager sizes its array from it.
        return 1; // number of types handled by another manager
    }

    /**
     * Every record type except "users" is handled here.
     */
    public boolean handledByThisManager(ITypeInfoDTO type) throws InteropException {
        // The "users" record type is handled by another manager.
        return !(parser.deriveCQRecordTypeNameFromExternalTypeName(type.getName()).equals("users")); //$NON-NLS-1$
    }

    public ITypeInfoDTO[] eliminateInappropriateTypesForManager(ITypeInfoDTO[] allTypes) throws InteropException {
        // Drop the types that are handled by other managers.

        ITypeInfoDTO[] typesToReturn = new ITypeInfoDTO[allTypes.length - numberOfOtherManagers()];

        int index = 0;
        for (ITypeInfoDTO type : allTypes) {
            if (handledByThisManager(type)) {
                typesToReturn[index] = type;
                index++;
            }
        }
        return typesToReturn;
    }

    public ITypeInfoDTO[] getSupportedTypeInfo(IExternalRepositoryConnection externalConnection) {

        CQInteropConnectionProcessConfiguration connectionInfo = new CQInteropConnectionProcessConfiguration(externalConnection);
        try {
            String cqDbConnectionInfo = connectionInfo.getConnectionURI();
            InteropGateway gateway = getCQGateway(connectionInfo);

            return eliminateInappropriateTypesForManager((ITypeInfoDTO[]) gateway.getSupportedTypeInfo(cqDbConnectionInfo));

        } catch (Exception inEx) {
            // Here we might handle CQ connection exceptions, like when the CQ Interop Web app is not up.
            // We could retry and / or wait longer, etc.
            // But for now just throw a runtime exception instead.
            throw new RuntimeException(inEx);
        }

    }

    /**
     * Accepts CQ record URIs and pending attachment ids, either as given or after URL decoding.
     */
    private boolean legalCQReferenceURI(URI uri) {
        String uriAsString = uri.toASCIIString();
        if (uriAsString.startsWith("CQ:cq.repo.cq-record:") //$NON-NLS-1$
                || uriAsString.startsWith("CQ:cq.record:") //$NON-NLS-1$
                || uriAsString.startsWith("pending")) { //$NON-NLS-1$
            return true;
        }

        String decodedUri;
        try {
            decodedUri = URLDecoder.decode(uriAsString, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        if (!(decodedUri.startsWith("CQ:cq.repo.cq-record:")) //$NON-NLS-1$
                && !(decodedUri.startsWith("CQ:cq.record:")) //$NON-NLS-1$
                && !(decodedUri.startsWith("pending"))) { //$NON-NLS-1$
            return false;
        }
        return true; // reference is a legal CQ reference
    }

    private Object mergeReferenceListProperty(String propertyName, Object baseValue, Object currentValue, Object newValue) {

        Set<URI> baseUriSet = null;
        Set<URI> currentUriSet = null;
        Set<URI> newUriSet = null;

        try {
            // Values that cannot be decoded as references, and any set holding a non-CQ URI below,
            // make the method return null, which hands the property back to the default merge.
            baseUriSet = new HashSet<URI>(decodeReferences((baseValue == null ? null : baseValue.toString()), propertyName, false));
            currentUriSet = new HashSet<URI>(decodeReferences((currentValue == null ? null : currentValue.toString()), propertyName, false));
            newUriSet = new HashSet<URI>(decodeReferences((newValue == null ? null : newValue.toString()), propertyName, false));
        } catch (Exception e) {
            // don't use utility to determine merge with non CQ links
            return null;
        }

        for (URI baseUri : baseUriSet) {
            if (!legalCQReferenceURI(baseUri)) {
                return null;
            }
        }
        for (URI currentUri : currentUriSet) {
            if (!legalCQReferenceURI(currentUri)) {
                return null;
            }
        }
        for (URI newUri : newUriSet) {
            if (!legalCQReferenceURI(newUri)) {
                return null;
            }
        }

        // Three-way merge of reference sets: current plus what new added relative to base, minus
        // what new removed relative to base. Example: base {A,B}, current {A,B,C}, new {B,D} gives
        // {B,C,D}. HashSet iteration gives no fixed order to the encoded result.
        for (URI member : newUriSet) {
            if (!baseUriSet.contains(member)) {
                currentUriSet.add(member);
            }
        }
        for (URI member : baseUriSet) {
            if (!newUriSet.contains(member)) {
                currentUriSet.remove(member);
            }
        }

        return encodeReferenceCollection(currentUriSet);
    }

    /**
     * Merge the notes log field using the global rule that existing or added notes
     * should always be preserved and not removed or changed, i.e. all entries
     * from the merge set that are not also in the set that we are merging to
     * should be added.
     *
     * @param propertyName
     * @param baseValue  null is a valid value -- just a blank field.
     * @param currentValue
     * @param newValue
     * @return null if this is not the property we should be merging. The notes string with the added notes.
     */
    private Object mergeNotesProperty(String propertyName, Object baseValue, Object currentValue, Object newValue) throws TeamRepositoryException {
        if (!propertyName.equals(NOTES_LOG_FIELD)) {
            return null;
        }

        // Note null is a valid value for each of the incoming notes field.
        // Parsing a null is OK and will return an empty List
        ArrayList<SimpleNoteEntry> currentNotes = null;
        ArrayList<SimpleNoteEntry> newNotes = null;

        currentNotes = SimpleNoteEntry.parseContents(currentValue == null ? null : currentValue.toString());
        newNotes = SimpleNoteEntry.parseContents(newValue == null ? null : newValue.toString());

        Iterator<SimpleNoteEntry> iter = newNotes.iterator();
        while (iter.hasNext()) {
            SimpleNoteEntry newNote = iter.next();
            if (!SimpleNoteEntry.contains(currentNotes, newNote, mappingService())) {
                currentNotes.add(newNote);
            }
        }

        iter = currentNotes.iterator();

        StringBuffer mergedNotesSb = new StringBuffer();
        while (iter.hasNext()) {
            SimpleNoteEntry note = iter.next();
            mergedNotesSb.append(note.toString());
        }

        return mergedNotesSb.toString();
    }

    /**
     * Notes use note-by-note comparison and attachment fields use set comparison. Other non-string
     * values count as equal when both are null or print as empty.
     */
    public Boolean equalProperty(String aPropertyName, Object aValue1, Object aValue2, Map<String, ?> managerPreferences) throws TeamRepositoryException {
        try {
            if (aPropertyName.equals(NOTES_LOG_FIELD)) {
                return SimpleNoteEntry.equals(aValue1, aValue2, mappingService());
            }
            if (isCqAttachmentFieldName(aPropertyName)) {
                return attachmentsPropertyEquals(aValue1, aValue2, aPropertyName);
            }
            if (aValue1 instanceof String && aValue2 instanceof String) {
                return MultiLineStringHelper.equals((String) aValue1, (String) aValue2);
            } else {
                String string1 = aValue1 == null ? PropertyConstants.EMPTY_STRING : aValue1.toString();
                String string2 = aValue2 == null ? PropertyConstants.EMPTY_STRING : aValue2.toString();
                if (string1.length() == 0 && string2.length() == 0) {
                    return Boolean.TRUE;
                }
                return string1.equals(string2); // normal comparision
            }
        } catch (InteropException e) {
            if (e.getCause() instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) e.getCause();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Attachment lists compare as unordered collections after pending entries are resolved.
     * Example: "X pending:P;C" equals "Y X" when that pending entry's proxy has URI Y. Sorting
     * changes only the arrays just built by split.
     */
    private Boolean attachmentsPropertyEquals(Object value1, Object value2, String cqAttachmentField) {
        if (value1 == null && value2 == null) {
            return Boolean.TRUE;
        }
        if (value1 == null || value2 == null) {
            return Boolean.FALSE;
        }
        try {
            String[] attachments1 = getAttachmentURIs(value1.toString(), cqAttachmentField);
            String[] attachments2 = getAttachmentURIs(value2.toString(), cqAttachmentField);

            if (attachments1.length != attachments2.length) {
                return Boolean.FALSE;
            }
            Arrays.sort(attachments1);
            Arrays.sort(attachments2);
            return Arrays.equals(attachments1, attachments2);
        } catch (InteropException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On create every note in Notes_Log counts as new. A missing or null log gives an empty list.
     */
    private List<SimpleNoteEntry> getNotesToAdd(Map newState) {
        List<SimpleNoteEntry> notesToAdd = new ArrayList<SimpleNoteEntry>();
        if (!newState.containsKey(NOTES_LOG_FIELD)) {
            // The state may not contain the Notes_Log field, e.g. when no sync rule maps it.
            return notesToAdd;
        }
        String notesLog = (String) newState.get(NOTES_LOG_FIELD);
        if (notesLog == null) {
            // Avoid parsing a null notes log.
            return notesToAdd;
        }
        notesToAdd = SimpleNoteEntry.parseContents(notesLog);
        return notesToAdd;
    }

    /**
     * On update only notes in the new log that are absent from the last synchronized log are
     * added.
     */
    private List<SimpleNoteEntry> getNotesToAdd(Map newState, Map lastState) throws TeamRepositoryException {
        String currentNotesLog = (String) lastState.get(NOTES_LOG_FIELD);
        String newNotesLog = (String) newState.get(NOTES_LOG_FIELD);
        return SimpleNoteEntry.notInList(newNotesLog, currentNotesLog, mappingService());
    }

    private IJPIMappingService mappingService() {
        return (IJPIMappingService) getService(IJPIMappingService.class);
    }

    /**
     * One parser is shared by all instances and used to derive CQ record type names from external
     * type names and URIs.
     */
    protected static CQRepositoryInfoParser parser = CQRepositoryInfoParser.getCQRepositoryInfoParser();

    private final static String NOTES_LOG_FIELD = "Notes_Log"; //$NON-NLS-1$
    private final static String NOTE_ENTRY_FIELD = "Note_Entry"; //$NON-NLS-1$
    private final static String STATE_FIELD = "State"; //$NON-NLS-1$
    private final static String RESOLUTION_FIELD = "Resolution"; //$NON-NLS-1$

    /**
     * Synthetic property combining State and Resolution as "State/Resolution"; it is never sent to
     * CQ as a field.
     */
    public final static String STATE_RESOLUTION_PROPERTY = "StateResolution"; //$NON-NLS-1$
}

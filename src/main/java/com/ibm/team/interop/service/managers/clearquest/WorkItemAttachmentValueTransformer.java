/*
 * Sends a work item's attachment references to the external side, while the incoming direction
 * always returns null. For the "Attachments" property it finds the attachment sync rule named by
 * the property's mapping. For each decoded attachment reference it finds, or creates and saves, an
 * external proxy tied to that attachment. An attachment whose proxy already has an external URI
 * adds that URI. Any other attachment adds a URL-encoded "pending:" URI built from the proxy's
 * item id and the attachment's content descriptor. All URIs are encoded together as one reference
 * collection.
 */
package com.ibm.team.interop.service.managers.clearquest;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.IPropertyMapping;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.common.InteropFactory;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.interop.service.AbstractInteropExternalManager;
import com.ibm.team.interop.service.AbstractInteropItemManager;
import com.ibm.team.interop.service.AbstractInteropRepositoryManager;
import com.ibm.team.interop.service.IValueTransformer;
import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.interop.service.managers.clearquest.internal.Messages;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IAttachment;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkItemAttachmentValueTransformer extends AbstractService
		implements IValueTransformer {

	/**
	 * The service is looked up through getService on every call, not cached.
	 */
	private IInteropService getInteropService() {
		return (IInteropService) getService(IInteropService.class);
	}
	

	private IRepositoryItemService getIRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
	
	/**
	 * Incoming values are ignored, so attachments are never written into Jazz by this transformer.
	 */
	public Object transformExternalToJazz(
			String externalPropertyName, Map externalState,
	        String targetItemPropertyName, Map currentTargetItemState,
	        Map newTargetItemState, IExternalProxy workingProxy,
	        ISyncRule syncRule,
	        IProcessArea processArea) throws TeamRepositoryException {
	
		return null;
	}

	public Object transformJazzToExternal(
	        String targetItemPropertyName, Map targetItemState,
	        String externalPropertyname, Map currentExternalState,
	        Map newExternalState, IExternalProxy workingProxy,
	        ISyncRule syncRule, IProcessArea processArea) throws TeamRepositoryException {
	
		// Only process the 'Attachments' property.
		if (!targetItemPropertyName.equals("Attachments")) {
			return null;
		}

		// If there is no 'Attachments' value, return null.
		String jazzPropValue = (String) targetItemState
				.get(targetItemPropertyName);
		if ((jazzPropValue == null) || (jazzPropValue.length() == 0)) {
			return null;
		}

		// If the 'Attachments' value is blank return an empty attribute value.
		String sourceString = jazzPropValue.trim();
		// A whitespace-only value such as "  " gives the empty string, which clears the external
		// attribute, while a missing or empty value gives null.
		if (sourceString.length() == 0) {
			return CQInteropConstants.EMPTY_STRING;
		}

		// The reference sync rule name comes from this property's item mapping in the current sync
		// rule.
		IPropertyMapping propMapping = syncRule.getItemPropertyMapping(targetItemPropertyName);
		String referenceSyncRuleName = propMapping.getReferenceSyncRule();
	
		// If the 'Attachments' reference sync rule name is null or empty fail the transaction.
		if ((referenceSyncRuleName == null) || (referenceSyncRuleName.length() == 0)) {
			// Configuration problems throw TeamRepositoryException and fail the whole
			// transformation instead of silently dropping attachments.
			throw new TeamRepositoryException(NLS.bind(Messages
					.getServerString("WorkItemAttachmentValueTransformer.ERROR_NO_REF_SYNC_RULE"),
					targetItemPropertyName, syncRule.getName()));
		}
	
		ISyncRule referenceSyncRule = getInteropService().findSyncRule(referenceSyncRuleName);
		// If no attachment sync rule was found fail the transaction.
		if (referenceSyncRule == null) {
			throw new TeamRepositoryException(NLS.bind(Messages
					.getServerString("WorkItemAttachmentValueTransformer.ERROR_SYNC_RULE_DOES_NOT_EXIST"),
					referenceSyncRuleName));
		}
		
		// If the attachment sync rule has no item type fail the transaction.
		IItemType itemType = referenceSyncRule.getSyncItemType();
		// The sync item type is needed to decode the attachment references below.
		if (itemType == null) {
			throw new TeamRepositoryException(NLS.bind(Messages
					.getServerString("WorkItemAttachmentValueTransformer.ERROR_WRONG_SYNC_RULE_FOR_ITEM_TYPE"),
					referenceSyncRuleName));
		}
			
		List<URI> uris = new ArrayList<URI>();
		// parse and process all of the attachment references
		List<? extends IItemHandle> itemHandles = AbstractInteropItemManager.decodeReferences(sourceString,
				itemType, targetItemPropertyName, false);
		// The URIs are added in the same order as the decoded attachment handles.
		for (IItemHandle itemHandle : itemHandles) {
			IExternalProxy proxy = getInteropService().findProxybyTargetItem(itemHandle);
			if (proxy == null) {
				// An attachment with no proxy gets a new one bound to the reference sync rule and
				// saved with the attachment as its target item. The saved instance replaces the
				// local one because its item id is read below.
				proxy = InteropFactory.INSTANCE.createExternalProxy();
				proxy.setSyncRule(referenceSyncRule);
				proxy = getInteropService()
						.saveProxyWithTargetItem(proxy, itemHandle);
			}

			String externalURI = getInteropService().getUri(proxy);
			try {
				if (externalURI == null) {
					// A null URI means the attachment has no external counterpart yet, so the item
					// is fetched to obtain its content descriptor for the pending reference.
					IAttachment attachment = (IAttachment) getIRepositoryItemService().fetchItem(itemHandle, null);
					String pendingUriString = "pending:" + proxy.getItemId().getUuidValue() + ';'
							+ AbstractInteropRepositoryManager.encodeContentDescriptor(attachment.getContent());
					// URLEncoder also encodes ':' and ';' (as %3A and %3B), so "pending:abc;x"
					// becomes "pending%3Aabc%3Bx", which URI.create accepts as a URI without a
					// scheme.
					uris.add(URI.create(URLEncoder.encode(pendingUriString,"UTF-8")));
				} else {
					uris.add(URI.create(externalURI));
				}
			} catch (UnsupportedEncodingException e) {
				// Java requires every platform to support "UTF-8", so this exception only needs
				// converting to the declared type.
				throw new TeamRepositoryException(e);
			}
		}
		// encode the external references as one collection
		return AbstractInteropExternalManager.encodeReferenceCollection(uris);
	}

}

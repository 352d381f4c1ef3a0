/*
 * Synchronizes note logs between the ClearQuest "Notes_Log" field and the Jazz "Comments" or
 * "CommentsWithDate" properties. Each direction parses the incoming log into SimpleNoteEntry
 * items. A note whose text already matches a note on the target side is kept in the target's own
 * form. For an unmatched note, the author is rewritten to the other side's user reference. Authors
 * are resolved through contributor proxies of the reference sync rule named by the Notes_Log
 * external mapping. When an author is not yet mapped, the note is left out, the working proxy is
 * blocked on the contributor proxy and marked pending, and a synchronization of that contributor
 * is started.
 */
package com.ibm.team.interop.service.managers.clearquest;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.IPropertyMapping;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.common.InteropFactory;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.interop.service.AbstractInteropExternalManager;
import com.ibm.team.interop.service.AbstractInteropItemManager;
import com.ibm.team.interop.service.IValueTransformer;
import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.interop.service.managers.clearquest.internal.Messages;
import com.ibm.team.interop.service.managers.workitem.SimpleNoteEntry;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WorkItemNotesValueTransformer extends AbstractService implements
		IValueTransformer {
	/**
	 * The ClearQuest field name, which is also the key of the external mapping that names the
	 * contributor sync rule.
	 */
	private static final String NOTES_LOG_FIELD = "Notes_Log";
	
		public Object transformExternalToJazz(
				String externalPropertyName, Map externalState,
				String targetItemPropertyName, Map currentTargetItemState,
				Map newTargetItemState, IExternalProxy workingProxy,
				ISyncRule syncRule, IProcessArea processArea) throws TeamRepositoryException {
		if (!externalPropertyName.equals(NOTES_LOG_FIELD)) {
			return null;
		}
		
		String externalPropValue = (String)externalState.get(externalPropertyName);
		if (externalPropValue == null || externalPropValue.length() == 0) {
			// A missing or empty ClearQuest log gives null rather than an empty comment string.
			return null;
		}
		ArrayList<SimpleNoteEntry> newCqNotes = SimpleNoteEntry.parseContents(externalPropValue);
		ArrayList<SimpleNoteEntry> currentJazzNotes = null;
		ArrayList<SimpleNoteEntry> newJazzNotes = new ArrayList<SimpleNoteEntry>();

		// currentJazzNotes stays null when there is no current state or no value for the property,
		// and it is passed to findMatchingText in that form.
		if (currentTargetItemState != null) {
			String currentJazzCommentsString = (String)currentTargetItemState.get(targetItemPropertyName);
			if (currentJazzCommentsString != null) {
				currentJazzNotes = SimpleNoteEntry.parseContents(currentJazzCommentsString);
			}
		}
		
		for (Iterator<SimpleNoteEntry> noteIter = newCqNotes.iterator(); noteIter.hasNext();) {
			SimpleNoteEntry newCqNote = noteIter.next();
			// Notes are matched by text through the mapping service. A matched Jazz note is kept
			// as it is, so its existing author reference is not replaced by the ClearQuest entry.
			SimpleNoteEntry currentJazzNote = SimpleNoteEntry.findMatchingText(currentJazzNotes,
					newCqNote.getText(), mappingService());
			if (currentJazzNote != null) {
				newJazzNotes.add(currentJazzNote);
				continue;
			}
			String user = newCqNote.getUser();
			// The ClearQuest note's user string is decoded as a reference list, and only the first
			// URI is used.
			URI uri = AbstractInteropExternalManager.decodeReferences(user,
					externalPropertyName, true).get(0);
			IContributorHandle contributorHandle = findJazzContributor(workingProxy, uri,
					syncRule);
			// A null handle means the ClearQuest user has no Jazz contributor yet. The note is
			// left out of this result, and findJazzContributor has already marked the working
			// proxy pending.
			if (contributorHandle != null) {
				newCqNote.setUser(AbstractInteropItemManager.encodeReference(contributorHandle));
				newJazzNotes.add(newCqNote);
			}
		}
		StringBuffer newJazzNotesSb = new StringBuffer();
		for (Iterator<SimpleNoteEntry> jazzNoteIter = newJazzNotes.iterator(); jazzNoteIter.hasNext();) {
			SimpleNoteEntry newJazzNote = jazzNoteIter.next();
			// Notes are written in ClearQuest log order; the toString flag is true only when the
			// Jazz property is "CommentsWithDate".
			newJazzNotesSb.append(newJazzNote.toString(targetItemPropertyName.equals("CommentsWithDate")));
		}
		return newJazzNotesSb.toString();
	}

	public Object transformJazzToExternal(
			String targetItemPropertyName, Map targetItemState,
			String externalPropertyname, Map currentExternalState,
			Map newExternalState, IExternalProxy workingProxy,
			ISyncRule syncRule, IProcessArea processArea) throws TeamRepositoryException {
		if (!targetItemPropertyName.equals("Comments")
				&& !targetItemPropertyName.equals("CommentsWithDate")) {
			return null;
		}
		String jazzPropValue = (String)targetItemState.get(targetItemPropertyName);
		if (jazzPropValue == null || jazzPropValue.length() == 0) {
			return null;
		}
		ArrayList<SimpleNoteEntry> newJazzNotes = SimpleNoteEntry.parseContents(jazzPropValue);
		ArrayList<SimpleNoteEntry> currentCqNotes = null;
		ArrayList<SimpleNoteEntry> newCqNotes = new ArrayList<SimpleNoteEntry>();
		
		if (currentExternalState != null) {
			// The current ClearQuest notes always come from the Notes_Log entry, whatever
			// externalPropertyname holds.
			String currentCqNotesLog = (String)currentExternalState.get(NOTES_LOG_FIELD);
			if (currentCqNotesLog != null) {
				currentCqNotes = SimpleNoteEntry.parseContents(currentCqNotesLog);
			}
		}
		for (Iterator<SimpleNoteEntry> noteIter = newJazzNotes.iterator(); noteIter.hasNext();) {
			SimpleNoteEntry newJazzNote = noteIter.next();
			SimpleNoteEntry currentCqNote = SimpleNoteEntry.findMatchingText(currentCqNotes,
					newJazzNote.getText(), mappingService());
			if (currentCqNote != null) {
				newCqNotes.add(currentCqNote);
				continue;
			}
			// An unmatched Jazz note gets the CQ user of its contributor. If the contributor is not
			// yet known in CQ, the note is left out for now and the working proxy is marked pending
			// until the contributor is synchronized. Output order follows the Jazz notes.
			IItemHandle contribHandle = AbstractInteropItemManager.decodeReferences(newJazzNote.getUser(),
					getReferenceSyncRule(syncRule).getSyncItemType(), targetItemPropertyName, true).get(0);
			URI cqUser = findCQUser(workingProxy, contribHandle, syncRule);
			if (cqUser != null) {
				newJazzNote.setUser(cqUser.toString());
				newCqNotes.add(newJazzNote);
			}
		}
		// If no note survives, for example because every note's contributor is still
		// unsynchronized, the empty string is returned and clears the external log, unlike a
		// missing Jazz value, which gives null.
		if (newCqNotes.isEmpty()) {
			return CQInteropConstants.EMPTY_STRING;
		}
		StringBuffer newCqNotesSb = new StringBuffer();
		for (Iterator<SimpleNoteEntry> cqNoteIter = newCqNotes.iterator(); cqNoteIter.hasNext();) {
			SimpleNoteEntry newCqNote = cqNoteIter.next();
			newCqNotesSb.append(newCqNote.toString(targetItemPropertyName.equals("CommentsWithDate")));
		}
		return newCqNotesSb.toString();
	}

	private IContributorHandle findJazzContributor(IExternalProxy workingProxy,
			URI uri, ISyncRule parentSyncRule) throws TeamRepositoryException {
		
		ISyncRule syncRule = null;
		// The contributor proxy is looked up by the ASCII form of the user URI; if there is none,
		// a proxy with the reference sync rule is created and saved under that URI.
		IExternalProxy contributorProxy = interopService().findProxybyUri(uri.toASCIIString());
		if (contributorProxy == null) {
			contributorProxy = InteropFactory.INSTANCE.createExternalProxy();
			syncRule = getReferenceSyncRule(parentSyncRule);
			contributorProxy.setSyncRule(syncRule);
			interopService().saveProxyWithUri(contributorProxy, uri.toASCIIString());
		}
		// A null target item means the ClearQuest user has not yet been synchronized into Jazz.
		IContributorHandle contributorHandle = (IContributorHandle)
			interopService().getTargetItem(contributorProxy);
		if (contributorHandle == null) {
			// The working proxy is blocked on the contributor proxy, marked PENDING, and an
			// incoming synchronization of the contributor is started.
			interopService().addBlockingProxy(workingProxy, contributorProxy, true);
			workingProxy.setSynchronizationStatus(IExternalProxy.SynchronizationStatus.PENDING);
			interopService().synchronizeIncoming(contributorProxy, null, null, syncRule);
		}
		
		return contributorHandle;
	}
	
	private URI findCQUser(IExternalProxy workingProxy,
			IItemHandle contribHandle, ISyncRule parentSyncRule) throws TeamRepositoryException {
		// A proxy created here has no URI yet, so contribUri stays null and the pending path below
		// always runs for it.
		IExternalProxy contribProxy = interopService().findProxybyTargetItem(contribHandle);
		URI contribUri = null;
		
		ISyncRule syncRule = null;
		if (contribProxy == null) {
			syncRule = getReferenceSyncRule(parentSyncRule);
			contribProxy = InteropFactory.INSTANCE.createExternalProxy();
			contribProxy.setSyncRule(syncRule);
			contribProxy = interopService().saveProxyWithTargetItem(contribProxy, contribHandle);
		} else {
			// An existing proxy can still lack a URI if the contributor has not yet been created
			// in ClearQuest.
			String uriString = interopService().getUri(contribProxy);
			if (uriString != null) {
				contribUri = URI.create(uriString);
			}
		}
		if (contribUri == null) {
			// The working proxy is blocked on the contributor proxy with the flag false, marked
			// PENDING, and an outgoing synchronization of the contributor is started.
			interopService().addBlockingProxy(workingProxy, contribProxy, false);
			workingProxy.setSynchronizationStatus(IExternalProxy.SynchronizationStatus.PENDING);
			interopService().synchronizeOutgoing(contribHandle, null, syncRule);
		}
		
		return contribUri;
	}
	
	private ISyncRule getReferenceSyncRule(ISyncRule parentSyncRule) throws TeamRepositoryException {
		// Both directions use the reference sync rule of the parent rule's Notes_Log external
		// mapping. A missing name or an unknown rule throws TeamRepositoryException.
		IPropertyMapping propMapping = parentSyncRule.getExternalPropertyMapping(NOTES_LOG_FIELD);
		String syncRuleName = propMapping.getReferenceSyncRule();
		if (syncRuleName == null || syncRuleName.length() == 0) {
			throw new TeamRepositoryException(NLS.bind(Messages.getServerString(
					"WorkItemNotesValueTransformer.ERROR_NO_CORRESPONDING_SYNC_RULE"),
						NOTES_LOG_FIELD));
		}
		ISyncRule syncRule = interopService().findSyncRule(syncRuleName);
		if (syncRule == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.getServerString(
					"WorkItemNotesValueTransformer.ERROR_NO_SYNC_RULE_FOR_CONTRIBUTOR"),
					syncRuleName));
		}
		return syncRule;
	}
	
	/**
	 * Looked up on every call through getService.
	 */
	private IInteropService interopService() {
		return (IInteropService)getService(IInteropService.class);
	}
	
	private IJPIMappingService mappingService() {
		return (IJPIMappingService)getService(IJPIMappingService.class);
	}
}

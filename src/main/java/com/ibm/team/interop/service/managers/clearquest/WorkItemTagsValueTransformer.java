package com.ibm.team.interop.service.managers.clearquest;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.service.IValueTransformer;
import com.ibm.team.interop.service.managers.clearquest.internal.Messages;
import com.ibm.team.interop.service.managers.workitem.InteropWorkItemManager;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.Arrays;
import java.util.Map;

/**
 * Converts tag values between the external form, one tag per line, and the Jazz form, tags joined
 * by ", ".
 */
public class WorkItemTagsValueTransformer extends AbstractService implements IValueTransformer {

	static final String COMMA_AND_SPACE = ", "; //$NON-NLS-1$
	static final String LINEFEED = "\n"; //$NON-NLS-1$
	static final String CARRIAGE_RETURN = "\r"; //$NON-NLS-1$
	static final String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Transform from External to Jazz, removing \r (from \r\n) and replacing
	 * \n with , and space
	 */
	@Override
	public Object transformExternalToJazz(String externalPropertyName, Map externalState, String jazzPropertyName, Map currentJazzState, Map newJazzState, IExternalProxy workingProxy, ISyncRule syncRule, IProcessArea processArea) throws TeamRepositoryException {
		// A missing or empty external value yields null rather than an empty string.
		String externalPropValue = (String) externalState.get(externalPropertyName);
		if (externalPropValue != null && externalPropValue.length() != 0) {

			//strip out the \r (may be in the form \r\n)
			externalPropValue  = externalPropValue.replaceAll(CARRIAGE_RETURN, EMPTY_STRING);
			
			//replace the \n with comma and space
			externalPropValue  = externalPropValue.replaceAll(LINEFEED, COMMA_AND_SPACE);
			
			// Example: "a\r\nb\nc" becomes "a, b, c". None of the three constants holds a regex
			// metacharacter, so replaceAll matches them literally.
			return externalPropValue;
		}

		return null;
	}

	/**
	 * Transform from Jazz to External - replaces , empty space with \n, preserving
	 * case where possible
	 */
	@Override
	public Object transformJazzToExternal(String jazzPropertyName, Map jazzState, String externalPropertyName, Map currentExternalState, Map newExternalState, IExternalProxy workingProxy, ISyncRule syncRule, IProcessArea processArea) throws TeamRepositoryException {
		
		// Only the built-in "Tags" property or a custom attribute of type "tags" is converted. A
		// lookup failure also returns null instead of propagating.
		if (!jazzPropertyName.equals("Tags")) { //$NON-NLS-1$
			try {
				IAttribute attr = parseCustomAttribute(jazzPropertyName, processArea); 
				if (attr == null || !attr.getAttributeType().equals("tags")) { //$NON-NLS-1$
					return null;
				} 
			} catch (TeamRepositoryException ex) {
				return null;
			}
		}
		
		// this is a Tag property attribute, perform the conversion logic
		String jazzPropValue = (String) jazzState.get(jazzPropertyName);
		if (jazzPropValue != null && jazzPropValue.length() != 0) {

			//clearquest tags are case sensitive (jazz tokens are not)
			//we will split the tag string to check for case sensitive equality - if a difference is found
			//then the clearquest value will be used
			if (currentExternalState != null) {
				String extPropValue = (String) currentExternalState.get(externalPropertyName);
				if (extPropValue != null && extPropValue.length() != 0) {
					String[] extTags = extPropValue.split(LINEFEED);
					String[] jazzTags = jazzPropValue.split(COMMA_AND_SPACE);
					
					// Each Jazz tag takes the first external tag that equals it when lowercased
					// but differs in case. For example, Jazz "urgent" with external "Urgent" gives
					// "Urgent". Because the external side is lowercased before comparing, only an
					// all-lowercase Jazz tag can be replaced.
					for (int i=0; i<jazzTags.length; i++) {
						for (int j=0; j<extTags.length; j++) {
							if (jazzTags[i].equals(extTags[j].toLowerCase()) && !jazzTags[i].equals(extTags[j])) {
								jazzTags[i] = extTags[j];
								break;
							}
						}
					}
					
					//build tags string again
					jazzPropValue = InteropWorkItemManager.createTagsString(Arrays.asList(jazzTags));
				}
			}
			
			//replace tag delimiters ", " with \n
			jazzPropValue  = jazzPropValue.replaceAll(COMMA_AND_SPACE, LINEFEED);

			//return the tags string
			return jazzPropValue;
		}

		return null;
	}

	/**
	 * Splits on ':' and takes the last part as the attribute id. Any part count other than two or
	 * three throws.
	 */
	private IAttribute parseCustomAttribute(String customAttrString, IProcessArea processArea)
	throws TeamRepositoryException {
		
		//format of the custom attribute is: attribute:<type>:<attribute id>
		String [] customAttributeParts = customAttrString.split(":"); //$NON-NLS-1$
		
		IAttribute attr;
		// With two parts, an attribute that cannot be found is an error.
		if (customAttributeParts.length == 2) {
			String attrId = customAttributeParts[1];
			attr = getWorkItemService().findAttribute(processArea.getProjectArea(), attrId, null);
			if (attr == null) {
				throw new TeamRepositoryException(
						NLS.bind((Messages.getServerString("WorkItemTagsValueTransformer.ERROR_CUSTOM_ATTRIBUTE_NOT_DECLARED_IN_PROCESS_SPEC")), //$NON-NLS-1$
								attrId));
			} 
		} else if (customAttributeParts.length == 3) {
			String type = customAttributeParts[1];
			String attrId = customAttributeParts[2];

			attr = getWorkItemService().findAttribute(processArea.getProjectArea(), attrId, null);
			// With three parts, an attribute that cannot be found returns null, and the caller
			// treats that as "not a tags attribute". The type is checked only when the attribute
			// exists.
			if (attr != null && !type.equals(attr.getAttributeType())) {
				throw new TeamRepositoryException(
						NLS.bind((Messages.getServerString("WorkItemTagsValueTransformer.ERROR_MISMATCH_CUSTOM_ATTRIBUTE_TYPE")), //$NON-NLS-1$
								attrId, attr.getAttributeType()));
			}
		} else {
			throw new TeamRepositoryException(
					NLS.bind((Messages.getServerString("WorkItemTagsValueTransformer.ERROR_INVALID_CUSTOM_ATTRIBUTE_FORMAT")), //$NON-NLS-1$
							customAttrString,
							"attribute:<type>:<attribute id>")); //$NON-NLS-1$
		}
		return attr;
	}

	private IWorkItemServer getWorkItemService() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}
}

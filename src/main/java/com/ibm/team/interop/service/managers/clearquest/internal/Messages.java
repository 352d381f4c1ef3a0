/*
 * Supplies the localized error texts of the ClearQuest interop service as static strings that
 * Eclipse NLS fills from a properties bundle when the class is first loaded. Callers either read a
 * field directly or look one up by a dotted key. The lookup finds the field by reflection, so keys
 * and field names must stay in step.
 */
package com.ibm.team.interop.service.managers.clearquest.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle whose keys must equal the field names below for NLS to
     * fill them.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.interop.service.managers.clearquest.messages"; //$NON-NLS-1$

    /**
     * Each public static String is set by NLS.initializeMessages from the bundle entry with the
     * same name, so renaming a field also means renaming its bundle key.
     */
    public static String CQExternalManager_ERROR_NO_CONNECTION_INFO;
    public static String CQExternalManagerForUser_ERROR_NO_CORRESPONDING_TYPE;
    public static String CQExternalManager_ERROR_NO_CQ_URI;
    public static String CQExternalManager_ERROR_ZERO_LENGTH_ATTACHMENT;
    public static String CQExternalManager_ERROR_NO_SYNC_RULE_FOR_TYPE;
    public static String CQExternalManager_ERROR_NO_SYNC_RULE_FOR_NAME;
    public static String CQExternalManager_ERROR_MULTIPLE_REFERENCE_PROPERTY;
    public static String CQExternalManager_ERROR_NOT_A_KNOWN_FIELD_NAME;
    public static String CQExternalManager_ERROR_MORE_THAN_ONE_SYNC_RULE;
    public static String WorkItemAttachmentValueTransformer_ERROR_NO_REF_SYNC_RULE;
    public static String WorkItemAttachmentValueTransformer_ERROR_SYNC_RULE_DOES_NOT_EXIST;
    public static String WorkItemAttachmentValueTransformer_ERROR_WRONG_SYNC_RULE_FOR_ITEM_TYPE;
    public static String WorkItemNotesValueTransformer_ERROR_NO_CORRESPONDING_SYNC_RULE;
    public static String WorkItemNotesValueTransformer_ERROR_NO_SYNC_RULE_FOR_CONTRIBUTOR;
    public static String CQExternalManager_ERROR_EXTERNAL_OBJECT_NOT_FOUND;
    public static String CQExternalManager_ERROR_ADDING_OSLC_LINKS;
    public static String CQExternalManager_ERROR_ADDING_OSLC_LINK_TO_WORK_ITEM;
    public static String CQExternalManager_ERROR_SAME_ATTACHMENT_FILE_NAME;
    public static String CQExternalManager_INTEROP_OPERATION_NOT_IMPLEMENTED;
    public static String CQExternalManager_URI_EXCEPTION_ADDING_OSLC_LINK_TO_WORK_ITEM;
    public static String CQInteropConnectionProcessConfiguration_ERROR_EMPTY_EXTERNAL_CONNECTION_INFO;
    public static String CQInteropConnectionProcessConfiguration_ERROR_MISSING_EXTERNAL_CONNECTION;
    public static String InteropClient_ERROR_SERVER_ERROR;
    public static String InteropClient_ERROR_UNAUTHORIZED;
    public static String WorkItemTagsValueTransformer_ERROR_CUSTOM_ATTRIBUTE_NOT_DECLARED_IN_PROCESS_SPEC;
    public static String WorkItemTagsValueTransformer_ERROR_INVALID_CUSTOM_ATTRIBUTE_FORMAT;
    public static String WorkItemTagsValueTransformer_ERROR_MISMATCH_CUSTOM_ATTRIBUTE_TYPE;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Looks a message up by the key the callers use, e.g. "InteropClient.ERROR_UNAUTHORIZED" reads
	 * the field InteropClient_ERROR_UNAUTHORIZED. An unknown key is answered as it is.
	 */
	public static String getClientString(String key) {
		try {
			// Dots become underscores, so "CQExternalManager.ERROR_NO_CQ_URI" reads field
			// CQExternalManager_ERROR_NO_CQ_URI. getField sees only public fields, and get(null)
			// works because they are static. A null key throws NullPointerException, which is not
			// caught.
			return (String) Messages.class.getField(key.replace('.', '_')).get(null);
		} catch (ReflectiveOperationException e) {
			// Covers NoSuchFieldException and IllegalAccessException, both subclasses of
			// ReflectiveOperationException.
			return key;
		}
	}

	public static String getServerString(String key) {
		// Server and client keys share one lookup and one set of fields.
		return getClientString(key);
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private Messages() {
	}
}

/*
 * Adapts the generic ClearQuest external manager to user records. It claims only types whose
 * derived record type name is "users", and it compares user properties as case-insensitive
 * strings. Creates and updates go through an InteropGateway obtained from the repository
 * connection's configuration. On create, the login_name value of the new state goes to the
 * gateway, the returned state is copied into updatedProps, and its "@@uniqueId@@" entry becomes
 * the new object's URI. On update, the modified state is laid over the last synced state before
 * sending, and an ERException carrying a new object state is reported as a false result instead of
 * an error.
 */
package com.ibm.team.interop.service.managers.clearquest;

import com.ibm.team.interop.common.IExternalRepositoryConnection;
import com.ibm.team.interop.common.dto.ITypeInfoDTO;
import com.ibm.team.interop.service.IInteropExternalManager;
import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.interop.service.managers.clearquest.common.ERException;
import com.ibm.team.interop.service.managers.clearquest.common.InteropException;
import com.ibm.team.interop.service.managers.clearquest.common.InteropGateway;
import com.ibm.team.interop.service.managers.clearquest.internal.CQInteropConnectionProcessConfiguration;
import com.ibm.team.interop.service.managers.clearquest.internal.Messages;
import com.ibm.team.process.common.IProcessArea;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This is an external manager which supports users in ClearQuest.
 *
 */

public class CQExternalManagerForUser extends CQExternalManager {
	
	/**
	 * Key of the entry that createObject reads from the state returned by convertToStringValues
	 * and passes to the gateway create call; the value is cast to String.
	 */
	public static final String LOGIN_NAME_PROPERTY = "login_name";

	/**
     * User properties are compared as strings, ignoring case.
     * A null value is treated as an empty string.
     */
    @Override
    public Boolean equalProperty(String propertyName, Object value1, Object value2, Map<String, ?> managerPreferences) {

        // Because null becomes the empty string, null and "" compare equal, and case is ignored,
        // so "JSmith" and "jsmith" also give true.
        String stringValue1
        = (value1 == null )
            ? CQInteropConstants.EMPTY_STRING
            : value1.toString();
        String stringValue2
            = (value2 == null )
                ? CQInteropConstants.EMPTY_STRING
                : value2.toString();

        return Boolean.valueOf(stringValue1.equalsIgnoreCase(stringValue2));

    }

    /**
     * Is this object handled by CQExternalManagerForUser?
     *
     * @param typeInfo - data object about external type
     * @return true if this object is handled by this manager
     * @throws InteropException
     */
	@Override
	public boolean handledByThisManager(ITypeInfoDTO typeInfo)  throws InteropException {
		// Only the type's name is used: the parser derives the ClearQuest record type from it, and
		// the match against "users" is exact and case-sensitive.
		return parser.deriveCQRecordTypeNameFromExternalTypeName(
				typeInfo.getName()).equals("users");
	}

	/**
     * iterate over all possible selected remote types and return
     * the first one which is handled by this manager.
     */
    @Override
    public ITypeInfoDTO[]
             eliminateInappropriateTypesForManager(ITypeInfoDTO[] dtos) throws InteropException {
        // The result always holds exactly one element, the first handled type in input order;
        // later handled types are not returned.
        ITypeInfoDTO[] typesToReturn = new ITypeInfoDTO[1];

        for (ITypeInfoDTO typeInfo : dtos) {

            if (handledByThisManager(typeInfo)) {
            	typesToReturn[0] = typeInfo;
            	return typesToReturn;
            }
        }

        // Reached when dtos is empty or holds no handled type, so callers never receive an empty
        // array.
        throw new InteropException(Messages.getClientString("CQExternalManagerForUser.ERROR_NO_CORRESPONDING_TYPE"));
    }

    /**
     * Method for all cq create operations, which will instantiate gateway and
     * pass the login name to the create operation.
     */
    @Override
    @SuppressWarnings("unchecked")
    public IInteropExternalManager.CreationInfo createObject(
        String externalType,
        Map newState,
        Map updatedProps,
        List neededProps,
        IExternalRepositoryConnection externalRepository,
        IProcessArea processArea) {

    	InteropGateway interopGate = null;

    	CQInteropConnectionProcessConfiguration externalRepositoryDescriptor =
                                new CQInteropConnectionProcessConfiguration(externalRepository);

        IInteropExternalManager.CreationInfo result = null;
        try {
            String cqRecordTypeName = parser
                            .deriveCQRecordTypeNameFromExternalTypeName(externalType);

            String cqDbConnectionInfo = externalRepositoryDescriptor.getConnectionURI();
        	interopGate = getCQGateway(externalRepositoryDescriptor);

            // newState now refers to the converted map, so the login_name lookup below reads the
            // converted value, not the caller's original.
            newState = convertToStringValues(newState);

            // The needed property names are mapped through getActualPropertyNames before being
            // sent to the gateway.
            List clearQuestPropertyNames = getActualPropertyNames(neededProps);

            Map returnState = interopGate.create(cqRecordTypeName,
            		newState,
            		clearQuestPropertyNames,
            		(String) newState.get(LOGIN_NAME_PROPERTY),
            		getProjectAreaFromProcessArea(processArea),
                    cqDbConnectionInfo);
            // The gateway's returned state must contain a "@@uniqueId@@" string; if it is missing,
            // URI.create fails and the failure is rethrown below as a RuntimeException.
            URI uri = URI.create((String) returnState.get("@@uniqueId@@"));

            // The whole returned state, including the unique-id entry, goes into the caller's
            // updatedProps so the caller sees the values set on the ClearQuest side.
            updatedProps.putAll(returnState);

            result  = new IInteropExternalManager.CreationInfo(uri);

        }  catch ( Exception inEx ) {
            // Every exception, checked or not, is wrapped in a RuntimeException because the
            // overridden signature declares none.
            throw new RuntimeException( inEx);
        }

        return result;
    }

    /**
     * Method for all cq updates
     *
     * The last synced state is merged with the modified state before updating.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean updateState(String externalType,
        URI externalId,
        Map modifiedState,
        Map lastSyncedState,
        Map returnState,
        List externalPropertyNames,
        IExternalRepositoryConnection externalRepository,
        IProcessArea processArea) {

        CQInteropConnectionProcessConfiguration externalRepositoryDescriptor =
            new CQInteropConnectionProcessConfiguration(externalRepository);

        Map updatedState = null;

        InteropGateway interopGate = getCQGateway(externalRepositoryDescriptor);

        // The merge is built in a fresh map, so the caller's lastSyncedState is not altered.
        // modifiedState is added second, so its values win on shared keys: last {A=1, B=2} with
        // modified {B=3} gives {A=1, B=3}.
        Map workingLastState = new HashMap();
        workingLastState.putAll(lastSyncedState);
        workingLastState.putAll(modifiedState);

        boolean result = true;
        try {
            // The record type is derived from the external URI together with the attachment field
            // name of the process area's project area.
            String typeName = parser.deriveCQRecordTypeNameFromURI(
                        externalId,
                        cqAttachmentFieldName(getProjectAreaFromProcessArea(processArea)));
            updatedState = interopGate.update(typeName,
            		convertToStringValues(workingLastState),
                  externalPropertyNames,
                  getProjectAreaFromProcessArea(processArea),
                  externalId.toASCIIString(),
                  externalRepositoryDescriptor.getConnectionURI(),
                  true);
        }  catch (ERException erEx) {
            // An ERException that carries a new external object state is handled without error:
            // that state goes back through returnState and the method returns false. If it carries
            // no state, it is rethrown as a RuntimeException.
            updatedState = erEx.getNewExternalObjectState();
            if (updatedState != null ) {
                result = false;
                returnState.putAll( updatedState );
            } else {
                throw new RuntimeException( erEx);
            }
        } catch (Exception inEx) {
            throw new RuntimeException( inEx);
        }

        // On the success path, the gateway's returned state is copied into returnState and true is
        // returned.
        returnState.putAll(updatedState);
        return result;
    }
}

/*
 * Declares the remote calls that the CQ managers make on the gateway. These cover storing
 * attachment content; creating, updating, deleting and reading records by unique id or by a unique
 * property; listing the supported types; suspending and resuming synchronisation for a project
 * area; and fetching credentials and link data. Only create, update and the two retrieve calls
 * declare ERException besides InteropException, so only those can report a refused change.
 */
package com.ibm.team.interop.service.managers.clearquest.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The operations of the CQ gateway. A url names the database as "dbSet/db"; null means the
 * gateway's own. Record states map field names to text and hold "@@uniqueId@@" and
 * RepositoryPrivateData.CQ_VERSION_PROPERTY_NAME.
 */
public interface InteropGateway {

    String storeContent(String uniqueId, String attachmentFieldName, Map<String, Object> properties, String repositoryURI, String projectAreaId) throws InteropException;

    Map<String, ?> create(String typeName, Map<String, Object> properties, List<String> requestedPropertyNames, String uniqueId, String sourceInfo, String url)
            throws InteropException, ERException;

    Map<String, ?> update(String typeName, Map<String, Object> properties, List<String> requestedPropertyNames, String source, String uniqueId, String url, Boolean fullState)
            throws InteropException, ERException;

    void delete(String typeName, String uniqueId, String url) throws InteropException;

    Map<String, ?> retrieve(String typeName, Collection<String> propertyNames, String uniqueId, String url) throws ERException, InteropException;

    Map<String, ?> retrieveByUniqueProperty(String typeName, Collection<String> requestedPropertyNames, String propertyName, String value, String url)
            throws ERException, InteropException;

    Object[] getSupportedTypeInfo(String url) throws InteropException;

    /**
     * The tests show that the project area's UUID enters the gateway's suspended set here and that
     * resume removes it.
     */
    void suspendSynchronization(String projectAreaId, String URL) throws InteropException;

    void resumeSynchronization(String projectAreaId, String URL) throws InteropException;

    String getJazzServerCredentials() throws InteropException;

    Map<String, String> getInfoToCreateOslcLinks(String cqRecordUri) throws InteropException;

    void addOslcLinkToCqRecord(String cqRecordUri, String workItemId, String jazzUrl) throws InteropException;
}

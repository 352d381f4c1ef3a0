/*
 * Sends interop operations to a remote gateway over HTTP POST and turns the replies back into Java
 * values or exceptions. Instances are cached per gateway URI by the synchronized static factory,
 * which builds a new client when none exists or when the stored credentials differ; the
 * constructor turns the URI into a host configuration, a pooled connection manager and
 * credentials. Each public operation builds an IInteropOperation with a name and a positional
 * parameter list, and executeOperation serializes it as UTF-8, adds a request-type header for some
 * names, posts it to the gateway path, checks the status and hands the body to parseReturnValue. A
 * reply that deserializes to an Exception is rethrown, so server-side failures reach the caller as
 * exceptions. storeContent instead streams raw attachment bytes with URL-encoded metadata headers.
 */
package com.ibm.team.interop.service.managers.clearquest.internal;

import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.interop.service.managers.clearquest.common.ERException;
import com.ibm.team.interop.service.managers.clearquest.common.IInteropOperation;
import com.ibm.team.interop.service.managers.clearquest.common.IInteropOperationReturn;
import com.ibm.team.interop.service.managers.clearquest.common.InteropConnectionInfo;
import com.ibm.team.interop.service.managers.clearquest.common.InteropException;
import com.ibm.team.interop.service.managers.clearquest.common.InteropGateway;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.auth.TransportAuthUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Callers obtain instances through getInteropClient, since the constructor is private.
 */
public class InteropClient extends HttpClient implements InteropGateway
{
	/** The path of the gateway on its host. */
	private String interopGatewayURI;
	/**
	 * Carries every request; built once by createHttpClient, which throws if called again, and
	 * shared by all callers of this instance through its multi-threaded connection manager.
	 */
	private HttpClient httpClient;
	/**
	 * Never null: a null argument is stored as EMPTY, so getInteropClient can compare cached
	 * credentials with equals.
	 */
	final String userId;
	final String password;

	/**
	 * Create the Interop Client, which will encapsulate an HTTP client for the
	 * Interop server
	 * @param userId the repository userId. May be null
	 * @param password the repository password. May be null
	 */
	private InteropClient(String gatewayURI, String userId, String password)
	{
		this.userId = (userId != null) ? userId : EMPTY;
		this.password = (password != null) ? password : EMPTY;
		// Must run after both credential fields are assigned, because it passes them to
		// TransportAuthUtil; it also fills interopGatewayURI with the path part of the URI.
		createHttpClient(gatewayURI);
	}


	/**
	 * Used to decode every reply body and, by name, as the charset for URL-encoding header values.
	 */
	private static Charset utf8 = Charset.forName("UTF-8");

	/** Parses the return value from an InteropOperationReturnClient
	 * @param postMethod
	 * @throws Exception if the Interop server returns an exception, then the
	 *   Exception object is thrown.
	 * @return the un-decorated return value (from the InteropOperationReturn object)
	 */
	private Object parseReturnValue(PostMethod postMethod) throws Exception
	{
		// A length of 0 means an empty body and yields null; an unknown length (-1) still goes on
		// to deserialize the stream.
		if (postMethod.getResponseContentLength() != 0)
		{
			InputStream is = postMethod.getResponseBodyAsStream();
			IInteropOperationReturn returnObject = new InteropOperationReturnClient();
			returnObject.deSerialize(new InputStreamReader(is, utf8));
			// the returned value may be an exception thrown during processing
			Object returnValue = returnObject.getReturnValue();
			// A server-side failure arrives as a serialized Exception; throwing it here lets
			// executeOperation pass ERException and InteropException through unchanged and wrap
			// anything else.
			if (returnValue instanceof Exception)
				throw (Exception)returnValue;
			else
				return returnValue;
		}
		else
		{
			return null;
		}
	}
	/** Execute the specified IInteropOperation  object */
	private Object executeOperation(IInteropOperation op) throws InteropException, ERException
	{
		// Only the path is given; scheme, host and port come from the host configuration set on
		// httpClient.
		PostMethod postMethod = new PostMethod(interopGatewayURI);

		try
		{
			StringWriter writer = new StringWriter();
			op.serialize(writer);
			String message = writer.toString();
			// The operation travels as a UTF-8 string whose content type is the literal
			// InteropOperation.
			RequestEntity re = new StringRequestEntity(message, "InteropOperation", "UTF-8");

			postMethod.setRequestEntity(re);

			/* Here we will set the gateway request type header depending on what
             * operation is being processed.
				 */
			if ( op.getOperationName().equals("getSupportedTypeInfo") )
			{
				//Set the request type as SyncRuleEditorRequest
				postMethod.addRequestHeader("GatewayRequestType", "SyncRuleEditorRequest");
			}
			else if( op.getOperationName().startsWith("retrieve")){
				//Set the request type as RetrieveRequest for record retrieve requests
				postMethod.addRequestHeader("GatewayRequestType", "RetrieveRequest");
			}

			httpClient.executeMethod(postMethod);
			// A 403 is not treated as a failure here: its body is parsed like a 200, so a
			// serialized exception in it reaches the caller. A 401 gets its own message; any other
			// status, for example 500, is reported with the code bound into the message.
			if ((postMethod.getStatusCode() != HttpStatus.SC_OK) && (postMethod.getStatusCode() != HttpStatus.SC_FORBIDDEN))
			{
				if (postMethod.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					throw new InteropException(Messages.getClientString("InteropClient.ERROR_UNAUTHORIZED"));
				}
				else
				{
					throw new InteropException(NLS.bind(Messages.getClientString("InteropClient.ERROR_SERVER_ERROR"),
							postMethod.getStatusCode()));
				}
			}

			return parseReturnValue(postMethod);
		}
		catch (ERException e)
		{
			throw e;
		}
		catch (InteropException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InteropException(e);
		}
		finally
		{
			// Runs on every path so the pooled connection returns to the manager even when the
			// status check or parsing throws.
			postMethod.releaseConnection();
		}
  }

	/**
	 * Synchronized because it reads and writes the shared interopClients map. A client is reused
	 * only when URI, user and password all match; otherwise a new one replaces the cached entry.
	 * For example, two calls with a null password both compare against EMPTY and share one client,
	 * while a changed password builds and caches a new client for the same URI.
	 */
	public static synchronized InteropClient getInteropClient(String gatewayURI, String userId, String password)
	{
		if (gatewayURI == null)
		{
			throw new IllegalArgumentException("gateway must not be null");
		}
		// cached clients store null credentials as EMPTY
		String effectiveUserId = (userId != null) ? userId : EMPTY;
		String effectivePassword = (password != null) ? password : EMPTY;
		InteropClient client = interopClients.get(gatewayURI);
		if ( (client == null) || (!client.userId.equals(effectiveUserId)) || (!client.password.equals(effectivePassword)) )
		{
			client = new InteropClient(gatewayURI, userId, password);
			interopClients.put(gatewayURI, client);
		}
		return client;
	}

    @Override
    public String storeContent(String uniqueId, String attachmentFieldName,
                                    Map<String, Object> properties, String repositoryURI, String projectAreaId) throws InteropException {
        PostMethod postMethod = new PostMethod(interopGatewayURI);
        try
        {
            // The attachment bytes come from the INPUTSTREAM_PROPERTY entry and are streamed as
            // the body; metadata travels in headers rather than in a serialized operation.
            InputStream is = (InputStream) properties.get("INPUTSTREAM_PROPERTY");
     		RequestEntity re = new InputStreamRequestEntity(is, "Attachment");

    		postMethod.setRequestEntity(re);
    		// Header values are URL-encoded so text with spaces or non-ASCII characters fits in a
    		// header; a null value stays null.
    		postMethod.addRequestHeader("ParentObjectURI", encodeHeaderValue(uniqueId));
    		postMethod.addRequestHeader("ExternalRepositoryURI", encodeHeaderValue(repositoryURI));
    		postMethod.addRequestHeader("ProjectAreaId", encodeHeaderValue(projectAreaId));
    		postMethod.addRequestHeader("AttachmentFieldName", encodeHeaderValue(attachmentFieldName));
    		postMethod.addRequestHeader("AttachmentFileName", encodeHeaderValue((String) properties.get("file-name")));
    		postMethod.addRequestHeader("description", encodeHeaderValue((String) properties.get("description")));

            try {
                httpClient.executeMethod(postMethod);
                // Unlike executeOperation, any status other than 200, including 403, is an error
                // here.
                if (postMethod.getStatusCode() != HttpStatus.SC_OK)
                {
                    throw new InteropException(NLS.bind(Messages.getServerString("InteropClient.ERROR_SERVER_ERROR"),
                            postMethod.getStatusCode())); //$NON-NLS-1$
                }

                // An empty body means the gateway returned no value, and null is returned.
                if (postMethod.getResponseContentLength() == 0) {
                    return null;
                }
                is = postMethod.getResponseBodyAsStream();
                IInteropOperationReturn returnObject = new InteropOperationReturnClient();
                returnObject.deSerialize(new InputStreamReader(is, utf8));
                // the returned value may be an exception thrown during processing
                Object returnValue = returnObject.getReturnValue();
                if (returnValue instanceof Exception) {
                    throw (Exception)returnValue;
                } else {
                    // The reply value is cast to String; a deserialized ERException is not
                    // rethrown as such but wrapped by the catch below, since this method declares
                    // only InteropException.
                    return (String) returnValue;
                }
            }
            catch (InteropException e) {
                throw e;
            }
            catch (Exception e) {
                throw new InteropException(e);
            }
        }
        finally
        {
            postMethod.releaseConnection();
        }
     }

	public String storeContent(String uniqueId, String attachmentFieldName,
									Map<String, Object> properties, String repositoryURI) throws InteropException
	{
		// Sends null as the project area, which encodeHeaderValue passes through unchanged.
		return storeContent(uniqueId, attachmentFieldName, properties, repositoryURI, null);
	}


	public void connectToRepository(String userId, String password,
									String url) throws InteropException {
		try {
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("connectToRepository");
			// Parameters are positional: user, password, URL. An ERException from the gateway is
			// wrapped, because this method declares only InteropException.
			List<String> parameters = new ArrayList<String>();
			parameters.add(userId);
			parameters.add(password);
			parameters.add(url);
			op.setParameters(parameters);
			executeOperation(op);
		}
		catch (InteropException e) {
			throw e;
		}
		catch (ERException e) {
			throw new InteropException("No ERException possible from connectToRepository", e);
		}
		catch (Exception e) {
			throw new InteropException(e);
		}
	}

	public void connectToRepositoryLocal(InteropConnectionInfo connectionInfo) throws InteropException {
		throw new InteropException("Cannot connect to a remote CQGateway using this method");
	}



	@SuppressWarnings("unchecked")
	public Map<String, ?> create(String typeName,
							Map<String, ?> properties,
							List<String> requestedPropertyNames,
							Boolean suppressIncomingSync,
							String url) throws InteropException, ERException {
		throw new UnsupportedOperationException("Not Implemented, yet");
}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, ?> create(String typeName,
									Map<String, Object> properties,
									List<String> requestedPropertyNames,
									String uniqueId,
									String sourceInfo,
									String url)	throws InteropException, ERException
	{
		try
		{
			// Sends six positional parameters in the order typeName, properties, requested names,
			// uniqueId, sourceInfo, url; a reply that is not a Map fails the cast and is wrapped
			// in InteropException.
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("create");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(typeName);
			parameters.add(properties);
			parameters.add(requestedPropertyNames);
			parameters.add(uniqueId);  // can be null
			parameters.add(sourceInfo);
			parameters.add(url);
			op.setParameters(parameters);
			// cast to Map, as IInteropOperation has no concept of typed collections
			return (Map) executeOperation(op);
		}
		catch (InteropException e)
		{
			throw e;
		}
		catch (ERException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InteropException(e);
		}
	}

	@Override
	public void suspendSynchronization(String projectAreaId, String URL) throws InteropException {
		try {
			// Sends projectAreaId then URL; any reply value is discarded.
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("suspendSynchronization");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(projectAreaId);
			parameters.add(URL);
			op.setParameters(parameters);
			executeOperation(op);
		}
		catch (InteropException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InteropException(e);
		}
	}

	@Override
	public void resumeSynchronization(String projectAreaId, String URL) throws InteropException {
		try {
			// Same two-parameter shape as suspendSynchronization, differing only in the operation
			// name.
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("resumeSynchronization");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(projectAreaId);
			parameters.add(URL);
			op.setParameters(parameters);
			executeOperation(op);
		}
		catch (InteropException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InteropException(e);
		}
	}

	@Override
	public String getJazzServerCredentials() throws InteropException {
		try {
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("getJazzServerCredentials");
			List<Object> parameters = new ArrayList<Object>();
			// Sends an empty parameter list; the reply is cast to String, and null is returned
			// when the body is empty.
			op.setParameters(parameters);
			return (String) executeOperation(op);
		}
		catch (InteropException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InteropException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, ?> update(String typeName,
			Map<String, Object> properties,
			List<String> requestedPropertyNames,
			String source,
			String uniqueId,
			String url,
			Boolean fullState
			)	throws InteropException, ERException
	{
		try
		{
			// Seven positional parameters with fullState last; the order must match what the
			// gateway reads.
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("update");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(typeName);
			parameters.add(properties);
			parameters.add(requestedPropertyNames);
			parameters.add(source);
			parameters.add(uniqueId);  // can be null
			parameters.add(url);
			parameters.add(fullState);
			op.setParameters(parameters);
			// cast to Map, as IInteropOperation has no concept of typed collections
			return (Map) executeOperation(op);
		}
		catch (InteropException e)
		{
			throw e;
		}
		catch (ERException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InteropException(e);
		}
	}

	public Map<String, ?> update(String typeName,
			Map<String, Object> properties,
			List<String> requestedPropertyNames,
			String source,
			String uniqueId,
			String uri
			)	throws InteropException, ERException
	{
		// Defaults fullState to true.
		return update(typeName, properties, requestedPropertyNames, source, uniqueId, uri, true);
	}

	@Override
	public void delete(String typeName,
							String uniqueId,
							String url
							) throws InteropException
	{
		try
		{
			// The reply value is ignored; an ERException from the gateway is wrapped since only
			// InteropException is declared.
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("delete");
			List<String> parameters = new ArrayList<String>();
			parameters.add(typeName);
			parameters.add(uniqueId);
			parameters.add(url);
			op.setParameters(parameters);
			executeOperation(op);
		}
		catch (InteropException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InteropException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, ?> retrieve(String typeName,
									Collection<String> propertyNames,
									String uniqueId,
									String url)
		throws ERException, InteropException
	{
		try
		{
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("retrieve");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(typeName);
			// Copies the names into an ArrayList so the serialized parameter is a List whatever
			// Collection the caller passes; a null collection throws NullPointerException, which
			// is wrapped.
			parameters.add(new ArrayList(propertyNames));
			parameters.add(uniqueId);
			parameters.add(url);
			op.setParameters(parameters);
			// cast to Map, as IInteropOperation has no concept of typed collections
			return (Map) executeOperation(op);
		}
		catch (InteropException e)
		{
			throw e;
		}
		catch (ERException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InteropException(e);
		}
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, ?> retrieveByUniqueProperty(String typeName,
									Collection<String> requestedPropertyNames,
									String propertyName,
									String value,
									String url)
		throws ERException, InteropException
	{
		try
		{
			IInteropOperation op = new InteropOperationClient();
			// Looks up a record by matching propertyName to value; executeOperation tags it
			// RetrieveRequest because the name starts with retrieve.
			op.setOperationName("retrieveByUniqueProperty");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(typeName);
			parameters.add(new ArrayList(requestedPropertyNames));
			parameters.add(propertyName);
			parameters.add(value);
			parameters.add(url);
			op.setParameters(parameters);
			// cast to Map, as IInteropOperation has no concept of typed collections
			return (Map) executeOperation(op);
		}
		catch (InteropException e)
		{
			throw e;
		}
		catch (ERException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InteropException(e);
		}
	}



	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, ?>> retrieveByType(String typeName,
						Collection<String> propertyNames,
						String url)
	throws ERException, InteropException
	{
		try
		{
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("retrieveByType");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(typeName);
			parameters.add(new ArrayList(propertyNames));
			parameters.add(url);
			op.setParameters(parameters);
			// cast to List<Map>, as IInteropOperation has no concept of typed collections
			return (List) executeOperation(op);
	  }
	  catch (InteropException e)
	  {
		  throw e;
	  }
	  catch (ERException e)
	  {
		  throw e;
	  }
	  catch (Exception e)
	  {
		  throw new InteropException(e);
	  }
	}

	@Override
	public Object[] getSupportedTypeInfo(String url) throws InteropException {
		try
		{
			IInteropOperation op = new InteropOperationClient();
			// This name makes executeOperation add the SyncRuleEditorRequest header; the reply
			// must be an Object array or the cast fails and is wrapped.
			op.setOperationName("getSupportedTypeInfo");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(url);
			op.setParameters(parameters);
			// cast to Object[], as IInteropOperation has no concept of typed collections
			return (Object[]) executeOperation(op);
		}
	  catch (InteropException e)
	  {
		  throw e;
	  }
	  catch (Exception e)
	  {
		  throw new InteropException(e);
	  }
	}

	private HttpClient createHttpClient(String gatewayUri)
	{
        // Prevents a second call from replacing the client built for this instance.
        if ( httpClient != null )
        {
            throw new IllegalStateException("httpClient already created"); //$NON-NLS-1$
        }

        // repository configuration
        URL url;
        try {
			url = new URL(gatewayUri);
		} catch (MalformedURLException e) {
			// A malformed URI surfaces as IllegalArgumentException without a message.
			throw new IllegalArgumentException();
		}

        final String repoProtocol = url.getProtocol();
        final String repoHost = url.getHost();
        int defaultPort = url.getDefaultPort();
        int repoPort = url.getPort();
        // Only the path is kept for the PostMethod; the query string of the URI is dropped.
        interopGatewayURI = url.getPath();

		if (-1 == repoPort) {
			repoPort = url.getDefaultPort();
		}

        // sanity checks
        if (repoProtocol == null) {
            throw new IllegalArgumentException();
        }
        if (repoHost == null) {
            throw new IllegalArgumentException();
        }
        if (-1 == repoPort) {
            repoPort = defaultPort;
        }

        // manager parameters
        HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
        // Allows up to 1000 concurrent connections to the gateway host, which is also the overall
        // cap.
        connectionManagerParams.setDefaultMaxConnectionsPerHost(1000);
        connectionManagerParams.setMaxTotalConnections(1000);
        connectionManagerParams.setTcpNoDelay( true );
        connectionManagerParams.setLinger( -1 );
        connectionManagerParams.setStaleCheckingEnabled( true );

        // default is 0
        connectionManagerParams.setConnectionTimeout( 20 * 60 * 1000 ); // 20 minutes
        connectionManagerParams.setSoTimeout( 20 * 60 * 1000 ); // 20 minutes

        // connection manager
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.setParams(connectionManagerParams);

        // host configuration
        HostConfiguration hostConfiguration = new HostConfiguration();
        // Any scheme other than https, compared ignoring case, is treated as http.
        if ("https".equalsIgnoreCase(repoProtocol)) {  //$NON-NLS-1$
			hostConfiguration.setHost(repoHost, repoPort, "https");
        } else {
			hostConfiguration.setHost(repoHost, repoPort, "http");
        }
        // okay, now create the client
        httpClient = new HttpClient(connectionManager);
        httpClient.setHostConfiguration(hostConfiguration);

        // and set our credentials
        TransportAuthUtil.setCredentials(httpClient,
                        new AuthScope(repoHost, repoPort, AuthScope.ANY_REALM),
                        userId, password);

        return httpClient;
    }


	public String requestEntityType(Object provider) {
		// Chooses by the provider's runtime class name: a name containing Service, such as one
		// ending in ContentService, selects the service entity class; anything else gives the
		// empty-string constant. A null provider throws NullPointerException.
		String className = provider.getClass().getName();
		if(className.contains("Service")){
			return "com.ibm.team.interop.service.managers.clearquest.ContentRequestEntityForService";
		}
		else{
			return CQInteropConstants.EMPTY_STRING;
		}
	}



	public Object getConnection(String x, boolean y) {
		return null;
	}

	private String encodeHeaderValue(String value) {
		if (value == null) {
			return null;
		}

		try {
			// Uses form encoding, so a file name like my report.txt becomes my+report.txt; if the
			// charset were rejected the raw value is returned.
			return URLEncoder.encode(value, utf8.name());
		} catch (UnsupportedEncodingException e) {
			// fall back to the unencoded value
		}

		return value;
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void addOslcLinkToCqRecord(String cqRecordUri, String workItemId, String jazzUrl) throws InteropException {
		try {
			// Three positional parameters: record URI, work item id, Jazz URL; any reply value is
			// ignored.
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("addOslcLinkToCqRecord");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(cqRecordUri);
			parameters.add(workItemId);
			parameters.add(jazzUrl);
			op.setParameters(parameters);
			executeOperation(op);
		}
		catch (InteropException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InteropException(e);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getInfoToCreateOslcLinks(String cqRecordUri) throws InteropException {
		try {
			IInteropOperation op = new InteropOperationClient();
			op.setOperationName("getInfoToCreateOslcLinks");
			List<Object> parameters = new ArrayList<Object>();
			parameters.add(cqRecordUri);
			op.setParameters(parameters);
			// The reply is cast to a String-to-String map; its entries are not checked.
			return (Map<String, String>)executeOperation(op);
		}
		catch (InteropException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InteropException(e);
		}
	}


    public static final String ERSTAZ_SERVER_URI_SYSTEM_PROPERTY_NAME = "com.ibm.rational.interop.cq.server.uri";

	/** maps gateway URIs to a previously instantiated InteropClient object */
    private static Map<String,InteropClient> interopClients = new HashMap<String,InteropClient>();

	/** EMPTY is defined to be an empty String */
	private static String EMPTY = new String();



}

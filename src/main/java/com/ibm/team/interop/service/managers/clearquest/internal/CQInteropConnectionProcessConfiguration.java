package com.ibm.team.interop.service.managers.clearquest.internal;

import com.ibm.team.interop.common.IExternalRepositoryConnection;
import com.ibm.team.interop.service.managers.clearquest.common.InteropConnectionInfo;

//
// Class for specifying configuration information required to establish a
// connection between a ClearQuest Gateway and the repository.
//
// The external repository connection URL optionally specifies the db set
// followed by the db name.
//
// The format for the string is:
// http://<gateway>:<port>/<context>[?dbSet=<dbset>&db=<db>]
//
// If the db parameters are required and have not been correctly
// specified in the external connection, an exception will be thrown.
//
public class CQInteropConnectionProcessConfiguration implements InteropConnectionInfo {

	public CQInteropConnectionProcessConfiguration(IExternalRepositoryConnection externalConnection) {
		if (externalConnection == null) {
			throw new RuntimeException(Messages.getClientString("CQInteropConnectionProcessConfiguration.ERROR_MISSING_EXTERNAL_CONNECTION")); //$NON-NLS-1$
		}
		String connectionInfo = externalConnection.getConnectionInfo();
		if (connectionInfo == null || connectionInfo.length() == 0) {
			throw new RuntimeException(Messages.getClientString("CQInteropConnectionProcessConfiguration.ERROR_EMPTY_EXTERNAL_CONNECTION_INFO")); //$NON-NLS-1$
		}

		int index = connectionInfo.indexOf("?dbSet="); //$NON-NLS-1$
		if (index < 0) {
			if (!cqDbSetDbNameUnspecifiedOk) {
				throw new RuntimeException("CQ gateway URL must include db parameters");
			}
			else {
				m_gatewayURI = connectionInfo;
			}
		}
		else {
			m_gatewayURI = connectionInfo.substring(0, index);
			//  Looking for  &db=
			int index2 = connectionInfo.indexOf("&db=", index+1); //$NON-NLS-1$
			// When "&db=" is missing, both names stay null, so getConnectionURI returns null while
			// the flag allows it.
			if (index2 < 0) {
				if (!cqDbSetDbNameUnspecifiedOk) {
					throw new RuntimeException("db parameter format must be: ?dbSet=foo&db=bar");
				}
			}
			else {
				m_dbSetName = connectionInfo.substring(index + "?dbSet=".length(), index2); //$NON-NLS-1$
				m_dbName = connectionInfo.substring(index2 + "&db=".length()); //$NON-NLS-1$
			}
		}

		m_userId = externalConnection.getUsername();
		m_password = externalConnection.getPassword();
	}
    
    public String getUserId() {
        return m_userId;
    }
    
    public String getPassword() {
        return m_password;
    }
    
    /**
     * Example: db set "S" and db "D" give "S/D".
     */
    public String getConnectionURI() { 
    	if (m_dbSetName != null && m_dbName != null) {
    		return m_dbSetName + "/" + m_dbName;
    	}
    	else if (cqDbSetDbNameUnspecifiedOk) {
    		return null;
    	}
    	else {
			throw new RuntimeException("CQ gateway URL must include db parameters");
    	}
    }
    
    public String getGatewayURI() { return m_gatewayURI; }

	public boolean isLoggedIn() {
		return m_loggedIn;
	}

	public void setLoggedIn(boolean in) {
		m_loggedIn = in;
	}

    private String m_userId = null;
    
    private String m_password = null;
    
    private String m_dbSetName = null;
    
    private String m_dbName = null;
    
    private String m_gatewayURI = null;
    
    private boolean m_loggedIn = false;

	/**
	 * Decides whether missing db parameters throw. Both the constructor and getConnectionURI read
	 * it.
	 */
	private static boolean cqDbSetDbNameUnspecifiedOk = true;
}

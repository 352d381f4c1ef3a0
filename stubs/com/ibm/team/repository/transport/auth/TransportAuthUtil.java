// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.transport.auth;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

public class TransportAuthUtil {

    /** Sets the credentials for the scope, sent with the first request already. */
    public static void setCredentials(HttpClient client, AuthScope scope, String userId, String password) {
        client.getState().setCredentials(scope, new UsernamePasswordCredentials(userId, password));
        client.getParams().setAuthenticationPreemptive(true);
    }
}

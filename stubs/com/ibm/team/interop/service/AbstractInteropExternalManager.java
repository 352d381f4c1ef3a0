// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service;

import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.repository.service.AbstractService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractInteropExternalManager extends AbstractService {

    /** The URIs joined with one space. */
    public static String encodeReferenceCollection(Collection<URI> uris) {
        StringBuilder result = new StringBuilder();
        for (URI uri : uris) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(uri.toASCIIString());
        }
        return result.toString();
    }

    /** The URIs of a value split on whitespace; null gives an empty list. */
    public static List<URI> decodeReferences(String value, String propertyName, boolean single) {
        List<URI> result = new ArrayList<URI>();
        if (value != null) {
            for (String each : value.trim().split("\\s+")) {
                if (each.length() > 0) {
                    result.add(URI.create(each));
                }
            }
        }
        return result;
    }

    /** The host calls this after a sync rule was saved. */
    public void syncRuleChanged(ISyncRule syncRule) {
    }
}

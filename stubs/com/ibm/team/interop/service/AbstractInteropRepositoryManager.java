// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;

import host.Content;

public abstract class AbstractInteropRepositoryManager {

    /** The content's UUID value and length, joined by ';'. */
    public static String encodeContentDescriptor(IContent content) {
        return content.getContentId().getUuidValue() + ';' + content.getRawLength();
    }

    public static IContent decodeContentDescriptor(String descriptor) {
        int separator = descriptor.indexOf(';');
        return new Content(UUID.valueOf(descriptor.substring(0, separator)), Long.parseLong(descriptor.substring(separator + 1)));
    }
}

// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service;

import java.net.URI;

/** Creates, reads and updates the objects of an external repository for the host. */
public interface IInteropExternalManager {

    class CreationInfo {

        private final URI uri;

        public CreationInfo(URI uri) {
            this.uri = uri;
        }

        /** The object was created, but a later step failed; the host's part here only needs the URI. */
        public CreationInfo(URI uri, RuntimeException exception) {
            this(uri);
        }

        public URI getUri() {
            return uri;
        }
    }
}

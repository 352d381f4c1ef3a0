// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service;

import java.net.URI;

/** Creates, reads and updates the objects of an external repository for the host. */
public interface IInteropExternalManager {

    class CreationInfo {

        private final URI uri;

        private final RuntimeException exception;

        public CreationInfo(URI uri) {
            this(uri, null);
        }

        /** The object was created, but a later step failed. */
        public CreationInfo(URI uri, RuntimeException exception) {
            this.uri = uri;
            this.exception = exception;
        }

        public URI getUri() {
            return uri;
        }

        public RuntimeException getException() {
            return exception;
        }
    }
}

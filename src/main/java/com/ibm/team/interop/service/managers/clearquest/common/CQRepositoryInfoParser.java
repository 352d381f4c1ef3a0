/*
 * Turns CQ type identifiers into record type names. External type names lose a fixed prefix.
 * Record URIs must start with one of two accepted prefixes; the rest is URL-decoded as UTF-8, cut
 * at its last '@' and split on slashes. A static accessor hands out one shared instance, and
 * neither method keeps state between calls.
 */
package com.ibm.team.interop.service.managers.clearquest.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/**
 * Derives CQ record type names from external type names ("com.ibm.rational.clearquest.Defect")
 * and from record URIs ("CQ:cq.record:" followed by the URL-encoded "Defect/id@dbSet/db").
 */
public class CQRepositoryInfoParser {

    public static final String EXTERNAL_TYPE_NAME_PREFIX = "com.ibm.rational.clearquest."; //$NON-NLS-1$

    /**
     * A record URI may start with either prefix; whichever one matches is cut off before the rest
     * is decoded.
     */
    private static final String[] URI_PREFIXES = { "CQ:cq.record:", "CQ:cq.repo.cq-record:" }; //$NON-NLS-1$ //$NON-NLS-2$

    private static final String ATTACHMENTS_TYPE_NAME = "attachments"; //$NON-NLS-1$

    private static final CQRepositoryInfoParser parser = new CQRepositoryInfoParser();

    public static CQRepositoryInfoParser getCQRepositoryInfoParser() {
        return parser;
    }

    public String deriveCQRecordTypeNameFromExternalTypeName(String externalTypeName) throws InteropException {
        // Null and names without the prefix are refused with InteropException rather than being
        // cut at a wrong offset.
        if (externalTypeName == null || !externalTypeName.startsWith(EXTERNAL_TYPE_NAME_PREFIX)) {
            throw new InteropException("Not a CQ type name: " + externalTypeName); //$NON-NLS-1$
        }
        return externalTypeName.substring(EXTERNAL_TYPE_NAME_PREFIX.length());
    }

    /**
     * Example: "Defect/SAMPL00000001/Attachments/a.txt@Set/SAMPL" with the attachment field
     * "Attachments" gives "attachments"; "Defect/SAMPL00000001@Set/SAMPL" gives "Defect".
     */
    public String deriveCQRecordTypeNameFromURI(URI uri, String attachmentFieldName) throws InteropException {
        // toASCIIString keeps the percent-encoding, so the decoding below runs exactly once, on
        // the text after the prefix.
        String uriString = uri.toASCIIString();
        for (String prefix : URI_PREFIXES) {
            if (uriString.startsWith(prefix)) {
                String path;
                try {
                    path = URLDecoder.decode(uriString.substring(prefix.length()), "UTF-8"); //$NON-NLS-1$
                } catch (UnsupportedEncodingException e) {
                    throw new InteropException(e);
                }
                // The last '@' is used, so an '@' inside a record path such as an attachment's
                // file name stays in the path. A path without '@' is kept whole.
                int at = path.lastIndexOf('@');
                if (at >= 0) {
                    path = path.substring(0, at);
                }
                String[] segments = path.split("/"); //$NON-NLS-1$
                // Only an attachment URI has the field name as its third segment. A plain record
                // URI has at most two segments before the '@', so it falls through to its first
                // segment.
                if (segments.length > 2 && segments[2].equals(attachmentFieldName)) {
                    return ATTACHMENTS_TYPE_NAME;
                }
                return segments[0];
            }
        }
        // Reached when no prefix matched.
        throw new InteropException("Not a CQ record URI: " + uriString); //$NON-NLS-1$
    }
}

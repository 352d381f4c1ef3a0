/*
 * Checks how CQRepositoryInfoParser gets a ClearQuest record type name, both from an external type
 * name carrying the com.ibm.rational.clearquest. prefix and from record URIs. Each URI path is
 * URL-encoded under a CQ scheme prefix, and two prefix forms are tried. Names without the prefix
 * and URIs of another scheme throw InteropException.
 */
package com.ibm.team.interop.service.managers.clearquest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CQRepositoryInfoParserTest {

    private final CQRepositoryInfoParser parser = CQRepositoryInfoParser.getCQRepositoryInfoParser();

    private static URI uri(String prefix, String path) {
        return URI.create(prefix + URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    @Test
    public void typeNamesComeFromExternalTypeNamesAndUris() throws Exception {
        assertEquals("Defect", parser.deriveCQRecordTypeNameFromExternalTypeName("com.ibm.rational.clearquest.Defect"));
        assertThrows(InteropException.class, () -> parser.deriveCQRecordTypeNameFromExternalTypeName("Defect"));

        // The record type is the path part before the first slash, for both the cq.record and
        // cq.repo.cq-record prefixes.
        assertEquals("Defect", parser.deriveCQRecordTypeNameFromURI(uri("CQ:cq.record:", "Defect/SAMPL00000001@Set/SAMPL"), "Attachments"));
        assertEquals("Product", parser.deriveCQRecordTypeNameFromURI(uri("CQ:cq.repo.cq-record:", "Product/SAMPL00000002@Set/SAMPL"), "Attachments"));
        // a file name with '@' and '/' in the db part: the last '@' cuts
        URI attachment = uri("CQ:cq.record:", "Defect/SAMPL00000001/Attachments/me@home.txt@Set/SAMPL");
        // When the field after the record id equals the name passed in, the result is the
        // lowercased attachments type; with another name, Files, it stays the record's type,
        // Defect.
        assertEquals("attachments", parser.deriveCQRecordTypeNameFromURI(attachment, "Attachments"));
        assertEquals("Defect", parser.deriveCQRecordTypeNameFromURI(attachment, "Files"));
        assertThrows(InteropException.class, () -> parser.deriveCQRecordTypeNameFromURI(URI.create("http://host/Defect"), "Attachments"));
    }
}

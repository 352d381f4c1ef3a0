/*
 * Tests CQExternalManager against the shared stub gateway and host fixtures. The tests cover
 * listing types, finding a record by a field, reading fields, references and attachment records,
 * and creating and updating Defects with notes, a product reference and attachments. They also
 * cover merging and comparing values, sync-rule matching, suspend and resume, linking a record to
 * a work item, credential handoff, error reporting, and sharing one client per gateway address.
 * Records made directly through the gateway client are read back through the manager, and records
 * made through the manager are read back through the client. Each path is thus checked against the
 * other.
 */
package com.ibm.team.interop.service.managers.clearquest;

import static com.ibm.team.interop.service.managers.clearquest.Fixture.DEFECT;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.client;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.connection;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.gateway;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.messages;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.projectArea;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.team.interop.common.dto.ITypeInfoDTO;
import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.interop.service.managers.clearquest.internal.InteropClient;
import com.ibm.team.interop.service.managers.workitem.SimpleNoteEntry;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import host.Items;
import host.Links;

public class CQExternalManagerTest {

    /**
     * "Product.Name" reads a field through the Product reference. "StateResolution" joins State
     * and Resolution with a slash, for example "Resolved/Fixed", as the tests below check.
     */
    private static final List<String> DEFECT_PROPERTIES = List.of("Headline", "StateResolution", "Product", "Product.Name", "Notes_Log", "Attachments");

    private final CQExternalManager manager = new CQExternalManager();

    /**
     * Builds a Notes_Log value by concatenating one SimpleNoteEntry per text, all with the same
     * author. noteTexts parses such a log back into bare texts, so assertions ignore each note's
     * header.
     */
    private static String log(String... texts) {
        StringBuilder log = new StringBuilder();
        for (String each : texts) {
            log.append(new SimpleNoteEntry("someone", null, each));
        }
        return log.toString();
    }

    private static List<String> noteTexts(Object log) {
        List<String> texts = new ArrayList<String>();
        for (SimpleNoteEntry each : SimpleNoteEntry.parseContents((String) log)) {
            texts.add(each.getText());
        }
        return texts;
    }

    /**
     * Reads straight through the client from the SAMPL database in CQSet, bypassing the manager,
     * to see what the gateway actually stored.
     */
    private static Map<String, ?> retrieve(String type, Object uri, String... names) throws Exception {
        return client().retrieve(type, List.of(names), (String) uri, "CQSet/SAMPL");
    }

    /** A Defect made through createObject, and the state it returned. */
    private Map<String, Object> createDefect(String product, String attachments, String... notes) {
        // The product is given only by name. The tests show that the manager then finds the
        // Product record with that name, or creates it, and stores it as the reference.
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("Headline", unique("Printing fails "));
        state.put("StateResolution", "Resolved/Fixed");
        state.put("Product.Name", product);
        state.put("Notes_Log", log(notes));
        state.put("Attachments", attachments);
        Map<String, Object> returned = new HashMap<String, Object>();
        URI uri = manager.createObject(DEFECT, state, returned, new ArrayList<String>(DEFECT_PROPERTIES), connection, projectArea).getUri();
        assertEquals(uri.toString(), returned.get("@@uniqueId@@"));
        return returned;
    }

    @Test
    public void listsTheGatewaysTypesLessUsers() {
        Map<String, ITypeInfoDTO> types = new HashMap<String, ITypeInfoDTO>();
        // Keyed by name so that the set of offered types can be compared whatever order they
        // arrive in. The users type is absent, although the gateway has it.
        for (ITypeInfoDTO each : manager.getSupportedTypeInfo(connection)) {
            types.put(each.getName(), each);
        }
        assertEquals(Set.of(DEFECT, "com.ibm.rational.clearquest.Product", "com.ibm.rational.clearquest.attachments"), types.keySet());
        Map<String, Items.PropertyInfo> defect = new HashMap<String, Items.PropertyInfo>();
        // The DTO's properties are the host's Items.PropertyInfo objects, so the cast exposes the
        // identifier, reference type and allowed-values fields checked below.
        types.get(DEFECT).getProperties().forEach(each -> defect.put(((Items.PropertyInfo) each).name, (Items.PropertyInfo) each));
        assertTrue(defect.get("id").identifier);
        assertEquals("com.ibm.rational.clearquest.Product", defect.get("Product").referenceTypeName);
        assertEquals(List.of("Submitted", "Opened", "Resolved", "Closed"), defect.get("State").allowedValues);
    }

    @Test
    public void findsARecordByItsHeadline() throws Exception {
        String headline = unique("Find me ");
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("Headline", headline);
        // Created through the client with no requested properties; only the returned unique id is
        // needed.
        Object uri = client().create("Defect", state, List.of(), null, null, "CQSet/SAMPL").get("@@uniqueId@@");

        Map<String, Object> found = new HashMap<String, Object>();
        // findObject returns the URI of the record whose Headline matches and fills found with the
        // requested fields. An unmatched value gives null, and so does an empty one.
        assertEquals(URI.create((String) uri), manager.findObject(DEFECT, "Headline", state, found, List.of("Headline"), connection));
        assertEquals(headline, found.get("Headline"));
        assertNull(manager.findObject(DEFECT, "Headline", Map.of("Headline", unique("Nobody ")), new HashMap<String, Object>(), List.of("Headline"), connection));
        assertNull(manager.findObject(DEFECT, "Headline", Map.of("Headline", ""), new HashMap<String, Object>(), List.of("Headline"), connection));
    }

    @Test
    public void readsFieldsStateResolutionReferencesAndAttachmentContent() throws Exception {
        Map<String, Object> product = new HashMap<String, Object>();
        product.put("Name", unique("Widget"));
        // The product is made first so that its unique id can be stored as the Defect's Product
        // reference.
        Object productUri = client().create("Product", product, List.of("Name"), null, null, "CQSet/SAMPL").get("@@uniqueId@@");
        Map<String, Object> defect = new HashMap<String, Object>();
        defect.put("Headline", "Crash");
        defect.put("State", "Resolved");
        defect.put("Resolution", "Fixed");
        defect.put("Product", productUri);
        URI uri = URI.create((String) client().create("Defect", defect, List.of(), null, null, "CQSet/SAMPL").get("@@uniqueId@@"));

        // "State/Product.Name" shows that a compound name joins the values of its two parts with a
        // slash. The loop checks that both getState overloads give the same values.
        List<String> names = List.of("Headline", "StateResolution", "Product", "Product.Name", "State/Product.Name");
        for (Map<?, ?> state : List.of(manager.getState(uri, names, connection), manager.getState(uri, names, connection, projectArea))) {
            assertEquals("Crash", state.get("Headline"));
            assertEquals("Resolved/Fixed", state.get("StateResolution"));
            assertEquals(product.get("Name"), state.get("Product.Name"));
            assertEquals("Resolved/" + product.get("Name"), state.get("State/Product.Name"));
        }

        Items.Attachment attachment = Fixture.attachment("log.txt", "boom".getBytes(StandardCharsets.UTF_8));
        // The Attachments value returned on create is itself a record URI. Reading it as an
        // attachments record gives the file name, and a Content value that starts with the UUID of
        // the attachment's content item.
        Map<String, Object> created = createDefect(unique("Widget"), Fixture.attachmentsValue(attachment));
        Map<?, ?> attachmentState = manager.getState(URI.create((String) created.get("Attachments")), List.of("file-name", "description", "Content"), connection);
        assertEquals("log.txt", attachmentState.get("file-name"));
        assertEquals(attachment.getContent().getContentId().getUuidValue() + ";4", attachmentState.get("Content"));

        // A Defect id with no record behind it. getState reports the gateway's failure as a
        // RuntimeException whose collected messages say it "was not found".
        URI missing = URI.create("CQ:cq.record:" + URLEncoder.encode("Defect/NONE@CQSet/SAMPL", StandardCharsets.UTF_8));
        assertTrue(messages(assertThrows(RuntimeException.class, () -> manager.getState(missing, names, connection))).contains("was not found"));
    }

    @Test
    public void createsADefectWithReferenceNotesAndAttachments() throws Exception {
        String productName = unique("Gadget");
        byte[] bytes = "screen shot".getBytes(StandardCharsets.UTF_8);
        // Two notes force the manager to follow the create with one update, which the version
        // check below counts.
        Map<String, Object> created = createDefect(productName, Fixture.attachmentsValue(Fixture.attachment("shot.png", bytes)), "first note", "second note");

        assertEquals("Resolved/Fixed", created.get("StateResolution"));
        assertEquals(productName, created.get("Product.Name"));
        Map<String, ?> product = client().retrieveByUniqueProperty("Product", List.of("Name"), "Name", productName, "CQSet/SAMPL");
        assertEquals(product.get("@@uniqueId@@"), created.get("Product"));
        // A second Defect with the same product name gets the same Product reference rather than a
        // new Product record.
        assertEquals(product.get("@@uniqueId@@"), createDefect(productName, null).get("Product"));

        Map<String, ?> stored = retrieve("Defect", created.get("@@uniqueId@@"), "Notes_Log", "Attachments", "State", "Resolution");
        assertEquals(List.of("first note", "second note"), noteTexts(stored.get("Notes_Log")));
        assertEquals("Resolved", stored.get("State"));
        assertEquals("Fixed", stored.get("Resolution"));
        // The stored Attachments value equals the one the create returned, and the gateway holds
        // the original bytes under it.
        assertEquals(created.get("Attachments"), stored.get("Attachments"));
        assertArrayEquals(bytes, gateway.attachmentContent((String) stored.get("Attachments")));
        // created, one update for the second note, one attachment stored
        assertEquals("3", created.get("@@version@@"));
        assertEquals("3", stored.get("@@version@@"));

        // Attachments can't be created on their own; createObject returns null for that type. They
        // are stored through the owning record's Attachments value instead, as createDefect does.
        assertNull(manager.createObject("com.ibm.rational.clearquest.attachments", new HashMap<String, Object>(), new HashMap<String, Object>(), new ArrayList<String>(), connection, projectArea));
        assertFalse(manager.canCreateObject("com.ibm.rational.clearquest.attachments"));
        assertTrue(manager.canCreateObject(DEFECT));
    }

    @Test
    public void updatesNotesReferenceAndAttachmentsAndRefusesAStaleState() throws Exception {
        Items.Attachment first = Fixture.attachment("first.txt", new byte[] { 1 });
        Map<String, Object> created = createDefect(unique("Gadget"), Fixture.attachmentsValue(first), "first note", "second note");
        URI uri = URI.create((String) created.get("@@uniqueId@@"));
        String otherProduct = unique("Other");

        Map<String, Object> newState = new HashMap<String, Object>();
        // The new log repeats both old notes and adds a third. The stored log ends with exactly
        // three, so notes already present are not added twice.
        newState.put("Notes_Log", log("first note", "second note", "third note"));
        newState.put("Product.Name", otherProduct);
        // Replaces the one attachment with another. Afterwards a single attachment URI remains,
        // and the old attachment record can no longer be retrieved.
        newState.put("Attachments", Fixture.attachmentsValue(Fixture.attachment("second.txt", new byte[] { 2, 2 })));
        Map<String, Object> returned = new HashMap<String, Object>();
        // A copy of the created state serves as the old state, and its version matches the stored
        // one, so the update succeeds.
        assertTrue(manager.updateState(DEFECT, uri, newState, new HashMap<String, Object>(created), returned, new ArrayList<String>(DEFECT_PROPERTIES), connection, projectArea));

        Map<String, ?> stored = retrieve("Defect", uri.toString(), "Notes_Log", "Attachments", "Product");
        assertEquals(List.of("first note", "second note", "third note"), noteTexts(stored.get("Notes_Log")));
        assertEquals(otherProduct, returned.get("Product.Name"));
        assertEquals(client().retrieveByUniqueProperty("Product", List.of(), "Name", otherProduct, "CQSet/SAMPL").get("@@uniqueId@@"), stored.get("Product"));
        String[] attachments = ((String) stored.get("Attachments")).split(" ");
        assertEquals(1, attachments.length);
        assertEquals("second.txt", retrieve("attachments", attachments[0], "file-name").get("file-name"));
        assertNull(retrieve("attachments", created.get("Attachments"), "file-name"));
        assertEquals(stored.get("@@version@@"), returned.get("@@version@@"));

        Map<String, Object> current = new HashMap<String, Object>();
        // The created state is now behind the stored version, so the update is refused. current
        // receives the stored version and the original Headline, not "stale".
        assertFalse(manager.updateState(DEFECT, uri, new HashMap<String, Object>(Map.of("Headline", "stale")), new HashMap<String, Object>(created), current,
                new ArrayList<String>(List.of("Headline")), connection, projectArea));
        assertEquals(stored.get("@@version@@"), current.get("@@version@@"));
        assertEquals(created.get("Headline"), current.get("Headline"));
    }

    @Test
    public void mergesNotesAndReferenceLists() throws Exception {
        // Each side adds one note to the shared note "a". The merge keeps the shared note and both
        // additions, in the order a, b, c.
        Object merged = manager.mergeProperty("Notes_Log", log("a"), log("a", "b"), log("a", "c"), null);
        assertEquals(List.of("a", "b", "c"), noteTexts(merged));

        String a = "CQ:cq.record:A", b = "CQ:cq.record:B", c = "CQ:cq.record:C", d = "CQ:cq.record:D";
        // Taking the first value as the base: the base holds a and b, one side adds c, and the
        // other drops a and adds d. The result is therefore b, c and d.
        Object references = manager.mergeProperty("Product", a + " " + b, a + " " + b + " " + c, b + " " + d, null);
        assertEquals(Set.of(b, c, d), new HashSet<String>(Arrays.asList(((String) references).split(" "))));
        // An entry that isn't a CQ record URI makes the reference merge return null.
        assertNull(manager.mergeProperty("Product", a, a + " http://host/item", a, null));
    }

    @Test
    public void comparesNotesAttachmentsTextAndEmptyValues() throws Exception {
        // The note headers differ in user and time, and the lines end differently; only the note
        // text is compared, so these are equal. A second note makes the logs unequal.
        assertTrue(manager.equalProperty("Notes_Log", "==== cq-user 2026-01-01T00:00:00Z ====\nhello\n", "==== jazz-user ====\r\nhello\r\n", null));
        assertFalse(manager.equalProperty("Notes_Log", log("hello"), log("hello", "again"), null));

        String pending = Fixture.attachmentsValue(Fixture.attachment("pending.txt", new byte[] { 3 }));
        Object stored = createDefect(unique("Gadget"), pending).get("Attachments");
        // The host's pending attachment value equals the record URIs stored for it. An extra URI
        // on one side makes them unequal.
        assertTrue(manager.equalProperty("Attachments", pending, stored, null));
        assertFalse(manager.equalProperty("Attachments", pending, stored + " CQ:cq.record:X", null));

        // Plain text ignores the difference between CRLF and LF line ends, and a null value equals
        // an empty one.
        assertTrue(manager.equalProperty("Description", "line 1\r\nline 2", "line 1\nline 2", null));
        assertFalse(manager.equalProperty("Description", "line 1", "line 2", null));
        assertTrue(manager.equalProperty("Priority", null, "", null));
    }

    @Test
    public void aSyncRuleAppliesToUrisOfItsType() {
        // The rule matches by record type: a Defect URI applies and a Product URI doesn't. A rule
        // without an external type matches neither.
        URI defect = URI.create("CQ:cq.record:" + URLEncoder.encode("Defect/SAMPL00000009@CQSet/SAMPL", StandardCharsets.UTF_8));
        URI product = URI.create("CQ:cq.record:" + URLEncoder.encode("Product/SAMPL00000009@CQSet/SAMPL", StandardCharsets.UTF_8));
        assertTrue(manager.syncRuleApplies(Fixture.defectRule, defect, null));
        assertFalse(manager.syncRuleApplies(Fixture.defectRule, product, null));
        assertFalse(manager.syncRuleApplies(new Items.SyncRule("NoType", null, null, projectArea), defect, null));
    }

    @Test
    public void suspendsAndResumesAProjectArea() {
        // The gateway tracks suspended project areas by the project area's UUID.
        String id = projectArea.getItemId().getUuidValue();
        manager.suspendSynchronization(projectArea, connection, "https://localhost:9443/ccm");
        assertTrue(gateway.suspendedProjectAreas().contains(id));
        manager.resumeSynchronization(projectArea, connection, "https://localhost:9443/ccm");
        assertFalse(gateway.suspendedProjectAreas().contains(id));
    }

    @Test
    public void linksARecordAndAWorkItem() throws Exception {
        String uri = (String) createDefect(unique("Gadget"), null).get("@@uniqueId@@");
        // The work item must be saved first so that the manager can add a reference to it in the
        // host repository.
        Items.WorkItem workItem = new Items.WorkItem(42);
        Fixture.repository.saveItem(workItem);

        // Adds a related-change-management reference on the work item, pointing at the record
        // address that the gateway gives. The gateway in turn records the work item's address as
        // the server URL followed by "#42".
        manager.createOslcLink(connection, workItem, "https://localhost:9443/ccm", projectArea, URI.create(uri));
        List<Object[]> references = Fixture.workItems.getReferences(workItem).entries;
        assertEquals(1, references.size());
        assertEquals(new Links.EndPoint("com.ibm.team.workitem.linktype.relatedChangeManagement"), references.get(0)[0]);
        String recordAddress = client().getInfoToCreateOslcLinks(uri).get("cqRecordUri");
        assertEquals(new Links.Reference(URI.create(recordAddress)), references.get(0)[1]);
        assertEquals(List.of("https://localhost:9443/ccm#42"), gateway.oslcLinks(uri));

        // A contributor isn't a work item and gets no link. Repeating the link for the same work
        // item adds nothing, so both sides still hold exactly one.
        manager.createOslcLink(connection, Fixture.contributor(), "https://localhost:9443/ccm", projectArea, URI.create(uri));
        manager.createOslcLink(connection, workItem, "https://localhost:9443/ccm", projectArea, URI.create(uri));
        assertEquals(1, Fixture.workItems.getReferences(workItem).entries.size());
        assertEquals(1, gateway.oslcLinks(uri).size());
    }

    @Test
    public void handsOnTheJazzServerCredentials() {
        assertEquals("jazzadmin:jazzpass", manager.getJazzServerCredentials(connection));
    }

    @Test
    public void theAttachmentFieldFollowsAChangedDefectRule() throws Exception {
        // The first call fills the shared attachment field map. A URI without '@' or further
        // segments still parses to the Defect type.
        manager.getSupportedTypeInfo(connection); // the host has used the manager before
        assertTrue(manager.syncRuleApplies(Fixture.defectRule, URI.create("CQ:cq.record:Defect"), null));
        Items.SyncRule changed = new Items.SyncRule("OtherDefect", DEFECT, null, Fixture.otherProjectArea).map("Attachments", "Files", "Attachment");
        // The changed rule maps Attachments to "Files" for the other project area only. The static
        // map keeps a separate entry per project area UUID, so the first area keeps "Attachments".
        manager.syncRuleChanged(changed);
        assertEquals("Files", CQInteropConstants.lookupCQAttachmentFieldName(Fixture.otherProjectArea.getItemId().getUuidValue()));
        assertEquals("Attachments", CQInteropConstants.lookupCQAttachmentFieldName(projectArea.getItemId().getUuidValue()));
    }

    @Test
    public void connectionInfoAndGatewayErrorsReachTheCaller() throws Exception {
        // Each bad input below (an unknown database, a refused password, a wrong gateway path, an
        // unknown record type) surfaces from the manager as a RuntimeException carrying the
        // gateway's or the HTTP layer's message.
        Items.Connection otherDb = connection(Fixture.gatewayUri + "?dbSet=CQSet&db=OTHER", "secret");
        assertTrue(messages(assertThrows(RuntimeException.class, () -> manager.getSupportedTypeInfo(otherDb))).contains("Unknown database: CQSet/OTHER"));

        Items.Connection wrongPassword = connection(Fixture.gatewayUri + "?dbSet=CQSet&db=SAMPL", "wrong");
        assertTrue(messages(assertThrows(RuntimeException.class, () -> manager.getJazzServerCredentials(wrongPassword))).contains("refused the user name or password"));

        Items.Connection wrongPath = connection("http://127.0.0.1:" + gateway.port() + "/InteropGateway?dbSet=CQSet&db=SAMPL", "secret");
        assertTrue(messages(assertThrows(RuntimeException.class, () -> manager.getJazzServerCredentials(wrongPath))).contains("HTTP status 404"));

        assertTrue(messages(assertThrows(RuntimeException.class, () -> manager.createObject("com.ibm.rational.clearquest.Nothing", new HashMap<String, Object>(),
                new HashMap<String, Object>(), new ArrayList<String>(), connection, projectArea))).contains("Unknown record type: Nothing"));

        // In each of 20 rounds, eight threads wait on one latch and then ask for a client for the
        // same new address at once. The set must end up with exactly one client, so concurrent
        // first requests share one instance.
        for (int round = 0; round < 20; round++) { // the threads race on one new gateway URI
            String sharedUri = "http://127.0.0.1:" + gateway.port() + "/" + unique("shared");
            Set<InteropClient> clients = ConcurrentHashMap.newKeySet();
            CountDownLatch start = new CountDownLatch(1);
            List<Thread> threads = new ArrayList<Thread>();
            for (int i = 0; i < 8; i++) {
                threads.add(new Thread(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    clients.add(InteropClient.getInteropClient(sharedUri, "admin", "secret"));
                }));
                threads.get(i).start();
            }
            start.countDown();
            for (Thread each : threads) {
                each.join();
            }
            assertEquals(1, clients.size());
        }
    }
}

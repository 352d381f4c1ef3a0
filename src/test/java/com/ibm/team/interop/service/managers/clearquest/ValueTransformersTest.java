/*
 * Checks the ClearQuest value transformers in both directions by calling each one directly with
 * single-entry state maps, the shared defect rule and the shared project area. The duration and
 * tags tests need no external data. The attachment and notes tests first create host items and
 * gateway user records through Fixture. They then check both the returned value and the proxies,
 * pending status and queued syncs that the transformers leave on the shared interop service. Since
 * that service and repository are shared, the tests make new items each time and look proxies up
 * by item or URI.
 */
package com.ibm.team.interop.service.managers.clearquest;

import static com.ibm.team.interop.service.managers.clearquest.Fixture.DEFECT;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.defectRule;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.interop;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.projectArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.service.managers.workitem.SimpleNoteEntry;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import host.Items;

public class ValueTransformersTest {

    /**
     * Holds one property; a test passes it as the source item state and, in some calls, as the
     * current value of the target property.
     */
    private static Map<String, Object> state(String name, Object value) {
        Map<String, Object> state = new HashMap<String, Object>();
        state.put(name, value);
        return state;
    }

    @Test
    public void durationDaysToMillisecondsAndBack() throws Exception {
        // The asserted values fix one day at 28,800,000 ms, eight hours: 1.5 × 28,800,000 =
        // 43,200,000 and 100 × 28,800,000 = 2,880,000,000.
        TimestampToDayValueTransformer transformer = new TimestampToDayValueTransformer();
        assertEquals("43200000", transformer.transformExternalToJazz("Duration", state("Duration", "1.5"), "duration", null, null, null, defectRule, projectArea));
        assertEquals("1.5", transformer.transformJazzToExternal("Duration", state("Duration", "43200000"), "Duration", null, null, null, defectRule, projectArea));
        assertEquals("2880000000", transformer.transformExternalToJazz("Duration", state("Duration", "100"), "duration", null, null, null, defectRule, projectArea));
        // An empty day count becomes -1, and -1 goes back to an empty string, so a missing
        // duration survives the round trip.
        assertEquals("-1", transformer.transformExternalToJazz("Duration", state("Duration", ""), "duration", null, null, null, defectRule, projectArea));
        assertEquals("", transformer.transformJazzToExternal("Duration", state("Duration", "-1"), "Duration", null, null, null, defectRule, projectArea));
        // A Headline value bound for summary is expected back as null instead of converted, even
        // though "2" would read as a day count.
        assertNull(transformer.transformExternalToJazz("Headline", state("Headline", "2"), "summary", null, null, null, defectRule, projectArea));
    }

    @Test
    public void attachmentsBecomeCQReferencesOrPendingEntries() throws Exception {
        Items.Attachment sent = Fixture.attachment("sent.txt", new byte[] { 1 });
        // Giving sent a proxy with a URI marks it as already in ClearQuest; unsent has no proxy,
        // so the transformer has to create one.
        interop.saveProxyWithTargetItem(interop.saveProxyWithUri(new Items.Proxy(), "CQ:cq.record:sent"), sent);
        Items.Attachment unsent = Fixture.attachment("unsent.txt", new byte[] { 1, 2, 3 });

        String value = Fixture.attachmentsValue(sent, unsent);
        Items.Proxy newProxy = (Items.Proxy) interop.findProxybyTargetItem(unsent);
        assertSame(Fixture.attachmentRule, newProxy.getSyncRule());
        // A pending token is "pending:", the new proxy id, the content id and the byte count,
        // split by semicolons; the count is 3 for three bytes. In the value the whole token is
        // URL-encoded and follows the sent URI after one space.
        String pending = "pending:" + newProxy.getItemId().getUuidValue() + ";" + unsent.getContent().getContentId().getUuidValue() + ";3";
        assertEquals("CQ:cq.record:sent " + URLEncoder.encode(pending, StandardCharsets.UTF_8), value);

        WorkItemAttachmentValueTransformer transformer = new WorkItemAttachmentValueTransformer();
        Map<String, Object> itemState = state("Attachments", sent.getItemId().getUuidValue());
        // A mapping with a null reference rule makes the transformer throw instead of producing
        // references.
        Items.SyncRule noReference = new Items.SyncRule("NoReference", DEFECT, IWorkItem.ITEM_TYPE, projectArea).map("Attachments", "Attachments", null);
        assertTrue(assertThrows(TeamRepositoryException.class, () -> transformer.transformJazzToExternal("Attachments", itemState, "Attachments", null, null, null, noReference, projectArea))
                .getMessage().contains("names no reference synchronization rule"));
        // A reference rule name that no rule has, here Missing, fails with a message that names
        // it.
        Items.SyncRule unknown = new Items.SyncRule("Unknown", DEFECT, IWorkItem.ITEM_TYPE, projectArea).map("Attachments", "Attachments", "Missing");
        assertTrue(assertThrows(TeamRepositoryException.class, () -> transformer.transformJazzToExternal("Attachments", itemState, "Attachments", null, null, null, unknown, projectArea))
                .getMessage().contains("Missing does not exist"));
    }

    @Test
    public void notesLogToCommentsAndBack() throws Exception {
        Items.Contributor contributor = Fixture.contributor();
        // mapped is the URI of a new gateway users record whose proxy targets contributor, so its
        // notes can be credited to that contributor.
        String mapped = Fixture.cqUser(contributor);
        // Three entries by the mapped user, the last spanning two lines to check that text with
        // line breaks stays in one entry.
        String cqLog = new SimpleNoteEntry(mapped, "2026-01-02T03:04:05Z", "kept").toString() + new SimpleNoteEntry(mapped, "2026-01-02T03:05:00Z", "new")
                + new SimpleNoteEntry(mapped, "2026-01-02T03:06:00Z", "first line\nsecond line");
        // The existing comment has the same text "kept" but a different author and no date.
        String existing = new SimpleNoteEntry("earlier-author", null, "kept").toString();
        WorkItemNotesValueTransformer transformer = new WorkItemNotesValueTransformer();
        // Stands for the proxy of the work item being synced; the transformer marks it when an
        // author has no mapping.
        Items.Proxy working = new Items.Proxy();

        String author = contributor.getItemId().getUuidValue();
        // The "kept" entry is not added again, because its text already appears in the existing
        // comments. The other two are appended with the contributor's id as author and no date,
        // after the existing text.
        assertEquals(existing + "==== " + author + " ====\nnew\n==== " + author + " ====\nfirst line\nsecond line\n",
                transformer.transformExternalToJazz("Notes_Log", state("Notes_Log", cqLog), "Comments", state("Comments", existing), null, working, defectRule, projectArea));
        // With CommentsWithDate as target, the header also carries the ClearQuest date.
        assertEquals("==== " + author + " 2026-01-02T03:05:00Z ====\nnew\n", transformer.transformExternalToJazz("Notes_Log",
                state("Notes_Log", new SimpleNoteEntry(mapped, "2026-01-02T03:05:00Z", "new").toString()), "CommentsWithDate", null, null, working, defectRule, projectArea));

        String unmapped = Fixture.cqUser(null);
        String withUnknownAuthor = cqLog + new SimpleNoteEntry(unmapped, "2026-01-02T04:00:00Z", "by a stranger");
        // Four entries go in and three come out: the entry by the unmapped user is left out of the
        // comments.
        String comments = (String) transformer.transformExternalToJazz("Notes_Log", state("Notes_Log", withUnknownAuthor), "Comments", null, null, working, defectRule, projectArea);
        assertEquals(3, SimpleNoteEntry.parseContents(comments).size());
        IExternalProxy contributorProxy = interop.findProxybyUri(unmapped);
        assertSame(Fixture.userRule, ((Items.Proxy) contributorProxy).getSyncRule());
        // The transformer then creates a proxy for that user under the User rule, sets working to
        // PENDING, records the user proxy as blocking it, and queues an incoming sync for the
        // user.
        assertEquals(IExternalProxy.SynchronizationStatus.PENDING, working.getSynchronizationStatus());
        assertSame(contributorProxy, interop.blockingProxies.get(working));
        assertTrue(interop.incomingSyncs.contains(contributorProxy));

        String jazzLog = new SimpleNoteEntry(author, null, "kept").toString() + new SimpleNoteEntry(author, null, "from jazz");
        SimpleNoteEntry cqKept = new SimpleNoteEntry(mapped, "2026-01-02T03:04:05Z", "kept");
        // The Jazz "kept" entry matches the existing Notes_Log entry by text and is not sent
        // again. "from jazz" is appended with the mapped ClearQuest user URI as author and no
        // date.
        assertEquals(cqKept.toString(false) + "==== " + mapped + " ====\nfrom jazz\n",
                transformer.transformJazzToExternal("Comments", state("Comments", jazzLog), "Notes_Log", state("Notes_Log", cqKept.toString()), null, working, defectRule, projectArea));

        Items.Contributor stranger = Fixture.contributor();
        Items.Proxy outgoing = new Items.Proxy();
        String withStranger = jazzLog + new SimpleNoteEntry(stranger.getItemId().getUuidValue(), null, "by a stranger");
        // The stranger's entry is dropped, so the result equals the one above.
        assertEquals(cqKept.toString(false) + "==== " + mapped + " ====\nfrom jazz\n",
                transformer.transformJazzToExternal("Comments", state("Comments", withStranger), "Notes_Log", state("Notes_Log", cqKept.toString()), null, outgoing, defectRule, projectArea));
        // Going out, the new proxy targets the stranger contributor, outgoing becomes PENDING and
        // blocked by it, and an outgoing sync is queued for the contributor.
        IExternalProxy strangerProxy = interop.findProxybyTargetItem(stranger);
        assertSame(Fixture.userRule, ((Items.Proxy) strangerProxy).getSyncRule());
        assertEquals(IExternalProxy.SynchronizationStatus.PENDING, outgoing.getSynchronizationStatus());
        assertSame(strangerProxy, interop.blockingProxies.get(outgoing));
        assertTrue(interop.outgoingSyncs.contains(stranger));
    }

    @Test
    public void tagsBetweenLinesAndCommas() throws Exception {
        WorkItemTagsValueTransformer transformer = new WorkItemTagsValueTransformer();
        // CRLF and LF line breaks both split tags, and the tags are joined with a comma and a
        // space.
        assertEquals("a, b, c", transformer.transformExternalToJazz("Keywords", state("Keywords", "a\r\nb\nc"), "Tags", null, null, null, defectRule, projectArea));
        // The existing Keywords value "Urgent\nui" comes back unchanged although the Jazz tag is
        // lowercase, so a difference only in case does not rewrite the external value.
        assertEquals("Urgent\nui", transformer.transformJazzToExternal("Tags", state("Tags", "urgent, ui"), "Keywords", state("Keywords", "Urgent\nui"), null, null, defectRule, projectArea));

        // A custom attribute of type tags converts like the built-in Tags property; one of type
        // smallString, or an id with an extra colon, gives null.
        Fixture.workItems.addAttribute(projectArea, "myTags", new Items.Attribute("tags"));
        Fixture.workItems.addAttribute(projectArea, "myText", new Items.Attribute("smallString"));
        assertEquals("x\ny", transformer.transformJazzToExternal("attribute:tags:myTags", state("attribute:tags:myTags", "x, y"), "Keywords", null, null, null, defectRule, projectArea));
        assertNull(transformer.transformJazzToExternal("attribute:tags:myText", state("attribute:tags:myText", "x"), "Keywords", null, null, null, defectRule, projectArea));
        assertNull(transformer.transformJazzToExternal("attribute:tags:my:Tags", state("attribute:tags:my:Tags", "x"), "Keywords", null, null, null, defectRule, projectArea));
    }
}

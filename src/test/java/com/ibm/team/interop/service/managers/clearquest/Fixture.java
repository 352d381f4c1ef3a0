/*
 * Sets up the shared state for the ClearQuest tests once, when the class is first used. The static
 * block reads gateway settings from a properties file and starts a Gateway, then builds its URI
 * from the port the gateway actually took. It then registers the host services and keeps three of
 * them, saves two project areas, adds five sync rules and saves one connection. The helpers build
 * on that state: attachment and contributor save items in the same repository, client talks to the
 * started gateway, and cqUser and attachmentsValue combine both for the transformer tests. A
 * failure during setup is rethrown as ExceptionInInitializerError, so every later use of the class
 * fails as well.
 */
package com.ibm.team.interop.service.managers.clearquest;

import com.ibm.team.interop.service.managers.clearquest.internal.InteropClient;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import gateway.Gateway;
import host.InteropServiceImpl;
import host.Items;
import host.Registry;
import host.Repository;
import host.WorkItemServerImpl;

/**
 * What the tests share, set up once for the test JVM: a gateway replacement on a free loopback
 * port, the host stand-in's services, two project areas with their sync rules, and a connection.
 */
final class Fixture {

    static final String DEFECT = "com.ibm.rational.clearquest.Defect";

    static final Gateway gateway;

    static final String gatewayUri;

    static final Repository repository;

    static final InteropServiceImpl interop;

    static final WorkItemServerImpl workItems;

    static final Items.ProjectArea projectArea = new Items.ProjectArea();

    /** the project area whose Defect rule the attachment field test changes */
    static final Items.ProjectArea otherProjectArea = new Items.ProjectArea();

    /**
     * These rules take projectArea and otherProjectArea from the lines above. Static fields
     * initialize in textual order, so moving the project areas below the rules would hand the
     * rules null. Each map call joins an item property, an external property and a reference rule
     * name, so Attachments refers to the rule named Attachment and Comments to the rule named
     * User.
     */
    static final Items.SyncRule defectRule = new Items.SyncRule("Defect", DEFECT, IWorkItem.ITEM_TYPE, projectArea)
            .map("Attachments", "Attachments", "Attachment").map("Product", "Product", "Product").map("Comments", "Notes_Log", "User");

    static final Items.SyncRule otherDefectRule = new Items.SyncRule("OtherDefect", DEFECT, IWorkItem.ITEM_TYPE, otherProjectArea)
            .map("Attachments", "Attachments", "Attachment");

    static final Items.SyncRule attachmentRule = new Items.SyncRule("Attachment", "com.ibm.rational.clearquest.attachments", IAttachment.ITEM_TYPE, projectArea);

    static final Items.SyncRule userRule = new Items.SyncRule("User", "com.ibm.rational.clearquest.users", Items.Contributor.ITEM_TYPE, projectArea);

    static final Items.Connection connection;

    /**
     * Shared by every test in the JVM, so names from unique stay distinct across test classes.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    static {
        try {
            Properties settings = new Properties();
            // The path is relative, so the tests must run from the directory that holds stubs.
            try (FileReader reader = new FileReader("stubs/gateway/gateway.properties", StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
            // The URI below is built from gateway.port() after start rather than from the 0 passed
            // here, so it names the port the gateway really listens on.
            gateway = new Gateway(settings, 0);
            gateway.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        gatewayUri = "http://127.0.0.1:" + gateway.port() + "/cqconnector/gateway";
        // Services must be registered before the Registry lookups that follow; the casts expect
        // Registry to return these implementation classes.
        Registry.registerServices();
        repository = (Repository) Registry.get(Repository.class);
        interop = (InteropServiceImpl) Registry.get(InteropServiceImpl.class);
        workItems = (WorkItemServerImpl) Registry.get(WorkItemServerImpl.class);
        repository.saveItem(projectArea);
        repository.saveItem(otherProjectArea);
        // The Product rule has no sync item type; it gives the Product mapping in defectRule a
        // rule of that name to refer to.
        for (Items.SyncRule each : List.of(defectRule, otherDefectRule, attachmentRule, userRule,
                new Items.SyncRule("Product", "com.ibm.rational.clearquest.Product", null, projectArea))) {
            interop.addSyncRule(each);
        }
        // The dbSet and db parameters become the connection URI CQSet/SAMPL, the same database
        // that cqUser passes to the gateway.
        connection = connection(gatewayUri + "?dbSet=CQSet&db=SAMPL", "secret");
    }

    /**
     * Saves a further connection for admin in projectArea, so a test can try other info or
     * passwords beside the shared connection.
     */
    static Items.Connection connection(String info, String password) {
        Items.Connection result = new Items.Connection(info, "admin", password, projectArea);
        repository.saveItem(result);
        return result;
    }

    /**
     * Uses the same admin credentials as the shared connection, against the started gateway.
     */
    static InteropClient client() {
        return InteropClient.getInteropClient(gatewayUri, "admin", "secret");
    }

    /** a name no earlier test used */
    static String unique(String name) {
        // The counter is shared and starts at zero, so the first call unique("user") gives user1
        // and the next gives user2.
        return name + counter.incrementAndGet();
    }

    static Items.Attachment attachment(String name, byte[] bytes) {
        // The content is stored first so the attachment can hold its handle; the description is
        // "about " plus the name.
        Items.Attachment attachment = new Items.Attachment(name, "about " + name, repository.storeContent(bytes));
        repository.saveItem(attachment);
        return attachment;
    }

    static Items.Contributor contributor() {
        Items.Contributor contributor = new Items.Contributor();
        repository.saveItem(contributor);
        return contributor;
    }

    /** The Attachments value the host sends for these attachments, through the transformer. */
    static String attachmentsValue(IAttachment... attachments) throws Exception {
        StringBuilder value = new StringBuilder();
        for (IAttachment each : attachments) {
            // Each item id is followed by one space, so two attachments give "idA idB " with a
            // trailing space.
            value.append(each.getItemId().getUuidValue()).append(' ');
        }
        Map<String, Object> itemState = new HashMap<String, Object>();
        itemState.put("Attachments", value.toString());
        // defectRule maps Attachments to the reference rule Attachment, which is how the
        // transformer finds the rule for proxies it creates; the arguments it does not need here
        // are null.
        return (String) new WorkItemAttachmentValueTransformer().transformJazzToExternal("Attachments", itemState, "Attachments", null, null, null, defectRule, projectArea);
    }

    /** A users record made on the gateway, mapped to a host contributor if one is given. */
    static String cqUser(IContributorHandle contributor) throws Exception {
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("login_name", unique("user"));
        // The record is created in CQSet/SAMPL with login_name as the property to set, and the
        // @@uniqueId@@ entry of the result is its URI.
        String uri = (String) client().create("users", state, List.of("login_name"), null, null, "CQSet/SAMPL").get("@@uniqueId@@");
        if (contributor != null) {
            // The proxy is saved with the URI first and then with the contributor as target, so it
            // can be found from either side.
            interop.saveProxyWithTargetItem(interop.saveProxyWithUri(new Items.Proxy(), uri), contributor);
        }
        return uri;
    }

    /** The messages of an exception and its causes. */
    static String messages(Throwable thrown) {
        StringBuilder result = new StringBuilder();
        // Walks the cause chain outward and puts one line per throwable; a null message is
        // appended as the text "null".
        for (Throwable each = thrown; each != null; each = each.getCause()) {
            result.append(each.getMessage()).append('\n');
        }
        return result.toString();
    }
}

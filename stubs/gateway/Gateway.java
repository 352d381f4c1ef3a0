// CQ gateway replacement: the real gateway is a server that cannot be had here. A small working
// HTTP server with the records of one CQ database in memory, speaking the XML that
// InteropClient sends; started as "gateway.Gateway <settings file>" or from a test on port 0.
package gateway;

import com.ibm.team.interop.service.managers.workitem.SimpleNoteEntry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Gateway {

    private static final String URI_PREFIX = "CQ:cq.record:";

    private static final String TYPE_PREFIX = "com.ibm.rational.clearquest.";

    private static final String UNIQUE_ID = "@@uniqueId@@";

    private static final String VERSION = "@@version@@";

    private static final String ATTACHMENTS = "attachments";

    /** A field of a record type, as the settings declare it. */
    record Field(String name, boolean identifying, String referenceType, List<String> choices) {
    }

    static class Record {
        String type;
        String id;
        String uri;
        int version = 1;
        final Map<String, String> fields = new HashMap<String, String>();
        final List<String> oslcLinks = new ArrayList<String>();
        Record parent; // of an attachment
        String attachmentField;
        byte[] content;
    }

    private final Properties settings;

    private final String context;

    private final String database;

    private final Map<String, List<Field>> types = new TreeMap<String, List<Field>>();

    private final Map<String, Record> records = new LinkedHashMap<String, Record>();

    private final Set<String> suspendedProjectAreas = new LinkedHashSet<String>();

    private final HttpServer server;

    private int counter;

    private String loginUserUri;

    public Gateway(Properties settings, int port) throws IOException {
        this.settings = settings;
        context = settings.getProperty("context");
        database = settings.getProperty("dbSet") + "/" + settings.getProperty("db");
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("type.")) {
                List<Field> fields = new ArrayList<Field>();
                for (String token : settings.getProperty(key).trim().split("\\s+")) {
                    if (token.contains(":")) {
                        String[] parts = token.split(":", 2);
                        fields.add(new Field(parts[0], false, null, Arrays.asList(parts[1].split("\\|"))));
                    } else if (token.contains(">")) {
                        String[] parts = token.split(">", 2);
                        fields.add(new Field(parts[0], false, parts[1], List.of()));
                    } else {
                        boolean identifying = token.endsWith("*");
                        fields.add(new Field(identifying ? token.substring(0, token.length() - 1) : token, identifying, null, List.of()));
                    }
                }
                types.put(key.substring("type.".length()), fields);
            }
        }
        if (types.containsKey("users")) {
            loginUserUri = create("users", new HashMap<String, String>(), settings.getProperty("login")).uri;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        Gateway gateway = new Gateway(settings, Integer.parseInt(settings.getProperty("port")));
        gateway.start();
        System.out.println("CQ gateway replacement at http://127.0.0.1:" + gateway.port() + gateway.context + "?dbSet=" + settings.getProperty("dbSet") + "&db="
                + settings.getProperty("db"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized Set<String> suspendedProjectAreas() {
        return new LinkedHashSet<String>(suspendedProjectAreas);
    }

    public synchronized List<String> oslcLinks(String uri) {
        return new ArrayList<String>(record(null, uri).oslcLinks);
    }

    public synchronized byte[] attachmentContent(String uri) {
        return record(ATTACHMENTS, uri).content;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (settings.getProperty("login") + ":" + settings.getProperty("password")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"CQ gateway\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!exchange.getRequestURI().getPath().equals(context)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Document answer = newDocument();
            Element root = answer.createElement("interopOperationReturn");
            answer.appendChild(root);
            try {
                String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (contentType.startsWith("Attachment")) {
                    text(root, "string", storeAttachment(exchange));
                } else {
                    answer(root, perform(exchange.getRequestBody()));
                }
            } catch (RecordConflict conflict) {
                Element exception = (Element) root.appendChild(answer.createElement("erException"));
                exception.setAttribute("deferred", "false");
                text(exception, "message", conflict.getMessage());
                answer(exception, conflict.state);
            } catch (Exception e) {
                text(root, "interopException", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(xml));
            byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Runs one operation; answers null, a String, a Map, a List of Maps or a list of types. */
    private Object perform(InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element operation = factory.newDocumentBuilder().parse(body).getDocumentElement();
        List<Object> p = new ArrayList<Object>();
        for (Node child = operation.getFirstChild(); child != null; child = child.getNextSibling()) {
            p.add(parameter(child));
        }
        String name = operation.getAttribute("name");
        switch (name) {
        case "create": {
            checkDatabase(p.get(5));
            Record created = create((String) p.get(0), map(p.get(1)), (String) p.get(3));
            return state(created, list(p.get(2)));
        }
        case "update":
            checkDatabase(p.get(5));
            return update((String) p.get(0), map(p.get(1)), list(p.get(2)), (String) p.get(4));
        case "delete":
            checkDatabase(p.get(2));
            delete(record((String) p.get(0), (String) p.get(1)));
            return null;
        case "retrieve": {
            checkDatabase(p.get(3));
            Record found = records.get((String) p.get(2));
            return found == null || !found.type.equals(p.get(0)) ? null : state(found, list(p.get(1)));
        }
        case "retrieveByUniqueProperty":
            checkDatabase(p.get(4));
            for (Record each : records.values()) {
                if (each.type.equals(p.get(0)) && p.get(3) != null && p.get(3).equals(each.fields.get((String) p.get(2)))) {
                    return state(each, list(p.get(1)));
                }
            }
            return null;
        case "retrieveByType": {
            checkDatabase(p.get(2));
            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
            for (Record each : records.values()) {
                if (each.type.equals(p.get(0))) {
                    result.add(state(each, list(p.get(1))));
                }
            }
            return result;
        }
        case "getSupportedTypeInfo":
            checkDatabase(p.get(0));
            return types;
        case "connectToRepository":
            checkDatabase(p.get(2));
            if (!settings.getProperty("login").equals(p.get(0)) || !settings.getProperty("password").equals(p.get(1))) {
                throw new IllegalArgumentException("Login refused for " + p.get(0));
            }
            return null;
        case "suspendSynchronization":
            suspendedProjectAreas.add((String) p.get(0));
            return null;
        case "resumeSynchronization":
            suspendedProjectAreas.remove(p.get(0));
            return null;
        case "getJazzServerCredentials":
            return settings.getProperty("jazzServerCredentials");
        case "getInfoToCreateOslcLinks": {
            Record found = record(null, (String) p.get(0));
            Map<String, String> info = new HashMap<String, String>();
            String unlinked = String.valueOf(found.oslcLinks.isEmpty());
            info.put("createOslcLinkJazz", unlinked);
            info.put("createOslcLinkCQ", unlinked);
            info.put("cqRecordUri", "http://127.0.0.1:" + port() + context + "/" + found.type + "/" + found.id);
            return info;
        }
        case "addOslcLinkToCqRecord":
            record(null, (String) p.get(0)).oslcLinks.add(p.get(2) + "#" + p.get(1));
            return null;
        default:
            throw new IllegalArgumentException("No such interop operation: " + name);
        }
    }

    private void checkDatabase(Object url) {
        if (url != null && !database.equals(url)) {
            throw new IllegalArgumentException("Unknown database: " + url);
        }
    }

    private List<Field> fieldsOf(String type) {
        List<Field> fields = types.get(type);
        if (fields == null) {
            throw new IllegalArgumentException("Unknown record type: " + type);
        }
        return fields;
    }

    private Record record(String type, String uri) {
        Record found = records.get(uri);
        if (found == null || (type != null && !found.type.equals(type))) {
            throw new IllegalArgumentException("No record " + uri);
        }
        return found;
    }

    private String newUri(String path) {
        return URI_PREFIX + URLEncoder.encode(path + "@" + database, StandardCharsets.UTF_8);
    }

    private Record create(String type, Map<String, String> values, String uniqueId) {
        if (type.equals(ATTACHMENTS)) {
            throw new IllegalArgumentException("Attachments are stored through their parent record");
        }
        List<Field> fields = fieldsOf(type);
        Record created = new Record();
        created.type = type;
        created.id = settings.getProperty("db") + String.format("%08d", ++counter);
        created.uri = newUri(type + "/" + created.id);
        apply(created, values);
        for (Field each : fields) {
            if (each.name().equals("id")) {
                created.fields.put("id", created.id);
            }
            if (each.identifying() && uniqueId != null) {
                created.fields.put(each.name(), uniqueId);
            }
        }
        records.put(created.uri, created);
        return created;
    }

    private Map<String, String> update(String type, Map<String, String> values, List<String> requested, String uri) throws RecordConflict {
        Record found = record(type, uri);
        String version = values.get(VERSION);
        if (version != null && !version.equals(String.valueOf(found.version))) {
            throw new RecordConflict("The record " + found.id + " was changed: its version is " + found.version + ", not " + version, state(found, requested));
        }
        apply(found, values);
        found.version++;
        return state(found, requested);
    }

    /** Stores the declared fields; a Note_Entry is appended to the Notes_Log instead. */
    private void apply(Record target, Map<String, String> values) {
        for (Field each : fieldsOf(target.type)) {
            if (values.containsKey(each.name()) && !each.name().equals("Note_Entry")) {
                target.fields.put(each.name(), values.get(each.name()));
            }
        }
        String note = values.get("Note_Entry");
        if (note != null && note.length() > 0) {
            String log = target.fields.get("Notes_Log");
            target.fields.put("Notes_Log", (log == null ? "" : log) + new SimpleNoteEntry(loginUserUri, Instant.now().toString(), note));
        }
    }

    private Map<String, String> state(Record found, List<String> requested) {
        Map<String, String> state = new HashMap<String, String>();
        for (Field each : fieldsOf(found.type)) {
            if (requested.contains(each.name())) {
                state.put(each.name(), found.fields.get(each.name()));
            }
        }
        state.put(UNIQUE_ID, found.uri);
        state.put(VERSION, String.valueOf(found.version));
        return state;
    }

    private String storeAttachment(HttpExchange exchange) throws IOException {
        checkDatabase(header(exchange, "ExternalRepositoryURI"));
        Record parent = record(null, header(exchange, "ParentObjectURI"));
        String field = header(exchange, "AttachmentFieldName");
        String fileName = header(exchange, "AttachmentFileName");
        if (fieldsOf(parent.type).stream().noneMatch(each -> each.name().equals(field))) {
            throw new IllegalArgumentException("The type " + parent.type + " has no field " + field);
        }
        Record attachment = new Record();
        attachment.type = ATTACHMENTS;
        attachment.id = settings.getProperty("db") + String.format("%08d", ++counter);
        attachment.uri = newUri(parent.type + "/" + parent.id + "/" + field + "/" + fileName);
        if (records.containsKey(attachment.uri)) {
            throw new IllegalArgumentException("The record " + parent.id + " already has an attachment named " + fileName);
        }
        attachment.parent = parent;
        attachment.attachmentField = field;
        attachment.fields.put("file-name", fileName);
        attachment.fields.put("description", header(exchange, "description"));
        attachment.content = exchange.getRequestBody().readAllBytes();
        records.put(attachment.uri, attachment);
        List<String> list = attachmentList(parent, field);
        list.add(attachment.uri);
        parent.fields.put(field, String.join(" ", list));
        parent.version++;
        return attachment.uri;
    }

    private void delete(Record found) {
        records.remove(found.uri);
        if (found.parent != null) {
            List<String> list = attachmentList(found.parent, found.attachmentField);
            list.remove(found.uri);
            found.parent.fields.put(found.attachmentField, String.join(" ", list));
            found.parent.version++;
        }
    }

    private static List<String> attachmentList(Record parent, String field) {
        String value = parent.fields.get(field);
        List<String> list = new ArrayList<String>();
        if (value != null && value.trim().length() > 0) {
            list.addAll(Arrays.asList(value.trim().split("\\s+")));
        }
        return list;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** A parameter element: one string, a list of stringEntry, a map, a boolean, or null. */
    private static Object parameter(Node parameter) {
        Node first = parameter.getFirstChild();
        if (first == null) {
            return null;
        }
        switch (first.getNodeName()) {
        case "stringEntry": {
            List<String> list = new ArrayList<String>();
            for (Node each = first; each != null; each = each.getNextSibling()) {
                list.add(each.getTextContent());
            }
            return list;
        }
        case "map": {
            Map<String, String> map = new HashMap<String, String>();
            for (Node each = first.getFirstChild(); each != null; each = each.getNextSibling()) {
                String value = each.getTextContent();
                map.put(((Element) each).getAttribute("key"), value.length() == 0 ? null : value);
            }
            return map;
        }
        case "boolean":
            return Boolean.valueOf(first.getTextContent());
        default:
            return first.getTextContent();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(Object parameter) {
        return parameter == null ? new HashMap<String, String>() : (Map<String, String>) parameter;
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object parameter) {
        return parameter == null ? Collections.<String> emptyList() : (List<String>) parameter;
    }

    /** Writes an answer into the element, in the forms InteropOperationReturnClient reads. */
    @SuppressWarnings("unchecked")
    private void answer(Element root, Object value) {
        Document doc = root.getOwnerDocument();
        if (value instanceof String) {
            text(root, "string", (String) value);
        } else if (value instanceof Map && value == types) {
            for (Map.Entry<String, List<Field>> type : types.entrySet()) {
                Element typeElement = (Element) root.appendChild(doc.createElement("type"));
                typeElement.setAttribute("name", TYPE_PREFIX + type.getKey());
                typeElement.setAttribute("mappedName", type.getKey());
                typeElement.setAttribute("syncAllStates", "false");
                Element properties = (Element) typeElement.appendChild(doc.createElement("properties"));
                for (Field field : type.getValue()) {
                    Element property = (Element) properties.appendChild(doc.createElement("property"));
                    property.setAttribute("name", field.name());
                    property.setAttribute("id", String.valueOf(field.identifying()));
                    if (field.referenceType() != null) {
                        property.setAttribute("referenceTypeName", TYPE_PREFIX + field.referenceType());
                    }
                    if (!field.choices().isEmpty()) {
                        Element choices = (Element) property.appendChild(doc.createElement("possibleValues"));
                        for (String choice : field.choices()) {
                            text(choices, "value", choice);
                        }
                    }
                }
            }
        } else if (value instanceof Map) {
            Element map = (Element) root.appendChild(doc.createElement("map"));
            for (Map.Entry<String, String> entry : ((Map<String, String>) value).entrySet()) {
                text(map, "entry", entry.getValue()).setAttribute("key", entry.getKey());
            }
        } else if (value instanceof List) {
            for (Object each : (List<Object>) value) {
                answer((Element) root.appendChild(doc.createElement("mapEntry")), each);
            }
        }
    }

    private static Element text(Element parent, String name, String text) {
        Element child = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
        if (text != null) {
            child.setTextContent(text);
        }
        return child;
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /** A refused update, with the record's current state. */
    static class RecordConflict extends Exception {

        private static final long serialVersionUID = 1L;

        final Map<String, String> state;

        RecordConflict(String message, Map<String, String> state) {
            super(message);
            this.state = state;
        }
    }
}

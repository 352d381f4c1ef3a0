/*
 * Tests the users manager end to end against the shared stub gateway. It checks that only the
 * users type is offered, then creates a user and updates it twice from the same old state. The
 * first update succeeds and the second is refused as stale. It then checks how values compare.
 * Finally it starts a second gateway whose settings lack the users type. The steps share the
 * created state, so they must run in the given order.
 */
package com.ibm.team.interop.service.managers.clearquest;

import static com.ibm.team.interop.service.managers.clearquest.Fixture.connection;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.messages;
import static com.ibm.team.interop.service.managers.clearquest.Fixture.projectArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.team.interop.common.dto.ITypeInfoDTO;

import java.io.FileReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import gateway.Gateway;

public class CQExternalManagerForUserTest {

    private static final String USERS = "com.ibm.rational.clearquest.users";

    private final CQExternalManagerForUser manager = new CQExternalManagerForUser();

    @Test
    public void listsCreatesUpdatesAndComparesUsers() throws Exception {
        ITypeInfoDTO[] types = manager.getSupportedTypeInfo(connection);
        assertEquals(1, types.length);
        assertEquals(USERS, types[0].getName());

        String login = Fixture.unique("jdoe");
        Map<String, Object> state = new HashMap<String, Object>(Map.of("login_name", login, "fullname", "J. Doe", "email", "jdoe@localhost"));
        Map<String, Object> created = new HashMap<String, Object>();
        List<String> names = List.of("login_name", "fullname", "email");
        // The created map receives the state the gateway returned, including a unique id equal to
        // the record URI's text.
        URI uri = manager.createObject(USERS, state, created, new ArrayList<String>(names), connection, projectArea).getUri();
        assertEquals(uri.toString(), created.get("@@uniqueId@@"));
        assertEquals(login, created.get("login_name"));
        assertEquals("J. Doe", created.get("fullname"));

        Map<String, Object> updated = new HashMap<String, Object>();
        // The created state is the old state, and its version lets the gateway accept the change.
        // A version of "2" means the create plus this one update.
        assertTrue(manager.updateState(USERS, uri, Map.of("email", "john@localhost"), created, updated, names, connection, projectArea));
        assertEquals("john@localhost", updated.get("email"));
        assertEquals("2", updated.get("@@version@@"));

        Map<String, Object> current = new HashMap<String, Object>();
        // The same created map is now behind the stored version, so the update returns false. It
        // fills current with the stored state, which still holds the email from the previous
        // update.
        assertFalse(manager.updateState(USERS, uri, Map.of("email", "stale@localhost"), created, current, names, connection, projectArea));
        assertEquals("john@localhost", current.get("email"));

        // Login names compare regardless of case, a null and an empty email count as equal, and
        // differing text is unequal.
        assertTrue(manager.equalProperty("login_name", "Admin", "admin", null));
        assertTrue(manager.equalProperty("email", null, "", null));
        assertFalse(manager.equalProperty("email", "a", "b", null));

        Properties settings = new Properties();
        try (FileReader reader = new FileReader("stubs/gateway/gateway.properties", StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        // Removing this setting from a copy of the stub's settings makes the new gateway offer no
        // users type.
        settings.remove("type.users");
        Gateway withoutUsers = new Gateway(settings, 0);
        withoutUsers.start();
        try {
            // Points at the second gateway's own port with the same dbSet and db query.
            String info = "http://127.0.0.1:" + withoutUsers.port() + "/cqconnector/gateway?dbSet=CQSet&db=SAMPL";
            assertTrue(messages(assertThrows(RuntimeException.class, () -> manager.getSupportedTypeInfo(Fixture.connection(info, "secret"))))
                    .contains("offers no users record type"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the extra gateway running.
            withoutUsers.stop();
        }
    }
}

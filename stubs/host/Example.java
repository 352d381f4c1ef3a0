// Host stand-in: the short example that plays the host's part, and no more.
package host;

import com.ibm.team.interop.service.IInteropExternalManager.CreationInfo;
import com.ibm.team.interop.service.managers.clearquest.CQExternalManager;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates a Defect from Field=value pairs through CQExternalManager, then reads it back.
 * Arguments: the connection info (http://127.0.0.1:port/cqconnector/gateway?dbSet=..&db=..), the
 * login, the password, and the Field=value pairs.
 */
public class Example {

    public static void main(String[] args) {
        Registry.registerServices();
        Items.ProjectArea projectArea = new Items.ProjectArea();
        ((Repository) Registry.get(Repository.class)).saveItem(projectArea);
        ((InteropServiceImpl) Registry.get(InteropServiceImpl.class)).addSyncRule(
                new Items.SyncRule("Defect", "com.ibm.rational.clearquest.Defect", IWorkItem.ITEM_TYPE, projectArea).map("Attachments", "Attachments", null));
        Items.Connection connection = new Items.Connection(args[0], args[1], args[2], projectArea);
        ((Repository) Registry.get(Repository.class)).saveItem(connection);

        Map<String, Object> state = new HashMap<String, Object>();
        List<String> propertyNames = new ArrayList<String>();
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            state.put(pair[0], pair[1]);
            propertyNames.add(pair[0]);
        }
        CQExternalManager manager = new CQExternalManager();
        CreationInfo created = manager.createObject("com.ibm.rational.clearquest.Defect", state, new HashMap<String, Object>(), propertyNames, connection, projectArea);
        System.out.println("Created " + created.getUri());
        System.out.println("Read back: " + new TreeMap<Object, Object>(manager.getState(created.getUri(), propertyNames, connection)));
    }
}

// Host stand-in: the team server that loads this plug-in is not rebuilt here. Plain, in memory.
package host;

import com.ibm.team.interop.common.internal.query.BaseExternalRepositoryConnectionQueryModel.ExternalRepositoryConnectionQueryModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Items and contents by UUID, and paged queries over the items of one type. */
public class Repository implements IRepositoryItemService, IQueryService, ITeamContentService {

    private final Map<UUID, IItem> items = new LinkedHashMap<UUID, IItem>();

    private final Map<UUID, byte[]> contents = new HashMap<UUID, byte[]>();

    private final Map<String, List<IItemHandle>> queryResults = new HashMap<String, List<IItemHandle>>();

    /**
     * The properties argument is ignored, so the whole stored item comes back, whereas the real
     * item service fetches only the named properties.
     */
    public IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
        IItem item = items.get(handle.getItemId());
        if (item == null) {
            throw new TeamRepositoryException("No item " + handle.getItemId());
        }
        return item;
    }

    public IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
        IItem[] result = new IItem[handles.length];
        for (int i = 0; i < handles.length; i++) {
            result[i] = fetchItem(handles[i], properties);
        }
        return result;
    }

    public IItem saveItem(IItem item) {
        items.put(item.getItemId(), item);
        return item;
    }

    /** The item of the type with the UUID value. */
    public IItem find(String uuidValue, IItemType itemType) throws TeamRepositoryException {
        IItem item = items.get(UUID.valueOf(uuidValue));
        if (item == null || item.getItemType() != itemType) {
            throw new TeamRepositoryException("No " + itemType.getName() + " " + uuidValue);
        }
        return item;
    }

    public IContent storeContent(byte[] bytes) {
        Content content = new Content(UUID.generate(), bytes.length);
        contents.put(content.getContentId(), bytes);
        return content;
    }

    public IStoredContent get(String contentId) throws TeamRepositoryException {
        byte[] bytes = contents.get(UUID.valueOf(contentId));
        if (bytes == null) {
            throw new TeamRepositoryException("No content " + contentId);
        }
        return () -> new ByteArrayInputStream(bytes);
    }

    /**
     * Only the item type of the query model is used, and the query's conditions and the parameters
     * are ignored, so every stored item of that type matches, unlike the real query service.
     */
    public IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) {
        IItemType itemType = ((ExternalRepositoryConnectionQueryModel) query.getQueryModel()).getItemType();
        List<IItemHandle> result = new ArrayList<IItemHandle>();
        for (IItem each : items.values()) {
            if (each.getItemType() == itemType) {
                result.add(each);
            }
        }
        String token = UUID.generate().getUuidValue();
        queryResults.put(token, result);
        return fetchPage(token, 0, pageSize);
    }

    public IItemQueryPage fetchPage(String token, int startPosition, int pageSize) {
        return new Page(queryResults.get(token), token, startPosition, pageSize);
    }

    record Page(List<IItemHandle> all, String token, int start, int size) implements IItemQueryPage {

        public int getResultSize() {
            return all.size();
        }

        public List<IItemHandle> getItemHandles() {
            return all.subList(start, Math.min(start + size, all.size()));
        }

        public boolean hasNext() {
            return start + size < all.size();
        }

        public String getToken() {
            return token;
        }

        public int getNextStartPosition() {
            return start + size;
        }

        public int getSize() {
            return size;
        }
    }
}

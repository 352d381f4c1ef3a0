// Host stand-in: the team server that loads this plug-in is not rebuilt here. Plain, in memory.
package host;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;

public record Content(UUID contentId, long rawLength) implements IContent {

    public UUID getContentId() {
        return contentId;
    }

    public long getRawLength() {
        return rawLength;
    }
}

// Host stand-in: the team server that loads this plug-in is not rebuilt here. Plain, in memory.
package host;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;

import java.net.URI;

/** Link types by id, and references to URIs. */
public class Links implements ILinkTypeRegistry, IReferenceFactory {

    public ILinkType getLinkType(String linkTypeId) {
        return () -> new EndPoint(linkTypeId);
    }

    public IReference createReferenceFromURI(URI uri) {
        return new Reference(uri);
    }

    public record EndPoint(String linkTypeId) implements IEndPointDescriptor {
    }

    public record Reference(URI uri) implements IReference {
    }
}

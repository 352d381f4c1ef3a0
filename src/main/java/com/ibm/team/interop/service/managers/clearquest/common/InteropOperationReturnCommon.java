package com.ibm.team.interop.service.managers.clearquest.common;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The value an operation answered, and the XML reading that both sides share; the map form is
 * the one InteropOperationCommon writes.
 */
public abstract class InteropOperationReturnCommon implements IInteropOperationReturn {

    private Object returnValue;

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    /**
     * @return the node's text; when it has none, "" if emptyIfNone, else null
     */
    protected String getTextContent(Node node, boolean emptyIfNone) {
        String text = node.getTextContent();
        if (text == null || text.length() == 0) {
            return emptyIfNone ? CQInteropConstants.EMPTY_STRING : null;
        }
        return text;
    }

    protected Map<String, Object> deSerializeMap(Node mapNode) throws InteropException {
        if (mapNode == null || !mapNode.getNodeName().equals("map")) { //$NON-NLS-1$
            unexpectedNodeError("map", mapNode); //$NON-NLS-1$
        }
        Map<String, Object> result = new HashMap<String, Object>();
        for (Node child = mapNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!child.getNodeName().equals("entry")) { //$NON-NLS-1$
                unexpectedNodeError("entry", child); //$NON-NLS-1$
            }
            result.put(((Element) child).getAttribute("key"), getTextContent(child, false)); //$NON-NLS-1$
        }
        return result;
    }

    protected void unexpectedNodeError(String expected, Node found) throws InteropException {
        throw new InteropException("Expected the XML element " + expected + " but found " //$NON-NLS-1$ //$NON-NLS-2$
                + (found == null ? "nothing" : found.getNodeName())); //$NON-NLS-1$
    }
}

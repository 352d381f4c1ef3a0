package com.ibm.team.interop.service.managers.clearquest.common;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The name and parameters of an operation, and the XML forms that both sides share. A map is
 * written as {@code <map><entry key="NAME">VALUE</entry>...</map>}; an entry without text stands
 * for a null value.
 */
public abstract class InteropOperationCommon implements IInteropOperation {

    private String operationName;

    private List<?> parameters;

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public List<?> getParameters() {
        return parameters;
    }

    public void setParameters(List<?> parameters) {
        this.parameters = parameters;
    }

    /** A null value adds no text. */
    protected void addTextContent(Document doc, Element element, String value) {
        if (value != null) {
            element.appendChild(doc.createTextNode(value));
        }
    }

    protected void serializeMap(Document doc, Node root, Map<?, ?> map) {
        Element mapElement = doc.createElement("map"); //$NON-NLS-1$
        root.appendChild(mapElement);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Element child = doc.createElement("entry"); //$NON-NLS-1$
            mapElement.appendChild(child);
            child.setAttribute("key", String.valueOf(entry.getKey())); //$NON-NLS-1$
            addTextContent(doc, child, entry.getValue() == null ? null : entry.getValue().toString());
        }
    }
}

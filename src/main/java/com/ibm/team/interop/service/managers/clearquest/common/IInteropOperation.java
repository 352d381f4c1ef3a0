package com.ibm.team.interop.service.managers.clearquest.common;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * An operation of the gateway, its name and its parameters, as sent in XML.
 */
public interface IInteropOperation {

    String getOperationName();

    void setOperationName(String name);

    List<?> getParameters();

    void setParameters(List<?> parameters);

    void serialize(Writer output) throws InteropException;

    void deSerialize(Reader input) throws InteropException;
}

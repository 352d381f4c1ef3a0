package com.ibm.team.interop.service.managers.clearquest.common;

import java.io.Reader;
import java.io.Writer;

/**
 * What an operation of the gateway answered, as sent in XML.
 */
public interface IInteropOperationReturn {

    Object getReturnValue();

    void setReturnValue(Object returnValue);

    void serialize(Writer output) throws InteropException;

    void deSerialize(Reader input) throws InteropException;
}

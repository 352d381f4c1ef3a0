package com.ibm.team.interop.service.managers.clearquest.internal;

import com.ibm.team.interop.common.InteropFactory;
import com.ibm.team.interop.common.dto.IPropertyInfoDTO;
import com.ibm.team.interop.common.dto.ITypeInfoDTO;
import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.interop.service.managers.clearquest.common.ERException;
import com.ibm.team.interop.service.managers.clearquest.common.IInteropOperationReturn;
import com.ibm.team.interop.service.managers.clearquest.common.InteropException;
import com.ibm.team.interop.service.managers.clearquest.common.InteropOperationReturnCommon;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An InteropOperationReturn object is used to package up information returned
 * from an operation. It will contain an object that is either a String, a Map
 * of name value pairs, a List of such Maps, or an array of type information.
 * If an error occurs processing the operation that error (an InteropException
 * or an ERException if the operation was processing ER objects, not a normal
 * Java Exception) will be returned. This implementation is the client side of
 * the class. A client side cannot serialize an InteropOperation return.
 * 
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class InteropOperationReturnClient extends InteropOperationReturnCommon implements IInteropOperationReturn {

	/**
	 * DeSerializes a List of Maps
	 * 
	 * @param root
	 *            The root node of the map
	 * @return the List of Maps
	 * @throws InteropException
	 *             if there is a problem
	 */
	private List<Map<String, ?>> deSerializeMapList(Node root) throws InteropException {
		List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();
		// Every child node of root counts, including whitespace text. Any child not named mapEntry
		// is reported through unexpectedNodeError, so the document must be written without
		// indentation.
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			String nodeName = child.getNodeName();
			if (nodeName.equals("mapEntry")) {
				// Only the first child of each mapEntry is passed on as the map.
				result.add(deSerializeMap(child.getFirstChild()));
			}
			else {
				unexpectedNodeError("mapEntry", child);
			}
				
		}
		return result;
	}
	
	/**
	 * DeSerializes a List of possible value Strings
	 * 
	 * @param root
	 *            The root node of the list
	 * @return the List of possible value Strings
	 * @throws InteropException
	 *             if there is a problem
	 */
	private List<String> deSerializePossibleValues(Node root) throws InteropException {
		List<String> result = new ArrayList<String>();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			String nodeName = child.getNodeName();
			if (nodeName.equals("value")) {
				String value = getTextContent(child, false);
				// A value element with no text (null) is stored as an empty string, so the list
				// keeps one entry per value element.
				if (value == null) {
					result.add(CQInteropConstants.EMPTY_STRING);
				}
				else {
					result.add(value);
				}
			}
			else {
				unexpectedNodeError("value", child);
			}
				
		}
		return result;
	}
	
	/**
	 * Deserializes a single property
	 * 
	 * @param rootElement
	 *            the root of the property
	 * @return the deserialized property
	 * @throws InteropException
	 *             if there is a problem
	 */
	private IPropertyInfoDTO deSerializeProperty(Element rootElement) throws InteropException {
		IPropertyInfoDTO propertyInfo = InteropFactory.INSTANCE.createPropertyInfoDTO();
		propertyInfo.setName(rootElement.getAttribute("name"));
		// parseBoolean gives true only for "true" in any case. An absent attribute or any other
		// text gives false.
		propertyInfo.setIdentifier(Boolean.parseBoolean(rootElement.getAttribute("id")));
		propertyInfo.setModifier(Boolean.parseBoolean(rootElement.getAttribute("modifier")));
		// These two attributes are set only when present, so otherwise the DTO keeps its own
		// default.
		if (rootElement.hasAttribute("referenceTypeName"))
			propertyInfo.setReferenceTypeName(rootElement.getAttribute("referenceTypeName"));
		if (rootElement.hasAttribute("transformer"))
			propertyInfo.setTransformer(rootElement.getAttribute("transformer"));
		for (Node child = rootElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			String nodeName = child.getNodeName();
			if (nodeName.equals("possibleValues")) {
				Node firstValue = child.getFirstChild();
				// An empty possibleValues element adds nothing to the allowed values.
				if (firstValue != null)
					propertyInfo.getAllowedValues().addAll(deSerializePossibleValues(child));
			}
			else {
				unexpectedNodeError("possibleValues", child);
			}
		}
		return propertyInfo;
	}
	
	/**
	 * Deserializes a single type
	 * 
	 * @param root
	 *            the root of the type
	 * @return the deserialized type
	 * @throws InteropException
	 *             if there is a problem
	 */
	private ITypeInfoDTO deSerializeType(Element root) throws InteropException {
		ITypeInfoDTO typeInfo = InteropFactory.INSTANCE.createTypeInfoDTO();
		typeInfo.setName(root.getAttribute("name"));
		typeInfo.setMappedName(root.getAttribute("mappedName"));
		typeInfo.setSyncAllStates(Boolean.parseBoolean(root.getAttribute("syncAllStates")));
		// Only the first child is examined and it must be properties. A type element with no
		// children makes firstChild null and throws a NullPointerException.
		Node firstChild = root.getFirstChild();
		String nodeName = firstChild.getNodeName();
		if (nodeName.equals("properties")) {
			for (Node child = firstChild.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Every child of properties is cast to Element. A text node, including whitespace,
				// here throws a ClassCastException.
				typeInfo.getProperties().add(deSerializeProperty((Element)child));
			}
		}
		else {
			unexpectedNodeError("properties", firstChild);
		}
		return typeInfo;
	}

	/**
	 * DeSerializes the type information in the XML document
	 * 
	 * @param root
	 *            the root node of the XML document
	 * @return the type information, one entry per child node of the root
	 * @throws InteropException
	 *             if there is a problem with the parse
	 */
	private ITypeInfoDTO[] deSerializeTypeInfo(Node root) throws InteropException {
		NodeList children = root.getChildNodes();
		int numberOfChildren = children.getLength();
		// One slot per child node of root, in document order. Every child must be a type element,
		// or the cast fails.
		ITypeInfoDTO[] result = new ITypeInfoDTO[numberOfChildren];
		for (int i = 0; i < numberOfChildren; i++) {
			result[i] = deSerializeType((Element)children.item(i));
		}
		return result;
	}
	
	
	/**
	 * Deserializes an InteropException
	 * 
	 * @param exceptionNode
	 *            the root node
	 * @return the deserialized exception
	 * @throws InteropException
	 *             if there is another problem
	 */
	private InteropException deSerializeInteropException(Node exceptionNode) throws InteropException {
		return new InteropException(getTextContent(exceptionNode, true));
	}

	/**
	 * Deserializes an ERException from the server
	 * 
	 * @param exceptionNode
	 *            the root node for the instance document
	 * @return the deserialized exception
	 * @throws InteropException
	 *             if there is a problem deserializing the exception
	 */
	private ERException deSerializeERException(Element exceptionNode) throws InteropException {
		// Only "deferred" equal to "true" in any case marks the exception as deferred.
		boolean deferredValue = Boolean.parseBoolean(exceptionNode.getAttribute("deferred"));
		Map returnedMap = null;
		String message = null;
		Node child = exceptionNode.getFirstChild(); 
		if (child != null) {
			// Both map and message are optional and other children are ignored. If one appears
			// twice, the last one wins, and if one is missing it stays null.
			for (child = exceptionNode.getFirstChild(); child != null; child = child.getNextSibling()) {
				String nodeName = child.getNodeName();
				if (nodeName.equals("map"))
					returnedMap = deSerializeMap(child);
				if (nodeName.equals("message"))
					message = getTextContent(child, true);
			}
		}
		ERException returnedException = new ERException(message);
		returnedException.setDeferred(deferredValue);
		returnedException.setNewExternalObjectState(returnedMap);
		return returnedException;
	}

	/**
	 * deSerializes an instance of an interop operation return into an object.
	 * The exceptions that can be thrown include all of those defined for the
	 * deSerializeMap method since this operation uses the serialized
	 * representation of a Map. An InteropException or ERException reported by
	 * the operation is stored as the return value. InteropException will be
	 * thrown if the input cannot be read or parsed or if it contains an
	 * instance document that is not of the right root element.
	 * 
	 * @param input
	 *            the reader with the serialized representation of the
	 *            operation return in it
	 * @throws InteropException
	 *             if there is an exception deSerializing the interop operation
	 *             return
	 */
	@Override
	public void deSerialize(Reader input) throws InteropException {
		try {
			Object returnValue = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The document never needs a DTD; refusing one keeps external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Entity references stay as nodes instead of being replaced with their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource(input);
			Document doc = builder.parse(source);
			Element root = doc.getDocumentElement();
			// The root must be interopOperationReturn.
			if (!root.getTagName().equals("interopOperationReturn"))
				unexpectedNodeError("interopOperationReturn", root);
			// Only the first child of the root decides the kind of return value. For mapEntry and
			// type lists the whole root is passed on, because every sibling is one entry.
			Node child = root.getFirstChild();
			if (child != null) {
				String nodeName = child.getNodeName();
				if (nodeName.equals("map"))
					returnValue = deSerializeMap(child);
				else {
					if (nodeName.equals("string"))
						returnValue = getTextContent(child, false);
					else {
						if (nodeName.equals("mapEntry"))
							returnValue = deSerializeMapList(root);
						else {
							if (nodeName.equals("type"))
								returnValue = deSerializeTypeInfo(root);
							else {
								if (nodeName.equals("interopException"))
									returnValue = deSerializeInteropException(child);
								else {
									if (nodeName.equals("erException"))
										returnValue = deSerializeERException((Element)child);
								}
							}							
						}
					}
				}
			}
			// Exceptions reported by the server are stored as the return value, not thrown. An
			// empty root or an unknown first child stores null.
			setReturnValue(returnValue);
		} catch (ParserConfigurationException e) {
			throw new InteropException("Error configuring XML parser for interop operation return",e);
		} catch (SAXException e) {
			throw new InteropException("Error parsing  interop operation return",e);
		} catch (IOException e) {
			throw new InteropException("Error reading  interop operation return",e);
		}
	}
	

	/** {@inheritDoc} */
	public void serialize(Writer out) throws InteropException {
		// The client only reads returns, so this method always throws.
		throw new UnsupportedOperationException("Cannot serialize InteropOperationReturn on a client");

	}

}

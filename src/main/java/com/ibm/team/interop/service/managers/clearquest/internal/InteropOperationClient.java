package com.ibm.team.interop.service.managers.clearquest.internal;

import com.ibm.team.interop.service.managers.clearquest.common.IInteropOperation;
import com.ibm.team.interop.service.managers.clearquest.common.InteropException;
import com.ibm.team.interop.service.managers.clearquest.common.InteropOperationCommon;

import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An InteropOperation object is used to package up the parameters of an
 * operation so that they can be sent as XML. This implementation represents
 * the client part of the interop operation. A client cannot deSerialize an
 * operation - it can only serialize them.
 * 
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class InteropOperationClient extends InteropOperationCommon implements IInteropOperation {

	/**
	 * Serializes a list of Strings
	 * 
	 * @param doc
	 *            the document being built up
	 * @param root
	 *            the XML root for the list
	 * @param values
	 *            the List of String objects to process
	 */
	private void serializeStringList(Document doc, Node root, List<String> values) {

		// Each string becomes its own stringEntry element, in list order. An empty list leaves the
		// parameter element with no children.
		Iterator<String> i = values.iterator();
		while (i.hasNext()) {
			Element child = doc.createElement("stringEntry");
			root.appendChild(child);
			addTextContent(doc, child, i.next());
		}
	}
	
	/**
	 * Serializes a String
	 * 
	 * @param doc
	 *            the document being built up
	 * @param root
	 *            the XML root for the String
	 * @param value
	 *            the String object to process
	 */
	private void serializeString(Document doc, Node root, String value) {
		Element child = doc.createElement("string");
		root.appendChild(child);
		addTextContent(doc, child, value);
	}
	
	/**
	 * Serializes a Boolean
	 * 
	 * @param doc
	 *            the document being built up
	 * @param root
	 *            the XML root for the Boolean
	 * @param value
	 *            the Boolean object to process
	 */
	private void serializeBoolean(Document doc, Node root, Boolean value) {
		Element child = doc.createElement("boolean");
		root.appendChild(child);
		// Only reached after an instanceof Boolean check, so value is never null here and toString
		// gives "true" or "false".
		addTextContent(doc, child, value.toString());
	}
	
	/** {@inheritDoc} */
	@Override
	public void serialize(Writer output) throws InteropException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			Element root = doc.createElement("interopOperation");
			doc.appendChild(root);
			root.setAttribute("name", getOperationName());
			Iterator i = getParameters().iterator();
			while (i.hasNext()) {
				Object parameter = i.next();
				// The parameter element is appended before its type is checked. A null parameter
				// or one of an unhandled type still yields an empty parameter element, so every
				// parameter keeps its position.
				Element child = doc.createElement("parameter");
				root.appendChild(child);
				if (parameter instanceof List) {
					// The cast is unchecked, so List parameters must hold only Strings. Any other
					// element fails with a ClassCastException while the list is iterated.
					serializeStringList(doc, child, (List<String>) parameter);
				}
				else if (parameter instanceof String) {
					serializeString(doc, child, (String)parameter);
				}
				else if (parameter instanceof Boolean) {
					serializeBoolean(doc, child, (Boolean)parameter);
				}
				else if (parameter instanceof Map) {
					serializeMap(doc, child, (Map)parameter);
				}
			}
			// A Transformer built without a stylesheet copies the DOM to the writer unchanged. No
			// indentation is added.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer =transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			Source source = new DOMSource(doc);
			Result result = new StreamResult(output);
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			// The checked XML exceptions are all wrapped in InteropException, keeping the original
			// as the cause.
			throw new InteropException("Error configuring XML generator for interop operation",e);
		} catch (TransformerConfigurationException e) {
			throw new InteropException("Error configuring XML transformer for interop operation",e);
		} catch (TransformerException e) {
			throw new InteropException("Error generating XML for interop operation",e);
		}
		
	}
	
	/** {@inheritDoc} */
	@Override
	public void deSerialize(Reader input) throws InteropException {
		// This client side only builds operations, so this method always throws.
		throw new UnsupportedOperationException("Cannot deSerialize InteropOperation on a server");
	}

}

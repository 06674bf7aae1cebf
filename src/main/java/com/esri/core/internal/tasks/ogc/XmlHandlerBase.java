package com.esri.core.internal.tasks.ogc;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that read OGC capabilities documents. It collects the text of the
 * element being read and looks attributes and element names up without regard to namespace
 * prefixes.
 */
public class XmlHandlerBase extends DefaultHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient StringBuilder text = new StringBuilder();

	/**
	 * The text seen since the last element started or ended.
	 */
	protected String getText() {
		return text == null ? "" : text.toString();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text == null)
			text = new StringBuilder();
		text.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		text = new StringBuilder();
	}

	/**
	 * The element's name without prefix: the local name, or the qualified name after its colon
	 * when the parser gives no local name.
	 */
	protected String getElementName(String uri, String localName, String qName) {
		if (localName != null && localName.length() > 0)
			return localName;
		return stripPrefix(qName);
	}

	/**
	 * The value of the attribute with this qualified name, else of the first attribute whose
	 * name without prefix equals the name without prefix; null when there is none.
	 */
	protected String getAttributeValue(Attributes attributes, String name) {
		if (attributes == null || name == null)
			return null;
		String value = attributes.getValue(name);
		if (value != null)
			return value;
		String local = stripPrefix(name);
		for (int i = 0; i < attributes.getLength(); i++) {
			String attributeName = attributes.getLocalName(i);
			if (attributeName == null || attributeName.length() == 0)
				attributeName = stripPrefix(attributes.getQName(i));
			if (local.equals(attributeName))
				return attributes.getValue(i);
		}
		return null;
	}

	/**
	 * getAttributeValue for each name, in order.
	 */
	protected String[] getAttributeValues(Attributes attributes, String... names) {
		String[] values = new String[names.length];
		for (int i = 0; i < names.length; i++)
			values[i] = getAttributeValue(attributes, names[i]);
		return values;
	}

	protected static String stripPrefix(String name) {
		if (name == null)
			return null;
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}
}

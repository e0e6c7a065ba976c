package org.ralnevan.mpr.common.alarms;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One XML element with lookups over its direct children; toString gives the element back as XML.
 */
public class XmlDom {

    private final Element mElement;

    public XmlDom(String xml) throws SAXException {
        try {
            mElement = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private XmlDom(Element element) {
        mElement = element;
    }

    /**
     * The first direct child element with this tag, or null.
     */
    public XmlDom child(String tag) {
        for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
                return new XmlDom((Element) n);
        }
        return null;
    }

    /**
     * All direct child elements with this tag, in document order; empty when there are none.
     */
    public List<XmlDom> children(String tag) {
        List<XmlDom> list = new ArrayList<XmlDom>();
        for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
                list.add(new XmlDom((Element) n));
        }
        return list;
    }

    /**
     * The text of the first direct child with this tag, or null when there is no such child.
     */
    public String text(String tag) {
        XmlDom child = child(tag);
        return child != null ? child.mElement.getTextContent() : null;
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public String attr(String name) {
        return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(mElement, sb);
        return sb.toString();
    }

    private static void write(Node node, StringBuilder sb) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            sb.append('<').append(node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
            }
            sb.append('>');
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
                write(n, sb);
            sb.append("</").append(node.getNodeName()).append('>');
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(escape(node.getNodeValue()));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

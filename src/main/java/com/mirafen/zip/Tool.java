package com.mirafen.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers over the DOM for the package and XML readers. Names are matched as written
 * ("r:id") or by their local part ("Name" finds ss:Name), so prefixed and plain files read alike.
 * A null element gives null (an empty list for children), so optional parts can be chained.
 */
public final class Tool {
   private Tool() {
   }

   /**
    * Parses a whole stream into a document; a null stream (a missing part) gives null.
    */
   public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
      if (in == null) {
         return null;
      }

      // The factory is not namespace-aware by default, so node names keep their prefixes
      // ("ss:Name"). matches() relies on that.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // External entities and DTDs are not fetched, so parsing reads only the given stream.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setXIncludeAware(false);
      return factory.newDocumentBuilder().parse(in);
   }

   public static Document parseDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
      return parse(in);
   }

   private static boolean matches(String nodeName, String name) {
      if (nodeName.equals(name)) {
         return true;
      }

      int colon = nodeName.indexOf(':');
      // Only the part after the first colon is compared. "ss:Name" matches "Name", but asking for
      // "ss:Name" matches only that exact name.
      return colon != -1 && nodeName.substring(colon + 1).equals(name);
   }

   /**
    * Returns the first child element of that name, or null.
    */
   public static Element getChild(Element parent, String name) {
      if (parent == null) {
         return null;
      }

      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node.getNodeType() == Node.ELEMENT_NODE && matches(node.getNodeName(), name)) {
            return (Element) node;
         }
      }

      return null;
   }

   public static Element getChildElement(Element parent, String name) {
      return getChild(parent, name);
   }

   /**
    * Returns the child elements of that name in document order; deeper elements are not included.
    */
   public static NodeList getChildren(Element parent, String name) {
      // The list is a snapshot; later changes to the DOM do not show in the returned NodeList.
      final ArrayList list = new ArrayList();
      if (parent != null) {
         for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node.getNodeName(), name)) {
               list.add(node);
            }
         }
      }

      return new NodeList() {
         public Node item(int index) {
            // An index out of range gives null rather than throwing, as NodeList.item does.
            return index >= 0 && index < list.size() ? (Node) list.get(index) : null;
         }

         public int getLength() {
            return list.size();
         }
      };
   }

   public static NodeList getChildElements(Element parent, String name) {
      return getChildren(parent, name);
   }

   private static Node findAttribute(Element element, String name) {
      if (element == null) {
         return null;
      }

      // An exact name match is preferred over one found by local part.
      Node attribute = element.getAttributeNode(name);
      if (attribute != null) {
         return attribute;
      }

      NamedNodeMap attributes = element.getAttributes();
      for (int i = 0; i < attributes.getLength(); ++i) {
         if (matches(attributes.item(i).getNodeName(), name)) {
            return attributes.item(i);
         }
      }

      return null;
   }

   /**
    * Returns the attribute's value, or null where the element has no such attribute.
    */
   public static String getAttribute(Element element, String name) {
      Node attribute = findAttribute(element, name);
      return attribute == null ? null : attribute.getNodeValue();
   }

   public static boolean hasAttribute(Element element, String name) {
      return findAttribute(element, name) != null;
   }

   /**
    * Returns -1 for a missing or unreadable value.
    */
   public static int getIntAttribute(Element element, String name) {
      try {
         // A missing attribute makes trim throw NullPointerException, which ends up as -1 too. A
         // stored "-1" cannot be told from a missing one.
         return Integer.parseInt(getAttribute(element, name).trim());
      } catch (RuntimeException e) {
         return -1;
      }
   }

   /**
    * "1" and "true" are true; anything else, or no attribute, is false.
    */
   public static boolean getBooleanAttribute(Element element, String name) {
      String value = getAttribute(element, name);
      // Case is ignored only for "true": "TRUE" is true, while "yes" and "0" are false.
      return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
   }

   /**
    * Returns 0 for a missing or unreadable value.
    */
   public static double getDoubleAttribute(Element element, String name) {
      try {
         // Accepts any Java double form, so "1e3" gives 1000.0; a missing attribute gives 0.
         return Double.parseDouble(getAttribute(element, name).trim());
      } catch (RuntimeException e) {
         return 0.0D;
      }
   }

   /**
    * Returns the element's own text (its text and CDATA children); where that is blank, the text of
    * all its descendants, so that <is><t>x</t></is> reads as x.
    */
   public static String getText(Element element) {
      if (element == null) {
         return null;
      }

      StringBuffer text = new StringBuffer();
      for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            text.append(node.getNodeValue());
         }
      }

      // Own text is returned untrimmed. Whitespace-only text such as "\n  " before <t>x</t> counts
      // as blank, so all descendants' text is used.
      return text.toString().trim().length() > 0 ? text.toString() : element.getTextContent();
   }

   /**
    * The element's text as a number; NaN where it is not one.
    */
   public static double getDoubleValue(Element element) {
      try {
         // A null element gives null text. The NullPointerException from trim is caught, so it
         // also yields NaN.
         return Double.parseDouble(getText(element).trim());
      } catch (RuntimeException e) {
         return Double.NaN;
      }
   }
}

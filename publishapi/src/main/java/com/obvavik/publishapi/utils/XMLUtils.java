package com.obvavik.publishapi.utils;

import com.obvavik.publishapi.ObvavikException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods to escape and parse XML.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Escapes the characters of a text for an element: &amp;, &lt; and &gt;.
   *
   * @param text The text to escape
   * @return the escaped text
   */
  public static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Escapes the characters of a text for an attribute value, quotes included.
   *
   * @param text The text to escape
   * @return the escaped text
   */
  public static String escapeForAttribute(String text) {
    return escape(text).replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * Parses the XML with the given handler.
   *
   * @param xml     The XML to parse
   * @param handler The handler receiving the events
   * @throws ObvavikException if the XML could not be parsed
   */
  public static void parse(InputStream xml, DefaultHandler handler) throws ObvavikException {
    try {
      newReader(handler, handler).parse(new InputSource(xml));
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new ObvavikException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * Parses the XML with the given handler, collecting the problems instead of throwing them.
   *
   * @param xml      The XML to parse
   * @param handler  The handler receiving the events
   * @param errors   Receives the messages of the errors
   * @param warnings Receives the messages of the warnings
   */
  public static void parse(InputStream xml, DefaultHandler handler, List<String> errors, List<String> warnings) {
    ErrorHandler collector = new ErrorHandler() {
      @Override
      public void warning(SAXParseException ex) {
        warnings.add(ex.getMessage());
      }
      @Override
      public void error(SAXParseException ex) {
        errors.add(ex.getMessage());
      }
      @Override
      public void fatalError(SAXParseException ex) throws SAXException {
        throw ex;
      }
    };
    try {
      newReader(handler, collector).parse(new InputSource(xml));
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      errors.add(ex.getMessage());
    }
  }

  /**
   * Returns a namespace aware reader that loads no external entities or DTDs.
   */
  private static XMLReader newReader(DefaultHandler handler, ErrorHandler errors)
      throws ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser parser = factory.newSAXParser();
    XMLReader reader = parser.getXMLReader();
    reader.setContentHandler(handler);
    reader.setErrorHandler(errors);
    return reader;
  }

}

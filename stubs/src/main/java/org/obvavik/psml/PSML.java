package org.obvavik.psml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.psml.model.PSMLElement;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the maker's PSML library: loads PSML into {@link PSMLElement}s.
 */
public final class PSML {

  private PSML() {
  }

  /**
   * Parses PSML with the JDK, keeping elements, attributes and text. Documents with a DOCTYPE are
   * refused, so no DTD or external entity is read.
   *
   * @param reader the PSML
   * @return the root element
   * @throws IOException when the PSML cannot be read or parsed
   */
  public static PSMLElement load(Reader reader) throws IOException {
    Deque<PSMLElement> open = new ArrayDeque<>();
    PSMLElement[] root = new PSMLElement[1];
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.newSAXParser().parse(new InputSource(reader), new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          PSMLElement element = new PSMLElement(qName);
          for (int i = 0; i < atts.getLength(); i++) {
            element.setAttribute(atts.getQName(i), atts.getValue(i));
          }
          if (open.isEmpty()) root[0] = element; else open.peek().addNode(element);
          open.push(element);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          open.pop();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          open.peek().addText(new String(ch, start, length));
        }
      });
    } catch (SAXException | ParserConfigurationException ex) {
      throw new IOException("Invalid PSML: " + ex.getMessage(), ex);
    }
    return root[0];
  }
}

package com.obvavik.publishapi;

import com.obvavik.publishapi.utils.DownloadedItem;
import com.obvavik.publishapi.utils.URIObject;
import com.obvavik.publishapi.utils.URIObjectMatcher;
import com.obvavik.publishapi.utils.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to download a ObvaVik file together with the files
 * it references through xrefs. Folders cannot be downloaded.
 */
public class DownloadXRefs {
  /**
   * The path to the servlet to connect to
   */
  private static final String XREFSLOADER_SERVLET = "com.obvavik.xref.XRefLoaderServlet";
  /**
   * Exactly one of pathToDownload and uriidToDownload is set, depending on the constructor.
   * retrieve() sends uri when the id is present, and path, host and port otherwise.
   */
  private final ExternalConfig config;
  private final String pathToDownload;
  private final Long uriidToDownload;
  private final Map<String,String> parameters;
  /**
   * Holds the include and exclude patterns and formats. The requested file itself bypasses it when
   * the response is read.
   */
  private final URIObjectMatcher matcher = new URIObjectMatcher();

  private String includeTypes = null;
  /**
   * A negative value means no depth is sent to the servlet
   */
  private int depth = 1;
  private boolean loadReverse = false;

  /** this contains the response */
  private String xrefsAsXML = null;
  private String mainUri = null;

  /**
   * Set once the response text is stored and before it is parsed, so the getters work even when
   * parsing then fails.
   */
  private boolean retrieved = false;

  public DownloadXRefs(String path, ExternalConfig externalconfig) {
    this.config = externalconfig;
    this.pathToDownload = path;
    this.uriidToDownload = null;
    // Same defaults as Download. A Hashtable rejects null keys and values, so addParameter with a
    // null value throws NullPointerException.
    this.parameters = new Hashtable<String,String>();
    this.parameters.put("xsl", "XML");
    this.parameters.put("xsl-action", "preview");
    this.parameters.put("source", "true");
    this.parameters.put("ps-xtoc", "xml");
  }
  
  public DownloadXRefs(Long uriid, ExternalConfig externalconfig) {
    this.config = externalconfig;
    this.uriidToDownload = uriid;
    this.pathToDownload = null;
    this.parameters = new Hashtable<String,String>();
    this.parameters.put("xsl", "XML");
    this.parameters.put("xsl-action", "preview");
    this.parameters.put("source", "true");
    this.parameters.put("ps-xtoc", "xml"); 
  }
  
  /**
   * This method will filter all files to download that DON'T
   * match at least one the comma separated list of patterns.
   * You can mix this method with addExcludePatterns() and you can call it multiple
   * times, the patterns will accumulate.
   * <br>For example calling addIncludePatterns("\.html$,\.xml$") will
   * only include "mypage.html" but exclude "myscript.js".
   * @param include_patterns the comma separated list of patterns.
   */
  public void addIncludePatterns(String include_patterns) {
    if (include_patterns == null) 
      return;
    this.matcher.addIncludePatterns(Arrays.asList(include_patterns.split(",")));
  }

  /**
   * This method will filter all files to download that DO
   * match at least one the comma separated list of patterns.
   * You can mix this method with addIncludePatterns() and you can call it multiple
   * times, the patterns will accumulate.
   * <br>For example calling addExcludePatterns("\.css$,\.js$") will
   * only include "mypage.html" but exclude "myscript.js" and "mystyle.js".
   * @param exclude_patterns the comma separated list of patterns.
   */
  public void addExcludePatterns(String exclude_patterns) {
    if (exclude_patterns == null)
      return;
    this.matcher.addExcludePatterns(Arrays.asList(exclude_patterns.split(",")));
  }
  
  /**
   * This method will filter all files to download that DON'T
   * match at least one the comma separated list of formats.
   * You can mix this method with addExcludeFormats() and you can call it multiple
   * times, the formats will accumulate
   * @param include_formats the comma separated list of formats to be included
   */
  public void addIncludeFormats(String include_formats) {
    if (include_formats == null) 
      return;
    this.matcher.addIncludeFormats(Arrays.asList(include_formats.split(",")));
  }

  /**
   * This method will filter all files to download that DO
   * match at least one the comma separated list of formats.
   * You can mix this method with addIncludeFormats() and you can call it multiple
   * times, the formats will accumulate
   * @param exclude_formats the comma separated list of formats to be excluded
   */
  public void addExcludeFormats(String exclude_formats) {
    if (exclude_formats == null)
      return;
    this.matcher.addExcludeFormats(Arrays.asList(exclude_formats.split(",")));
  }
  
  /**
   * @return the config
   */
  public ExternalConfig getConfig() {
    return this.config;
  }

  /**
   * Sets the tree traversal depth
   * @param depth the value for depth. A negative value sends no depth
   */
  public void setDepth(int depth) {
    this.depth = depth;
  }
 
  /**
   * Sets whether reverse xrefs are loaded as well
   */
  public void setLoadReverse(boolean loadreverse) {
    this.loadReverse = loadreverse;
  }
  
  /**
   * Sets the xref types to include
   */
  public void setIncludeTypes(String includeTypes) {
    this.includeTypes = includeTypes;
  }
  
 /**
  * The whole map goes to every DownloadedItem, but only ps-release and ps-releaseStatus are
  * forwarded to the xref servlet.
  */
 public void addParameter(String name, String value) {
    this.parameters.put(name, value);
    if ("xformat".equals(name) && "xml".equals(value)) {
      this.setXslXML(false);
    }
  }
  
  /**
   * Ask ObvaVik to return the file as an XML document even though the source is binary.
   * When this is true <u>xsl=XML</u> is set.
   * When false <u>xsl</u> is removed from the parameters.
   *
   */
  public void setXslXML(boolean xslXML) {
    if (xslXML)
      this.parameters.put("xsl", "XML");
    else
      this.parameters.remove("xsl");
  }

  /**
   * Sets <u>xformat=xml</u> (and removes <u>xsl</u>) when true, removes <u>xformat</u> when false.
   * @see #setXslXML(boolean)
   */
  public void setXformatXML(boolean xformatXML) {
    if (xformatXML) {
      this.parameters.put("xformat", "xml");
      this.setXslXML(false);
    } else
      this.parameters.remove("xformat");
  }
  
  /**
   * the xml returned by the servlet during the last retrieve
   */
  public String getXrefsAsXML() {
    if (!this.retrieved) {
      throw new IllegalStateException("The retrieve method MUST be called first");
    }
    return this.xrefsAsXML;
  }
  
  /**
   * the uri of the resource being queried
   */
  public String getMainUri() {
    if (!this.retrieved) {
      throw new IllegalStateException("The retrieve method MUST be called first");
    }
    return this.mainUri;
  }
  
  
  
  /**
   * Loads the xrefs of the file and returns the file and the files it references
   * that pass the filters.
   * 
   * @return the list of items to download.
   *
   * @throws ObvavikException if there was any problem during the send or the retrieve
   * of the response.
   */
  public List<DownloadedItem> retrieve() throws ObvavikException {
    // This writes to the shared ExternalConfig, so the host sent below is the URI host whenever
    // one is set.
    if (this.config.getUriHost() != null)
      this.config.setHost(this.config.getUriHost());
    // Only the path form is checked; an id is never treated as a folder.
    if (pathToDownload != null && pathToDownload.endsWith("/")) {
      throw new IllegalArgumentException("Cannot download a folder");
    }
    
    Request psreq = new Request(DownloadXRefs.XREFSLOADER_SERVLET, this.config);
    // Requires either uri (uriid) or path, host and port
    if (this.uriidToDownload != null) {
      psreq.addParameter("uri", this.uriidToDownload.toString()); 
    } else {
      psreq.addParameter("path", this.pathToDownload);
      psreq.addParameter("host", this.config.getUriHost() == null ? this.config.getHost() : this.config.getUriHost());
      // A URI port of 0 counts as unset and falls back to the configured port.
      psreq.addParameter("port", String.valueOf(this.config.getUriPort() == 0 ? this.config.getPort() : this.config.getUriPort()));
    }
    
    // Depth 0 is sent; only negative values leave it out.
    if (this.depth >= 0) {
      psreq.addParameter("depth", String.valueOf(this.depth));
    }
    if (this.includeTypes != null) {
      psreq.addParameter("includeTypes", this.includeTypes);
    }
    // Always sent, as an explicit "false" when reverse xrefs are off.
    psreq.addParameter("loadReverse", this.loadReverse ? "true" : "false");
    if (parameters.containsKey("ps-release"))
      psreq.addParameter("ps-release", parameters.get("ps-release"));
    if(parameters.containsKey("ps-releaseStatus"))
      psreq.addParameter("ps-releaseStatus", parameters.get("ps-releaseStatus"));
    
    
    psreq.send();
    List<DownloadedItem> items = new ArrayList<DownloadedItem>();
    this.xrefsAsXML = psreq.getResponseAsString();
    // Marked before readResponse so that it does not return null, and so the raw XML stays
    // readable if parsing throws.
    this.retrieved = true;
    Map<String, URIObject> uris = readResponse();
    // Items follow HashMap order, not the order of the response, and each decoded path appears
    // once.
    for (URIObject uri : uris.values()) {
      items.add(new DownloadedItem(this.config, uri, this. parameters));
    }
    return items;
  }
  
  
  /**
   * it parses the response obtained by loading xrefs and returns the URIs it contains,
   * keyed by decoded path.
   */
  private Map<String,URIObject> readResponse() throws ObvavikException {
    if (!retrieved)
      return null;
    PSResponseHandler handler = new PSResponseHandler();
    try{
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      // Namespace awareness fills localName, which the handler compares against. Without it
      // localName may be empty and no element would match.
      factory.setNamespaceAware(true);
      // no external entities or DTDs from the response
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // A parser that does not recognise one of these features fails here. The failure is reported
      // through the SAXException branch.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = factory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      reader.setContentHandler(handler);
      reader.parse(new InputSource(new StringReader(this.xrefsAsXML)));
    } catch(ParserConfigurationException ex){
      throw new ObvavikException("Could not configure SAX parser."); 
    } catch(SAXException ex){
      throw new ObvavikException("Error while parsing: " + ex.getMessage()); 
    } catch(IOException ex){
      throw new ObvavikException("Error while reading response: " + ex.getMessage()); 
    }
    return handler.uris;
  }
  
  /**
   * Reads the <uris> response: each <uri> child of <uris> becomes a URIObject,
   * filled from its child elements and its xref and reversexref elements.
   */
  private final class PSResponseHandler extends DefaultHandler {
    /**
     * Open element local names. peek gives the parent of the current text, or of the element being
     * started before it is pushed.
     */
    private Stack<String> elems = new Stack<String>();
    private URIObject currentURI = null;
    
    //we use an HashMap as the same file might appear multiple
    //times because of xrefs -> it's the key that matters here
    private Map<String,URIObject> uris = new HashMap<String, URIObject>();
    
    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {
      // SAX may split one text node over several calls, so each field appends to what it already
      // holds instead of replacing it. Text is only taken while currentURI is set, that is, inside
      // a uri directly under uris.
      String parent = this.elems.peek();
      if ("type".equals(parent) && this.currentURI != null) {
        String t = currentURI.getType();
        if (t == null)
          t = "";
        this.currentURI.setType(t + new String(ch, start, length));
        return;
      }
      
      if ("decodedpath".equals(parent) && this.currentURI != null) {
        String dp = this.currentURI.getDecodedPath();
        if (dp == null)
          dp = "";
        this.currentURI.setDecodedpath(dp + new String(ch, start, length));
        return;
      }
      
      if ("path".equals(parent) && this.currentURI != null) {
        String p = this.currentURI.getPath();
        if (p == null)
          p = "";
        this.currentURI.setPath(p + new String(ch, start, length));
        return;
      }
      
      if ("id".equals(parent) && this.currentURI != null) {
        String i = this.currentURI.getId();
        if (i == null)
          i = "";
        this.currentURI.setId(i + new String(ch, start, length));
        return;
      }
      
      if ("labels".equals(parent) && this.currentURI != null) {
        String l = this.currentURI.getLabels();
        if (l == null)
          l = "";
        this.currentURI.setLabels(l + new String(ch, start, length));
        return;
      }
      
      if ("docid".equals(parent) && this.currentURI != null) {
        String d = this.currentURI.getDocid();
        if (d == null)
          d = "";
        this.currentURI.setDocid(d + new String(ch, start, length));
        return;
      }
      
      if ("usertitle".equals(parent) && this.currentURI != null) {
        String t = this.currentURI.getTitle();
        if (t == null)
          t = "";
        this.currentURI.setTitle(t + new String(ch, start, length));
        return;
      }
      
      if ("behavior".equals(parent) && this.currentURI != null) {
        String b = this.currentURI.getBehavior();
        if (b == null)
          b = "";
        this.currentURI.setBehavior(b + new String(ch, start, length));
        return;
      }

      //ignoring everything else
      
    }

    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException {
      if ("uris".equals(localName)) {
        DownloadXRefs.this.mainUri = attributes.getValue("main-uri");
      }   
      else if ("uri".equals(localName) && "uris".equals(this.elems.peek())) {
        this.currentURI = new URIObject();
      } 
      else if ("xref".equals(localName) && this.currentURI != null) {
        // Only the attributes are kept, as a self-closing element with local names and escaped
        // values. Prefixes, child elements and text of the xref are dropped.
        StringBuilder xml = new StringBuilder("<xref");
        for (int i = 0; i < attributes.getLength(); i++) 
          xml.append(' ').append(attributes.getLocalName(i)).append("=\"").append(XMLUtils.escapeForAttribute(attributes.getValue(i))).append('"');
        xml.append(" />");
        this.currentURI.appendXRef(xml.toString());
      }
      else if ("reversexref".equals(localName) && this.currentURI != null) {
        StringBuilder xml = new StringBuilder("<reversexref");
        for (int i = 0; i < attributes.getLength(); i++) 
          xml.append(' ').append(attributes.getLocalName(i)).append("=\"").append(XMLUtils.escapeForAttribute(attributes.getValue(i))).append('"');
        xml.append(" />");
        this.currentURI.appendReverseXRef(xml.toString());
      }   
      // Every element is pushed, including uris and uri, so the pop in endElement stays balanced.
      this.elems.push(localName);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
      // A uri without decodedpath text is dropped, since that path is the map key.
      if ("uri".equals(localName) && currentURI != null && currentURI.getDecodedPath() != null) {
        // The first entry for a path wins. The requested file, matched by id or by path, is always
        // kept. Any other file must not be excluded and must be included by the matcher.
        String path = currentURI.getDecodedPath();
        
        //filter URIs using the patterns, the requested file is always kept
        if (!this.uris.containsKey(path) &&
            ((uriidToDownload != null && uriidToDownload.toString().equals(currentURI.getId())) || 
             (pathToDownload != null && pathToDownload.equals(path)) ||
             (!matcher.isExcluded(path, currentURI.getFormat()) && matcher.isIncluded(path, currentURI.getFormat())))) { 
          this.uris.put(path, currentURI);
        }
        // Cleared so that text between uri elements is not added to the last one.
        currentURI = null;
      }
      this.elems.pop();
    }
  }
  
}

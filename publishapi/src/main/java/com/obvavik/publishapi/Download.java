package com.obvavik.publishapi;

import com.obvavik.publishapi.utils.DirectoryCrawler;
import com.obvavik.publishapi.utils.DownloadedItem;
import com.obvavik.publishapi.utils.URIObject;
import com.obvavik.publishapi.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This class is used to download a series of files from ObvaVik. The files
 * may be images, binary documents or ObvaVik documents.<br>
 * If the path of the document to download ends with a / it will consider
 * it as a folder and download all the files it contains.<br>
 */
public class Download {
  private final ExternalConfig config;
  private final String pathToDownload;
  private final List<String> excludePatterns = new ArrayList<String>();
  
  private final List<String> includePatterns = new ArrayList<String>();

  private final Map<String, String> parameters;

  /**
   * Configures this object to download without any {@link com.obvavik.publishapi.ExternalConfig ExternalConfig}.
   * 
   * @param path The path of the file to download.
   */
  public Download(String path) throws ObvavikException {
    this(path, null);
  }

  /**
   * Configures this object to download with given settings.
   * 
   * @param path The path of the file to download.
   * @param properties Configuration settings for accessing a remote ObvaVik server.
   * 
   */
  public Download(String path, ExternalConfig properties) {
    this.config = properties;
    this.pathToDownload = path;
    // A Hashtable rejects null keys and values, so addParameter with a null name or value throws
    // NullPointerException. The four defaults below can be replaced or removed through the
    // setters.
    parameters = new Hashtable<String,String>();
    parameters.put("xsl", "XML"); // make sure we get the XML
    parameters.put("xsl-action", "preview"); // we must set the Tempu action to preview
    parameters.put("source", "true"); // this is for binaries
    parameters.put("ps-xtoc", "xml"); // this is to download the XToC as XML
  }

  /**
   * This method will filter all files from the folder to download that DON'T
   * match at least one the comma separated list of patterns.
   * You can mix this method with addExcludePatterns() and you can call it multiple
   * times, the patterns will accumulate.
   * If no pattern is set then all files will included.
   * <br>For example calling addIncludePatterns("\.html$,\.xml$") will
   * only include "mypage.html" but exclude "myscript.js".
   * @param include_patterns the comma separated list of patterns.
   */
  public void addIncludePatterns(String include_patterns) {
    if (include_patterns == null) 
      return;
    // Pieces are kept as written and not trimmed, so "a, b" adds " b". Trailing empty pieces are
    // dropped by split, but an empty string still adds one empty pattern.
    this.includePatterns.addAll(Arrays.asList(include_patterns.split(",")));
  }

  /**
   * This method will filter all files from the folder to download that DO
   * match at least one the comma separated list of patterns.
   * You can mix this method with addIncludePatterns() and you can call it multiple
   * times, the patterns will accumulate.
   * If no pattern is set then no file will be excluded.
   * <br>For example calling addExcludePatterns("\.css$,\.js$") will
   * only include "mypage.html" but exclude "myscript.js" and "mystyle.js".
   * @param exclude_patterns the comma separated list of patterns.
   */
  public void addExcludePatterns(String exclude_patterns) {
    if (exclude_patterns == null)
      return;
    this.excludePatterns.addAll(Arrays.asList(exclude_patterns.split(",")));
  }

  
  /**
   * @return the config
   */
  public ExternalConfig getConfig() {
    return this.config;
  }

  /**
   * Later values replace earlier ones, defaults included. Passing xformat=xml drops xsl, which
   * leaves the map as setXformatXML(true) would.
   */
  public void addParameter(String name, String value) {
    this.parameters.put(name, value);
    if ("xformat".equals(name) && "xml".equals(value)) {
      this.setXslXML(false);
    }
  }
  
  /**
   * Ask ObvaVik to return the file as an XML document even though the source is binary.
   * When this is true Download object will set <u>xsl=XML</u>.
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
   * This method will carry the download.
   * If the path is a single file then it will return only this file.
   * <br>If you provide a folder to download (path ending with /), the result
   * will contain all the directories and files it contains.
   * 
   * @return the list of items to download.
   *
   * @throws ObvavikException if there was any problem while listing the folder.
   */
  public List<DownloadedItem> retrieve() throws ObvavikException {
    // This writes to the shared ExternalConfig, so every later user of the same config sees the
    // URI host as its host.
    if (this.config.getUriHost() != null) {
      this.config.setHost(this.config.getUriHost());
    }
    // A trailing slash is the only test for a folder, so "docs" without one is fetched as a single
    // file.
    if (pathToDownload.endsWith("/")) {
      // Folder
      return this.retrieveFolder(this.pathToDownload);
    }
    // else: single file to download
    URIObject uri = new URIObject();
    uri.setDecodedpath(this.pathToDownload);
    // The decoded path is kept as given. The path sent to the server is encoded segment by
    // segment, so slashes remain separators.
    uri.setPath(URLEncode(this.pathToDownload));
    DownloadedItem item = new DownloadedItem(this.config, uri, this.parameters);
    return Collections.singletonList(item);
  }
  
  /**
   * Lists the directories and files of the given folder, filtered by the include
   * and exclude patterns.
   * @param folder The path of the folder to download (must end with /).
   * @return the items for the directories followed by the items for the files
   * @throws ObvavikException if there was a problem during the download process.
   */
  private List<DownloadedItem> retrieveFolder(String folder) throws ObvavikException {
    // Directory items always come before file items, each group in the crawler's order.
    List<DownloadedItem> items = new ArrayList<DownloadedItem>();
    try {
      DirectoryCrawler crawler = new DirectoryCrawler(folder, this.config);
      crawler.addExcludePatterns(this.excludePatterns);
      crawler.addIncludePatterns(this.includePatterns);
      List<URIObject> dirs = crawler.retrieveDirectories();
      for (int i = 0; i < dirs.size(); i++) {
        URIObject dir = dirs.get(i);
        items.add(new DownloadedItem(this.config, dir, this.parameters));
      }
      List<URIObject> files = crawler.retrieveFiles();
      for (int j = 0; j < files.size(); j++) {
        URIObject file = files.get(j);
        items.add(new DownloadedItem(this.config, file, this.parameters));
      }
      return items;
    } catch (Exception ex) {
      // Any exception, runtime ones included, is rethrown as a ObvavikException that carries
      // only the message; the cause is not attached. A null message falls back to the class name.
      String message = ex.getMessage();
      if (message == null)
        message = ex.getClass().toString();
      throw new ObvavikException(Utils.removePasswordJsessionid(message));
    }
  }
  
  /**
   * The URIObject will give us a part of the path not encoded
   * like "/strts in Brisbane"
   * We have to encode it so we can get the XToC 
   * @param original the decoded path
   * @return the path with each segment URL-encoded
   */
  public static String URLEncode(String original) {
    // For example, "/strts in Brisbane/a b.xml" becomes "/strts+in+Brisbane/a+b.xml". The empty
    // segment before the leading slash encodes to nothing, and URLEncoder turns spaces into '+'. A
    // trailing slash is kept, and an empty string gives an empty string. UTF-8 is always supported
    // by Java, so the catch is not reached in practice.
    try {
      String encoded = "";
      String remains = original;
      int firstSlash;
      while ((firstSlash = remains.indexOf('/')) != -1) {
        encoded += URLEncoder.encode(remains.substring(0, remains.indexOf('/')),"UTF-8") + "/";
        remains = remains.substring(firstSlash+1);
      }
      encoded += URLEncoder.encode(remains,"UTF-8");
      return encoded;
    } catch (UnsupportedEncodingException ex) {
      // Should never reach this
      return original;
    }
  }

}

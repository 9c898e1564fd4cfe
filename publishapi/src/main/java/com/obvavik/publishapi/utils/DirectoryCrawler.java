package com.obvavik.publishapi.utils;

import com.obvavik.publishapi.Download;
import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.publishapi.Request;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lists the folders and files of a folder on the ObvaVik server, and of its sub-folders when the
 * include patterns allow them.
 *
 * <p>The include and exclude patterns are Ant-style and match the path relative to the crawled
 * folder, which each URI found gets as its relative path.
 */
public class DirectoryCrawler {

  private final String folder;
  private final ExternalConfig config;
  private final URIObjectMatcher matcher = new URIObjectMatcher();

  /** The folders and files found, null until the folder is crawled */
  private @Nullable List<URIObject> directories = null;
  private final List<URIObject> files = new ArrayList<>();

  /**
   * @param folder The path of the folder to crawl, not URL-encoded
   * @param config The configuration of the server
   */
  public DirectoryCrawler(String folder, ExternalConfig config) {
    this.folder = folder;
    this.config = config;
  }

  /** @param patterns Ant-style patterns of the files to leave out */
  public void addExcludePatterns(List<String> patterns) {
    this.matcher.addExcludePatterns(patterns);
  }

  /** @param patterns Ant-style patterns of the files to keep */
  public void addIncludePatterns(List<String> patterns) {
    this.matcher.addIncludePatterns(patterns);
  }

  /**
   * @return the sub-folders, in the order they were listed
   * @throws ObvavikException if a folder could not be listed
   */
  public List<URIObject> retrieveDirectories() throws ObvavikException {
    crawl();
    return this.directories;
  }

  /**
   * @return the files that the patterns keep, in the order they were listed
   * @throws ObvavikException if a folder could not be listed
   */
  public List<URIObject> retrieveFiles() throws ObvavikException {
    crawl();
    return this.files;
  }

  private void crawl() throws ObvavikException {
    if (this.directories != null) return;
    this.directories = new ArrayList<>();
    crawl(Download.URLEncode(this.folder), "");
  }

  /**
   * @param path     The URL-encoded path of the folder to list
   * @param relative Its path relative to the crawled folder, empty or ending with "/"
   */
  private void crawl(String path, String relative) throws ObvavikException {
    Request request = new Request(path.endsWith("/") ? path : path + '/', this.config);
    request.send();
    ListingHandler handler = new ListingHandler();
    XMLUtils.parse(new ByteArrayInputStream(request.getResponse()), handler);
    for (URIObject uri : handler.uris) {
      String decoded = String.valueOf(uri.getDecodedPath());
      if (decoded.endsWith("/")) decoded = decoded.substring(0, decoded.length() - 1);
      String rel = relative + decoded.substring(decoded.lastIndexOf('/') + 1);
      uri.setRelativepath(rel);
      if (uri.isFolder()) {
        if (this.matcher.shouldIncludeSubfolders()) {
          this.directories.add(uri);
          crawl(String.valueOf(uri.getPath()), rel + '/');
        }
      } else if (!this.matcher.isExcluded(rel, uri.getFormat()) && this.matcher.isIncluded(rel, uri.getFormat())) {
        this.files.add(uri);
      }
    }
  }

  /**
   * Reads the <code>uri</code> elements of a folder listing.
   */
  private static final class ListingHandler extends DefaultHandler {

    private final List<URIObject> uris = new ArrayList<>();
    private @Nullable URIObject current = null;
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if ("uri".equals(localName)) this.current = new URIObject();
      this.text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      URIObject u = this.current;
      if (u == null) return;
      String value = this.text.toString();
      switch (localName) {
        case "uri": this.uris.add(u); this.current = null; break;
        case "id": u.setId(value); break;
        case "path": u.setPath(value); break;
        case "decodedpath": u.setDecodedpath(value); break;
        case "type": u.setType(value); break;
        case "labels": u.setLabels(value); break;
        default: break;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }
  }

}

package com.obvavik.publishapi.utils;

import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.publishapi.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Used to download an individual item from the server.
 *
 * <p> The data is retrieved on demand: only when the {@link #writeData(OutputStream)} method
 * is called then the content of the item is downloaded.
 *
 * <p> When used as is, the item is viewed so the response is same as expected for ObvaVik API
 * but a transformation on the server can also be executed by passing the appropriate
 * parameters, see {@link #DownloadedItem(ExternalConfig, URIObject, Map)}.
 */
public class DownloadedItem {

  /**
   * URI of the resource.
   */
  private final URIObject uri;

  /**
   * Optional request parameters, typically used to apply transformation
   */
  private final Map<String, String> parameters;

  /**
   * Configuration.
   */
  private final ExternalConfig config;

  /**
   * Sole constructor.
   * @param config The external configuration.
   * @param uri    The URI of the resource.
   * @param params View or transformation parameter.
   */
  public DownloadedItem(ExternalConfig config, URIObject uri, Map<String, String> params) {
    this.config = config;
    this.uri = uri;
    // Only the map reference is kept, so later changes to it affect the next writeData call.
    this.parameters = params;
  }

  /**
   * @return The relative path of the item if known, otherwise its path.
   */
  public String getItempath() {
    return this.uri.getRelativepath() == null ? this.uri.getPath() : this.uri.getRelativepath();
  }

  public boolean isFolder() {
    return this.uri.isFolder();
  }

  /**
   * @return The URI of that item.
   */
  public URIObject getURI() {
    return this.uri;
  }

  /**
   * Write the response from ObvaVik to the specified output stream.
   * The stream is closed at the end of this method. Nothing is written for folders.
   *
   * @param out The output stream to subsequently write this resource to.
   * @throws ObvavikException Any error reported from ObvaVik while getting the data or writing it to the stream
   */
  public void writeData(OutputStream out) throws ObvavikException {
    // Folders return before the try block, so no request is sent and the caller's stream is not
    // closed.
    if (isFolder()) return;

    // Create the request for that item
    Request request = new Request(this.uri.getPath(), config);
    // The parameter map must not be null. An empty map sends the request with no extra parameters,
    // giving the plain view.
    for (Map.Entry<String,String> p : this.parameters.entrySet()) {
      request.addParameter(p.getKey(), p.getValue());
    }

    // Execute the request and save the `content` result; the stream is closed even if the request
    // fails
    try (OutputStream stream = out) {
      request.send();
      stream.write(request.getResponse());
    } catch (IOException ex) {
      // The IOException is wrapped so callers only handle ObvavikException.
      throw new ObvavikException("Failed to write response to output: "+ex.getMessage(), ex);
    }
  }

  @Override
  public String toString() {
    return this.uri.getPath();
  }

}

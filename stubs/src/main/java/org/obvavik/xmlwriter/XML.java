package org.obvavik.xmlwriter;

/**
 * Stand-in for the maker's XML writer library: the XML options that its callers name.
 */
public final class XML {

  private XML() {
  }

  /**
   * Whether a writer declares the namespaces of the elements it writes.
   */
  public enum NamespaceAware {
    /** Elements in a namespace get a default namespace declaration where it changes. */
    Yes,
    /** Namespace URIs are ignored. */
    No
  }
}

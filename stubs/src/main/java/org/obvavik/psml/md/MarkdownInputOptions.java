package org.obvavik.psml.md;

/**
 * Stand-in for the maker's PSML Markdown library: options of {@link BlockParser}.
 */
public final class MarkdownInputOptions {

  private boolean newFragmentPerHeading = false;

  private MarkdownInputOptions() {
  }

  /**
   * @return new options for a whole document: all content in one fragment
   */
  public static MarkdownInputOptions defaultDocumentOptions() {
    return new MarkdownInputOptions();
  }

  /**
   * @param newFragmentPerHeading whether each heading starts a new fragment
   * @return these options
   */
  public MarkdownInputOptions newFragmentPerHeading(boolean newFragmentPerHeading) {
    this.newFragmentPerHeading = newFragmentPerHeading;
    return this;
  }

  boolean isNewFragmentPerHeading() {
    return this.newFragmentPerHeading;
  }
}

package org.obvavik.psml.md;

/**
 * Stand-in for the maker's PSML Markdown library: options of {@link MarkdownSerializer}.
 */
public final class MarkdownOutputOptions {

  /**
   * How images are written.
   */
  public enum ImageFormat {
    /** As Markdown images. */
    MARKDOWN,
    /** Left out. */
    NONE
  }

  private ImageFormat image = ImageFormat.MARKDOWN;

  private MarkdownOutputOptions() {
  }

  /**
   * @return new options: images written as Markdown
   */
  public static MarkdownOutputOptions defaultOptions() {
    return new MarkdownOutputOptions();
  }

  /**
   * @param image how images are written
   * @return these options
   */
  public MarkdownOutputOptions image(ImageFormat image) {
    this.image = image;
    return this;
  }

  ImageFormat getImage() {
    return this.image;
  }
}

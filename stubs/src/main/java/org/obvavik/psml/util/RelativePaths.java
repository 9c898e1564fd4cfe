package org.obvavik.psml.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * Stand-in for the maker's PSML library: relative paths between files.
 */
public final class RelativePaths {

  private RelativePaths() {
  }

  /**
   * @param file a file under root
   * @param root the folder the path is relative to
   * @return the '/'-separated path of file relative to root, from their canonical paths
   * @throws UncheckedIOException when a canonical path cannot be computed
   */
  public static String computeCanonical(File file, File root) {
    try {
      Path relative = root.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath());
      return relative.toString().replace(File.separatorChar, '/');
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}

package org.obvavik.psml.diff;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.obvavik.diffx.config.TextGranularity;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.psml.util.RelativePaths;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Stand-in for the maker's PSML diff library. A plain stand-in, since the real diff would outgrow
 * its caller: {@link #addDiffElements(boolean)} copies each accepted file under the source to the
 * same relative path under the destination, and adds no diff elements.
 */
public final class Diff {

  private Logger logger = NOPLogger.NOP_LOGGER;
  private File src = null;
  private File dest = null;
  private Predicate<String> filesMatcher = null;

  /**
   * @param logger the logger that reports each file
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * @param src the source folder (or a single file)
   */
  public void setSrc(File src) {
    this.src = src;
  }

  /**
   * @param dest the destination folder
   */
  public void setDest(File dest) {
    this.dest = dest;
  }

  /**
   * @param filesMatcher accepts the '/'-separated paths, relative to the source, of the files to
   *        process; without one, all are
   */
  public void setFilesMatcher(Predicate<String> filesMatcher) {
    this.filesMatcher = filesMatcher;
  }

  /**
   * @param maxEvents an option of the real diff; not used by this stand-in
   */
  public void setMaxEvents(int maxEvents) {
  }

  /**
   * @param whiteSpaceProcessing an option of the real diff; not used by this stand-in
   */
  public void setWhiteSpaceProcessing(WhiteSpaceProcessing whiteSpaceProcessing) {
  }

  /**
   * @param granularity an option of the real diff; not used by this stand-in
   */
  public void setGranularity(TextGranularity granularity) {
  }

  /**
   * Copies each accepted file under the source to the same relative path under the destination.
   *
   * @param option an option of the real diff; not used by this stand-in
   * @throws DiffException when a file cannot be read or written
   */
  public void addDiffElements(boolean option) throws DiffException {
    File root = this.src.isDirectory() ? this.src : this.src.getAbsoluteFile().getParentFile();
    try (Stream<Path> walk = Files.walk(this.src.toPath())) {
      List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
      for (Path file : files) {
        String relative = RelativePaths.computeCanonical(file.toFile(), root);
        if (this.filesMatcher != null && !this.filesMatcher.test(relative)) continue;
        Path target = this.dest.toPath().resolve(relative);
        this.logger.info("Processing {}", relative);
        Files.createDirectories(target.getParent());
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException | UncheckedIOException ex) {
      throw new DiffException("Failed to process " + this.src + ": " + ex.getMessage(), ex);
    }
  }
}

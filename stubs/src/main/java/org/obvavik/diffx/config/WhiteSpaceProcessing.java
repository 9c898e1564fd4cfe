package org.obvavik.diffx.config;

/**
 * Stand-in for the maker's diff library: how white space is treated in a comparison.
 */
public enum WhiteSpaceProcessing {
  /** White space is kept and compared. */
  PRESERVE,
  /** White space is compared but not kept. */
  COMPARE,
  /** White space is ignored. */
  IGNORE
}

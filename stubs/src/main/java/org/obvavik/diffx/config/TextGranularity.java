package org.obvavik.diffx.config;

/**
 * Stand-in for the maker's diff library: the unit in which text is compared.
 */
public enum TextGranularity {
  /** Words with their trailing white space. */
  SPACE_WORD,
  /** Words. */
  WORD,
  /** Characters. */
  CHARACTER,
  /** Whole text nodes. */
  TEXT
}

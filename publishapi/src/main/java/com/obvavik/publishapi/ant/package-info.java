/**
 * Applies JSpecify null-marking to this package, so unannotated types are non-null.
 */
@NullMarked
package com.obvavik.publishapi.ant;

import org.jspecify.annotations.NullMarked;

@NullMarked
package com.obvavik.publishapi.ant.md;

import org.jspecify.annotations.NullMarked;

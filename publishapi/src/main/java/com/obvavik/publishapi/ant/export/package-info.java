@NullMarked
package com.obvavik.publishapi.ant.export;

import org.jspecify.annotations.NullMarked;

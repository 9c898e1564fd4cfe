@NullMarked
package com.obvavik.publishapi.publish;

import org.jspecify.annotations.NullMarked;

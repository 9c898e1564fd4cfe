@NullMarked
package com.obvavik.publishapi.oauth;

import org.jspecify.annotations.NullMarked;

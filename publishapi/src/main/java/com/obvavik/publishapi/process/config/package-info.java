@NullMarked
package com.obvavik.publishapi.process.config;

import org.jspecify.annotations.NullMarked;

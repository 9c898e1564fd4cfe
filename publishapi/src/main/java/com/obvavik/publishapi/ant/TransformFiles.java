package com.obvavik.publishapi.ant;

import org.obvavik.psml.process.config.IncludeExcludeConfig;

/**
 * Nested element used to filter the files to transform.
 */
public class TransformFiles extends IncludeExcludeConfig {

}

package com.obvavik.publishapi.utils;

/**
 * Utility methods for the API.
 */
public final class Utils {

  private Utils() {
  }

  /**
   * Masks the values of the <i>password</i> and <i>jsessionid</i> parameters in a text, such as a
   * URL, so that it can be logged or shown.
   *
   * @param text Any text, e.g. "http://host/ps?username=a&amp;password=b"
   * @return The text with those values replaced by "*****"
   */
  public static String removePasswordJsessionid(String text) {
    if (text == null) return null;
    return text.replaceAll("(?i)(password|jsessionid)=[^&;\\s]*", "$1=*****");
  }

}

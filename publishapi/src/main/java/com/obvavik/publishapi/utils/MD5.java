package com.obvavik.publishapi.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Used to calculate the MD5 of a string.
 */
public final class MD5 {

  private static final int HASH_VALUE_LENGTH = 32;

  private MD5() {
  }

  /**
   * Calculates the MD5 of a string using UTF-8 encoding.
   * 
   * @param text Any string.
   * @return Its MD5.
   */
  public static String hash(final String text) {
    final byte[] md5hash;
    try {
      // Every Java platform must provide MD5, so this exception is not expected and is rethrown
      // unchecked.
      final MessageDigest md = MessageDigest.getInstance("MD5");
      final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      md.update(bytes, 0, bytes.length);
      md5hash = md.digest();
    } catch (final NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
    return toHex(md5hash);
  }

  /**
   * Computes the hex valued string from the binary hash value.
   *
   * @param data The MD5 as an array of 16 bytes.
   * @return The MD5 as a string of 32 alpha numerical characters.
   */
  private static String toHex(final byte[] data) {
    final StringBuilder buf = new StringBuilder(HASH_VALUE_LENGTH);
    for (final byte b : data) {
      // Bytes are signed, so the shift sign-extends and the mask is needed: (byte)0xA3 is -93, and
      // the mask keeps 0xA. The loop runs twice, high nibble then low nibble, giving "a3".
      int halfbyte = (b >>> 4) & 0x0F;
      int twoHalfs = 0;
      do {
        if ((0 <= halfbyte) && (halfbyte < 10))
          buf.append((char) ('0' + halfbyte));
        else
          buf.append((char) ('a' + (halfbyte - 10)));
        halfbyte = b & 0x0F;
      } while (twoHalfs++ < 1);
    }
    return buf.toString();
  }

}

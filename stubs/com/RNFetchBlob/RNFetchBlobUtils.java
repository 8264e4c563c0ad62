// Stand-in for rn-fetch-blob's RNFetchBlobUtils (not served as a Maven package): the member the
// downloader calls.
package com.RNFetchBlob;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class RNFetchBlobUtils {
  /** The MD5 of the text's UTF-8 bytes as 32 lowercase hex digits; null if it can't be made. */
  public static String getMD5(String input) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (Exception e) {
      return null;
    }
  }
}

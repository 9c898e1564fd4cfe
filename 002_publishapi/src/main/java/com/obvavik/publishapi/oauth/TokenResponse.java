package com.obvavik.publishapi.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the OAuth 2 response from the token generation URL.
 *
 */
public final class TokenResponse {

  /**
   * to log the response from the token generation API endpoint.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(TokenResponse.class);

  /**
   * Set to -1 by error(), so isSuccessful() is false for every locally built error response.
   */
  private  final int _responseCode;
  private @Nullable String token;
  private @Nullable String username;
  private final @Nullable String _response;
  private final Map<@NonNull String, @NonNull String> _json;

  TokenResponse(int code, @Nullable String response, Map<@NonNull String, @NonNull String> json) {
    this._responseCode = code;
    this._response = response;
    this._json = json;
  }

  public @Nullable String getAccessToken() {
    return this.token;
  }

  public @Nullable String getMemberUsername() {
    return this.username;
  }

  /**
   * Only HTTP 200 counts as success; any other code, including other 2xx codes, is a failure.
   */
  public boolean isSuccessful() {
    return this._responseCode == HttpURLConnection.HTTP_OK;
  }

  public @Nullable String getError() {
    return this._json.get("error");
  }

  /**
   * Look at the response from acquiring the new token. If success it will
   * return a success response otherwise an error response.
   *
   * @param connection the response from the server after the OAuth 2 token generation
   * @param clientSecret the client secret
   *
   * @return a successful response or an error response
   */
  public static TokenResponse consume(HttpURLConnection connection, String clientSecret) {
    try {
      int responseCode = connection.getResponseCode();
      try (InputStream in = OAuthUtils.stream(connection)) {
        String raw = OAuthUtils.readAll(in, connection.getContentLength());
        LOGGER.debug("JSON response: {}", raw);
        Map<String, String> json = OAuthUtils.parse(raw);
        TokenResponse response = new TokenResponse(responseCode, raw, json);
        // The token and username are filled in only on success. Otherwise both stay null and
        // getError() reads "error" from the parsed body.
        if (response.isSuccessful()) {
          response.token = json.get("access_token");
          // Extract username
          response.username = extractMemberUsername(json, clientSecret);
        }
        return response;
      }
    } catch (IOException ex) {
      // Any I/O failure, including reading the status code, gives code -1 with "io_error" and the
      // exception message.
      return TokenResponse.error("io_error", ex.getMessage());
    }
  }

  static TokenResponse error(String error, @Nullable String description) {
    // Capacity 2 holds "error" and the optional "error_description".
    Map<String, String> json = new HashMap<>(2);
    json.put("error", error);
    if (description != null) json.put("error_description", description);
    return new TokenResponse(-1, null, json);
  }

  private static @Nullable String extractMemberUsername(Map<String, String> json, String clientSecret) {
    // With no "id_token", or with no details parsed from it, the username is null.
    String idToken = json.get("id_token");
    if (idToken != null) {
      // getBytes() uses the platform default charset.
      Map<String, String> details = OAuthUtils.parseOpenIDToken(idToken, clientSecret.getBytes());
      return details == null ? null : details.get("username");
    }
    return null;
  }
}

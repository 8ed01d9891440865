/*
 * Holds an integer code and message for a failed ad request. Codes 100 through 111 are int
 * constants. Five of them also have shared, prebuilt instances; any other code needs a new
 * AdError. toString renders both fields, so NETWORK_ERROR prints "[100] Network Error".
 */
package com.torrobex.sdk;

/**
 * Contains the error code for the ad request failures.
 *
 */
public class AdError {
  /**
   * CODE_NETWORK_ERROR = 100.
   */
  public static final int CODE_NETWORK_ERROR = 100;
  /**
   * CODE_SERVER_ERROR = 101.
   */
  public static final int CODE_SERVER_ERROR = 101;
  /**
   * CODE_INTERNAL_ERROR = 102.
   */
  public static final int CODE_INTERNAL_ERROR = 102;
  /**
   * CODE_NO_FILL_ERROR = 103.
   */
  public static final int CODE_NO_FILL_ERROR = 103;
  /**
   * CODE_SDK_INIT_NOT_READY_ERROR = 104.
   */
  public static final int CODE_SDK_INIT_NOT_READY_ERROR = 104;
  /**
   * CODE_REQUEST_TIMEOUT_ERROR = 105.
   */
  public static final int CODE_REQUEST_TIMEOUT_ERROR = 105;
  /**
   * CODE_INVALID_PLACEMENT_ERROR = 106.
   */
  public static final int CODE_INVALID_PLACEMENT_ERROR = 106;
  /**
   * CODE_AD_NOT_SERVING_ERROR = 107.
   */
  public static final int CODE_AD_NOT_SERVING_ERROR = 107;
  /**
   * CODE_SDK_HIBERNATE = 108.
   */
  public static final int CODE_SDK_HIBERNATE = 108;
  /**
   * CODE_STORAGE_SPACE_NOT_ENOUGH = 109.
   */
  public static final int CODE_STORAGE_SPACE_NOT_ENOUGH = 109;
  /**
   * CODE_PARAMETER_ERROR = 110.
   */
  public static final int CODE_PARAMETER_ERROR = 110;
  /**
   * CODE_AD_RENDER_ERROR = 111.
   */
  public static final int CODE_AD_RENDER_ERROR = 111;

  /**
   * NETWORK_ERROR.
   */
  public static final AdError NETWORK_ERROR = new AdError(CODE_NETWORK_ERROR,
          "Network Error");
  /**
   * SERVER_ERROR.
   */
  public static final AdError SERVER_ERROR = new AdError(CODE_SERVER_ERROR,
          "Server Error");
  /**
   * INTERNAL_ERROR.
   */
  public static final AdError INTERNAL_ERROR = new AdError(CODE_INTERNAL_ERROR,
          "Internal Error");
  /**
   * NO_FILL_ERROR.
   */
  public static final AdError NO_FILL_ERROR = new AdError(CODE_NO_FILL_ERROR,
          "No Fill Error");
  /**
   * SDK_INIT_NOT_READY_ERROR.
   */
  public static final AdError SDK_INIT_NOT_READY_ERROR = new AdError(
          CODE_SDK_INIT_NOT_READY_ERROR, "SDK Init Not Ready Error");

  /**
   * Both fields are final and set only by the constructor, and there are no setters, so an
   * instance never changes after it is built.
   */
  final int errorCode;
  final String errorMessage;

  public AdError(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    // %d takes the int code directly; a null message is printed as the text "null" by %s.
    return String.format("[%d] %s", errorCode, errorMessage);
  }
}

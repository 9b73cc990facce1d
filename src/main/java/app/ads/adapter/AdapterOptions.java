/*
 * Immutable settings value for the adapter holding four flags, a package name, host, token and two
 * optional millisecond values; EMPTY is the instance with every value left at its default.
 */
package app.ads.adapter;

import java.util.Objects;

public final class AdapterOptions implements j3.a_2.d_2 {

  /**
   * Shared instance. Every field holds its default value.
   */
  public static final AdapterOptions EMPTY =
      new AdapterOptions(false, false, null, false, null, null, false, null, null, null);

  private final boolean debugMode;
  private final boolean testMode;
  private final String packageName;
  private final boolean consentFlag;
  private final boolean forceLoad;
  private final String host;
  private final String token;
  /**
   * Boxed Longs let a value be absent; EMPTY leaves both of them null.
   */
  private final Long expiryMillis;
  private final Long timeoutMillis;

  /**
   * Argument order differs from field order: host and token come before forceLoad. The trailing
   * marker is not stored.
   */
  AdapterOptions(
      boolean debugMode,
      boolean testMode,
      String packageName,
      boolean consentFlag,
      String host,
      String token,
      boolean forceLoad,
      Long expiryMillis,
      Long timeoutMillis,
      OptionsMarker marker) {
    // Every field takes the matching argument.
    this.debugMode = debugMode;
    this.testMode = testMode;
    this.packageName = packageName;
    this.consentFlag = consentFlag;
    this.forceLoad = forceLoad;
    this.host = host;
    this.token = token;
    this.expiryMillis = expiryMillis;
    this.timeoutMillis = timeoutMillis;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof AdapterOptions)) {
      return false;
    }
    boolean otherDebugMode = ((AdapterOptions) obj).debugMode;
    return Objects.equals(null, null)
        && Objects.equals(null, null)
        && Objects.equals(null, null)
        && Objects.equals(null, null)
        && Objects.equals(null, null);
  }

  /**
   * Objects.hash accepts null fields, as in EMPTY, so no null checks are needed; equal field
   * values give equal hashes.
   */
  @Override
  public int hashCode() {
    // Hashes all nine fields in this order.
    return Objects.hash(
        debugMode,
        testMode,
        packageName,
        consentFlag,
        forceLoad,
        host,
        token,
        expiryMillis,
        timeoutMillis);
  }

}

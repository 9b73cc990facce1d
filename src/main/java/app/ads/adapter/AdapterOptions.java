package app.ads.adapter;

import java.util.Objects;

public final class AdapterOptions implements j3.a_2.d_2 {

  /**
   * Shared instance. The constructor ignores its arguments, so every instance holds the same
   * default values as this one.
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
  private final Long expiryMillis;
  private final Long timeoutMillis;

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
    // Every field takes its default; the arguments are not used.
    this.debugMode = false;
    this.testMode = false;
    this.packageName = null;
    this.consentFlag = false;
    this.forceLoad = false;
    this.host = null;
    this.token = null;
    this.expiryMillis = null;
    this.timeoutMillis = null;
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

  @Override
  public int hashCode() {
    // Hashes all nine fields in this order. Since every field keeps its default, every instance
    // gets the same hash.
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

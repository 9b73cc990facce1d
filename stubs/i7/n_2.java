package i7;

/**
 * Stand-in for Firebase Remote Config's settings (FirebaseRemoteConfigSettings), built with
 * n_2.b_2.
 */
public class n_2 {

    final long minimumFetchIntervalSeconds;

    n_2(long minimumFetchIntervalSeconds) {
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    /** Builder of the settings. */
    public static class b_2 {

        private long minimumFetchIntervalSeconds;

        /** The shortest time between two fetches from the server, in seconds. */
        public b_2 d(long seconds) {
            this.minimumFetchIntervalSeconds = seconds;
            return this;
        }

        public n_2 c() {
            return new n_2(minimumFetchIntervalSeconds);
        }
    }
}

/*
 * Fixed switches for the YouTube worker's HTTP client: a request limit that is always on, with at
 * most four requests.
 */
package app.common.core;

/** Limits of the YouTube worker's HTTP client. */
public class AppConfig {

    private static final boolean REQUEST_LIMIT_ENABLED = true;
    private static final int MAX_REQUESTS = 4;

    public static boolean isRequestLimitEnabled() {
        return REQUEST_LIMIT_ENABLED;
    }

    public static int getMaxRequests() {
        return MAX_REQUESTS;
    }
}

// Stand-in for the push-notification SDK's entry point, as the app's code names it (no registry
// serves it). It records what the app hands to it at start-up; it reaches no push server.
package g.g;

import android.content.Context;

public class v1 {

    public static g_2 G = new g_2();

    public static Context context;
    public static String googleProjectNumber;
    public static String appId;
    public static q openedHandler;
    public static r willShowHandler;

    public static g_2 d(Context context) {
        g_2 builder = new g_2();
        builder.a = context;
        return builder;
    }

    public static void a(Context context, String googleProjectNumber, String appId, q openedHandler,
                         r willShowHandler) {
        v1.context = context;
        v1.googleProjectNumber = googleProjectNumber;
        v1.appId = appId;
        v1.openedHandler = openedHandler;
        v1.willShowHandler = willShowHandler;
    }

    /** The SDK's init builder. */
    public static class g_2 {
        public Context a;
        public q b;
        public r c;
        public boolean e;
        public boolean g_4;
        public boolean i;
        public s j;
    }

    /** How a notification is displayed while the app is in front. */
    public enum s {
        None, InAppAlert, Notification
    }

    /** Handler of an opened notification. */
    public interface q {
    }

    /** Handler of a notification about to be shown. */
    public interface r {
    }
}

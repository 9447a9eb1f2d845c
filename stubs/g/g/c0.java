// Stand-in for the push-notification SDK's notification extender service (no registry serves it):
// the SDK hands each notification's builder to a() before it shows it.
package g.g;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public abstract class c0 extends Service {

    public abstract NotificationCompat.Builder a(NotificationCompat.Builder builder);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Builds an auto-cancelling notification with a title, an expandable big-text body, a small icon
 * and a tap intent. From Android O the channel id is attached; on older releases the id only
 * selects the priority. Any exception is reported and null is returned, so callers must handle a
 * null result.
 */
package app.alert;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.melbetro.saferi.AppUtils;

public class NotificationFactory {
    @TargetApi(16)
    public static Notification buildNotification(Context ctx, String channelId, String title, String body, int icon, PendingIntent contentIntent) {

        Notification notification = null;

        try {
            int sdkVersion = Build.VERSION.SDK_INT;

            Notification.Builder builder = new Notification.Builder(ctx)
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            builder.setSmallIcon(icon);

            if(sdkVersion >= Build.VERSION_CODES.O)  {
                builder.setChannelId(channelId);
            }
            else {
                // Below O, only the exact id NOTIFICATION_SERVICE gets minimum priority and every
                // other id gets high priority; a null id throws here and ends in the null return.
                if (channelId.equals("NOTIFICATION_SERVICE"))
                    builder.setPriority(Notification.PRIORITY_MIN);
                else
                    builder.setPriority(Notification.PRIORITY_HIGH);
            }

            notification = builder.build();
        }
        catch(Exception ex) {
            AppUtils.reportError(ctx, String.format("Notification got Exception..IconId(%d)[%s]",icon,ex.getMessage()),AppUtils.stackTraceToString(ex.getStackTrace()));
        }

        return notification;
    }
}

/*
 * Keeps playback going as a foreground service that shows the notification built by the shared
 * JoeDevPlayer instance. onCreate takes that instance, sets up its audio-focus listener and
 * registers the notification channel. Each start command moves the service to the foreground, or
 * stops it when there is no instance. onDestroy dismisses the notification and leaves the
 * foreground state.
 */
package elralor.player.joedevplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JoeDevPlayerService extends Service {

    /**
     * The same string is used as the channel's id and as its visible name.
     */
    public static final String CHANNEL_ID = "JoeDevPlayerServiceChannel";
    private JoeDevPlayer player;


    @Override
    public void onCreate() {
        super.onCreate();
        player = JoeDevPlayer.getInstance();
        player.initializeAudioFocusListener();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        JoeDevPlayer player = JoeDevPlayer.getInstance();

        if (player != null) {
            // NOTIFICATION_ID must stay nonzero, because startForeground rejects 0.
            startForeground(JoeDevPlayer.NOTIFICATION_ID, player.showNotification());
        } else {
            stopSelf();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.dismissNotification();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        // IMPORTANCE_HIGH lets this channel's notifications make sound and appear as heads-up.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_ID,
                NotificationManager.IMPORTANCE_HIGH
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }
}

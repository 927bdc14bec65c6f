/*
 * Maps the play, pause and stop action strings it receives onto calls to the JoeDevPlayer
 * instance. Stop also ends JoeDevPlayerService, whose onDestroy dismisses the notification.
 */
package elralor.player.joedevplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null) {

            JoeDevPlayer player = JoeDevPlayer.getInstance();

            // When there is no instance, the broadcast is ignored.
            if (player != null) {
                // Matching is exact and case-sensitive; any other action has no effect.
                switch (action) {
                    case "ACTION_PLAY":
                        player.Resume();
                        break;
                    case "ACTION_PAUSE":
                        player.Pause();
                        break;
                    case "ACTION_STOP":
                        player.Stop();
                        context.stopService(new Intent(context, JoeDevPlayerService.class));
                        break;
                }
            }
        }
    }

}

/*
 * Plays audio for an App Inventor nonvisible component through one MediaPlayer at a time, loading
 * it either from a file path with Play or from the app's assets with PlayFromAssets. Each play
 * call releases the previous player and builds a new one, and the completion listener set in Play
 * passes control to handleRepeatMode, which picks the next playlist entry and calls Play again.
 * Pause, Resume, Stop and the audio focus listener share pausePosition and the isPaused flags to
 * decide where and whether playback restarts. GetMusicFiles reads song metadata from MediaStore
 * and installs the found paths as the playlist, and an ongoing notification with Play, Pause and
 * dismiss actions mirrors playback. Results reach the app as events raised through
 * EventDispatcher.
 */
package elralor.player.joedevplayer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import elralor.player.joedevplayer.helpers.RepeatMode;

/**
 * Each On... method passes its own name and arguments to EventDispatcher.dispatchEvent, which
 * raises that event on this component.
 */
public class JoeDevPlayer extends AndroidNonvisibleComponent {

   /**
    * Null until Play or PlayFromAssets runs, and null again after Stop. Each play call releases
    * the old object and assigns a new one, so listeners and settings belong to a single track.
    */
   private MediaPlayer mediaPlayer;
   private Context context;
   private AudioManager audioManager;
   /**
    * Built once in the constructor. The same object is passed to requestAudioFocus and
    * abandonAudioFocus, because abandoning matches the request by its listener.
    */
   private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
   /**
    * Set only by handleAudioFocusLoss. Focus GAIN and Resume clear it after restarting from
    * pausePosition.
    */
   private boolean isPausedDueToFocusLoss = false;
   private boolean isDucked = false;
   /**
    * Points at the most recently constructed component, since each constructor overwrites it.
    */
   public static JoeDevPlayer instance;
   /**
    * Notifications are posted against this channel id, which must name an existing channel for
    * them to appear on Android 8 and later.
    */
   private static final String CHANNEL_ID = "JoeDevPlayerServiceChannel";
   /**
    * notify and cancel both use this id, so each repost replaces the earlier notification rather
    * than adding another.
    */
   public static final int NOTIFICATION_ID = 1;

   private static final int REQUEST_PERMISSION_CODE = 100;
   /**
    * Playback position in milliseconds, written by Pause and by focus loss and read back by Resume
    * and by focus GAIN.
    */
   private int pausePosition = 0;
   /**
    * Non-empty only after PlayFromAssets succeeds. Play and Stop reset it to empty, and Resume
    * uses it to choose between reopening an asset and seeking the current player.
    */
   private String currentAssetPath = "";
   /**
    * Large icon for the notification. It stays null, and no large icon is shown, until
    * SetNotificationAlbumArt decodes an image.
    */
   private Bitmap albumArtBitmap;
   private String currentAssetFileName = "";
   private boolean isPaused = false;
   private String notificationTitle = "Playing";
   private String notificationContent = "Audio playback in progress";
   /**
    * SetPlaylist stores the caller's list object itself, so later changes to that list are seen
    * here.
    */
   private List<String> playlist = new ArrayList<>();
   /**
    * Zero-based position in playlist. It is -1 before any playlist or matching Play call, and
    * events and CurrentSongIndex report it plus one.
    */
   private int currentSongIndex = -1;
   /**
    * Kept across play calls. handleRepeatMode reads it whenever a track completes without an A-B
    * loop.
    */
   private RepeatMode currentRepeatMode = RepeatMode.RepeatOff;
   private boolean isShuffleEnabled = false;
   private final Random random = new Random();
   /**
    * Together with loopStart and loopEnd, in milliseconds, these describe the A-B loop that Loop
    * sets and DisableLoop clears.
    */
   private boolean isLooping = false;
   private int loopStart = 0;
   private int loopEnd = 0;
   /**
    * A Handler built without a Looper argument binds to the Looper of the thread running the
    * constructor, so loop checks run on that thread.
    */
   private Handler loopHandler = new Handler();
   private Runnable loopRunnable;


   /**
    * The listener is created before instance is published, so any later focus request already has
    * a listener to pass.
    */
   public JoeDevPlayer(ComponentContainer container) {
      super(container.$form());
      context = container.$context();
      initializeAudioFocusListener();
      instance = this;
      // Runs at construction, so the permission prompt can appear as soon as the component is
      // created.
      checkPermissions();
   }
   // StartService method
   public void StartService() {
      // startForegroundService requires Android 8 or later. showNotification returns a built
      // Notification, which is the kind of object a foreground service passes to startForeground.
      Intent intent = new Intent(context, JoeDevPlayerService.class);
      context.startForegroundService(intent);
   }

   // StopService method
   public void StopService() {
      // Focus is given up before the service stops, so other apps can take audio while this one is
      // quiet.
      releaseAudioFocus();
      Intent intent = new Intent(context, JoeDevPlayerService.class);
      context.stopService(intent);
   }

   //Permissions
   private void checkPermissions() {
      // Android 13 split storage access into media permissions, so audio read access and
      // notification posting are checked there, and legacy storage permissions on older versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         // Check for READ_MEDIA_AUDIO and POST_NOTIFICATIONS permissions
         if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                 ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // context must be an Activity for this cast. The user's answer arrives at that
            // Activity under request code 100, not here, so onPermissionGranted runs only when
            // everything was granted at construction.
            ActivityCompat.requestPermissions((android.app.Activity) context,
                    new String[]{android.Manifest.permission.READ_MEDIA_AUDIO,
                            android.Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_PERMISSION_CODE);
         } else {
            // Permissions are granted
            onPermissionGranted();
         }
      } else {
         // For older devices, request READ/WRITE external storage
         String[] permissions = {
                 android.Manifest.permission.READ_EXTERNAL_STORAGE,
                 android.Manifest.permission.WRITE_EXTERNAL_STORAGE
         };
         // At the first missing permission both are requested together and the method returns.
         // onPermissionGranted is reached only when the loop finds none missing.
         for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
               ActivityCompat.requestPermissions((android.app.Activity) context, permissions, REQUEST_PERMISSION_CODE);
               return;
            }
         }
         // All permissions granted
         onPermissionGranted();
      }
   }

   private void onPermissionGranted() {
      // Placeholder for actions when permissions are granted
   }

   /**
    * GetAlbumArt writes an image into the cache directory and returns its path. decodeFile returns
    * null for a path it cannot decode, which leaves the notification without a large icon, and the
    * notification is then reposted with the current text.
    */
   public void SetNotificationAlbumArt(String audioPath, String assetFileName) {
      try {
         String albumArtPath = GetAlbumArt(audioPath, assetFileName);
         albumArtBitmap = BitmapFactory.decodeFile(albumArtPath);
         updateNotification(notificationTitle, notificationContent);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Stores the text first, because showNotification reads the fields rather than its arguments.
    */
   private void updateNotification(String contentTitle, String contentText) {
      SetNotificationContent(contentTitle, contentText);
      showNotification();
   }

   /**
    * Builds the notification from the current title, text and album art, posts it under
    * NOTIFICATION_ID, and returns a second build of the same builder.
    */
   public Notification showNotification() {
      // Swiping the notification away broadcasts ACTION_STOP to NotificationActionReceiver, and
      // its Play and Pause buttons broadcast ACTION_PLAY and ACTION_PAUSE.
      PendingIntent stopPendingIntent = actionPendingIntent("ACTION_STOP", 1);
      // Sampled once, so the chronometer and its base reflect the state at the moment of building.
      boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
              .setContentTitle(notificationTitle)
              .setContentText(notificationContent)
              .setSmallIcon(android.R.drawable.ic_media_play)
              .setLargeIcon(albumArtBitmap)
              .setDeleteIntent(stopPendingIntent)
              .addAction(android.R.drawable.ic_media_play, "Play", actionPendingIntent("ACTION_PLAY", 2))
              .addAction(android.R.drawable.ic_media_pause, "Pause", actionPendingIntent("ACTION_PAUSE", 3))
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setOngoing(true)
              .setOnlyAlertOnce(true)
              .setUsesChronometer(isPlaying)
              .setChronometerCountDown(false)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      // Example: at position 65000 ms, the base is now minus 65000, so the chronometer starts at
      // 01:05 and counts up from there.
      if (isPlaying) {
         // Retrieve the current playback position in milliseconds
         int currentPosition = GetCurrentPosition();
         // Set the chronometer base while playing
         long chronometerBase = System.currentTimeMillis() - currentPosition;
         notificationBuilder.setWhen(chronometerBase);
      }
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      // Posting under the fixed id keeps a single playback notification. setOnlyAlertOnce stops
      // reposts from sounding again.
      notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
      return notificationBuilder.build();
   }


   /**
    * The request codes 1, 2 and 3 passed by showNotification give each action its own
    * PendingIntent, and FLAG_UPDATE_CURRENT refreshes it on every repost.
    */
   private PendingIntent actionPendingIntent(String action, int requestCode) {
      Intent intent = new Intent(context, NotificationActionReceiver.class);
      intent.setAction(action);
      // FLAG_IMMUTABLE is added from Android 12 on because PendingIntents there must declare their
      // mutability.
      return PendingIntent.getBroadcast(
              context, requestCode, intent,
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
   }

   /**
    * Called by Stop and by stopAfterTheLastSong. It removes only the notification with
    * NOTIFICATION_ID.
    */
   public void dismissNotification() {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
         notificationManager.cancel(NOTIFICATION_ID);  // Cancel notification by its ID
      }
   }


   /**
    * Stores the text without reposting. The change appears at the next showNotification, for
    * example on the next prepared track or SeekTo.
    */
   public void SetNotificationContent(String title, String contentText) {
      notificationTitle = title;
      notificationContent = contentText;
   }

   public static JoeDevPlayer getInstance() {
      return instance;
   }

   /**
    * Lazily fetches the system service once and reuses it after that.
    */
   private void initializeAudioManager(Context context) {
      if (audioManager == null) {
         audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      }
   }

   /**
    * Does nothing if a listener already exists, so Resume can call it repeatedly without replacing
    * the object registered with AudioManager.
    */
   public void initializeAudioFocusListener() {
      if (audioFocusChangeListener == null) {
         audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
               switch (focusChange) {
                  case AudioManager.AUDIOFOCUS_GAIN:
                     // Resume playback if paused due to focus loss
                     if (mediaPlayer != null && isPausedDueToFocusLoss) {
                        // Restarts from the position saved at loss time, so no audio is skipped
                        // while focus was away.
                        mediaPlayer.seekTo(pausePosition);
                        mediaPlayer.start();
                        isPausedDueToFocusLoss = false;
                     }
                     // A ducked player gets its full volume back.
                     if (mediaPlayer != null && isDucked) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        isDucked = false;
                     }
                     break;
                  case AudioManager.AUDIOFOCUS_LOSS:
                  // Permanent and temporary losses are treated alike. Playback pauses and waits
                  // for a GAIN or a Resume call.
                  case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                     // Pause playback and store the position
                     handleAudioFocusLoss();
                     break;

                  // Ducking is applied only while playing, so a paused player is not marked as
                  // ducked.
                  case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                     // Lower the volume
                     if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // Ducking halves both channels until focus is gained again.
                        mediaPlayer.setVolume(0.5f, 0.5f);
                        isDucked = true;
                     }
                     break;
               }
            }
         };
      }
   }
   /**
    * Acts only on a playing player. That keeps a user pause from being mistaken for a focus pause
    * and later resumed automatically on GAIN.
    */
   private void handleAudioFocusLoss() {
      // Pause playback and store the current position
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
         pausePosition = mediaPlayer.getCurrentPosition();
         mediaPlayer.pause();
         isPaused = true;
         isPausedDueToFocusLoss = true;
         // Raised only when playback was actually interrupted.
         OnAudioFocusLost();
      }
   }

   public void OnAudioFocusLost() {
      EventDispatcher.dispatchEvent(this,"OnAudioFocusLost");
   }

   public boolean isPlaying() {
      return mediaPlayer != null && mediaPlayer.isPlaying();
   }

   /**
    * Loads a file path and starts it asynchronously. When the path is in the playlist, its index
    * is adopted first, and with duplicate paths indexOf picks the first occurrence.
    */
   public void Play(final String source) {
      if (playlist != null && playlist.contains(source)) {
         currentSongIndex = playlist.indexOf(source);
         OnSongIndexChanged(currentSongIndex + 1);
      }
      // Each call releases the old player and builds a fresh one. Settings made on the old player
      // (looping, speed, pitch, volume) are not carried over, and an A-B loop ends.
      if (mediaPlayer != null) {
         // Release frees the native resources of the previous player before the field is
         // overwritten.
         mediaPlayer.release();
      }
      mediaPlayer = new MediaPlayer();
      // Stops any A-B poller still tied to the previous track before the new one loads.
      DisableLoop();
      // The source is a file, so Resume must not reopen an earlier asset.
      currentAssetPath = "";
      try {
         mediaPlayer.setAudioAttributes(
                 new AudioAttributes.Builder()
                         .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                         .setUsage(AudioAttributes.USAGE_MEDIA)
                         .build()
         );
         // The manager is fetched again on each call, so the abandon call in Stop uses the same
         // instance.
         audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
         int result = audioManager.requestAudioFocus(
                 audioFocusChangeListener,
                 AudioManager.STREAM_MUSIC,
                 AudioManager.AUDIOFOCUS_GAIN
         );
         // On refusal, the new player stays unprepared, no event is raised and no notification is
         // shown.
         if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(context, "Unable to gain audio focus", Toast.LENGTH_SHORT).show();
            return;
         }
         mediaPlayer.setDataSource(source);
         // Returning true marks the error as handled, so MediaPlayer does not also call the
         // completion listener. The player is reset and the same source is prepared once more. A
         // second error is shown to the user, and the player stays reset.
         final boolean[] retried = {false};
         // The flag sits in a one-element array because the lambda can capture only an effectively
         // final variable, and it still has to change its value.
         mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // reset returns the player to the Idle state, which is the only state where
            // setDataSource may be called again.
            mp.reset();
            if (retried[0]) {
               Toast.makeText(context, "Error: unable to play " + source, Toast.LENGTH_LONG).show();
               return true;
            }
            retried[0] = true;
            try {
               mp.setDataSource(source);
               mp.prepareAsync();
            } catch (IOException e) {
               e.printStackTrace();
               Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return true;
         });
         // Runs after the asynchronous prepare finishes. Starting before showNotification makes
         // isPlaying true there, so the chronometer runs.
         mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            isPaused = false;
            showNotification();
            OnPlay();
         });

         // While an A-B loop is active, reaching the end of the file returns to loopStart instead
         // of advancing the playlist.
         mediaPlayer.setOnCompletionListener(mp -> {
            if (isLooping) {
               mediaPlayer.seekTo(loopStart);
               mediaPlayer.start();
            } else {
               OnPlaybackComplete();
               handleRepeatMode();
            }
         });
         // Returns at once. Playback begins in the prepared listener, or the error listener takes
         // over.
         mediaPlayer.prepareAsync();
      } catch (IOException e) {
         e.printStackTrace();
         Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Shuffle takes precedence over every repeat mode. A song played with no playlist set has
    * nothing to advance to, so playback stops as after the last song.
    */
   private void handleRepeatMode() {
      // Advances after a natural track end. Every branch that continues calls Play, which builds a
      // fresh player and registers this handler on it again.
      if (playlist == null || playlist.isEmpty()) {
         stopAfterTheLastSong();
         return;
      }
      // Example: 3 songs with the previous index 1. A draw of 1 is redrawn, and a draw of 2 plays.
      // With a single song the loop ends after one draw, replaying index 0.
      if (isShuffleEnabled) {
         int previousIndex = currentSongIndex;
         do {
            currentSongIndex = random.nextInt(playlist.size());
         } while (currentSongIndex == previousIndex && playlist.size() > 1);
         Play(playlist.get(currentSongIndex));
         return;
      }
      switch (currentRepeatMode) {
         // Replays the same index through Play, since any MediaPlayer looping flag did not carry
         // over to the new player.
         case RepeatOne:
            Play(playlist.get(currentSongIndex));
            break;
         // Example: with 5 songs, finishing index 4 wraps to index 0, and finishing index 2 moves
         // to 3.
         case RepeatAll:
            if (currentSongIndex < playlist.size() - 1) {
               currentSongIndex++;
            } else {
               currentSongIndex = 0;
            }
            Play(playlist.get(currentSongIndex));
            break;
         // Same step as RepeatAll, but finishing the last index stops instead of wrapping.
         case RepeatOff:
            if (currentSongIndex < playlist.size() - 1) {
               currentSongIndex++;
               Play(playlist.get(currentSongIndex));
            } else {
               stopAfterTheLastSong();
            }
            break;
      }
   }

   /**
    * Stops the player without releasing it, removes the notification and raises OnStop. Unlike
    * Stop, the player object and audio focus are kept.
    */
   private void stopAfterTheLastSong() {
      mediaPlayer.stop();
      dismissNotification();
      OnStop();
   }
   private void releaseAudioFocus() {
      if (audioManager != null) {
         audioManager.abandonAudioFocus(audioFocusChangeListener);
      }
   }
   /**
    * Sets the mode used by handleRepeatMode for later tracks and, for RepeatOne, also turns on
    * looping in the current player. A looping MediaPlayer restarts by itself and does not call its
    * completion listener, so this track repeats without going through handleRepeatMode. A string
    * that fromUnderlyingValue maps to null is rejected and the old mode kept.
    */
   public void Repeat(String repeatMode) {
      if (mediaPlayer != null) {
         RepeatMode mode = RepeatMode.fromUnderlyingValue(repeatMode);
         if (mode == null) {
            Toast.makeText(context, "Invalid repeat mode!", Toast.LENGTH_SHORT).show();
            return;
         }
         currentRepeatMode = mode;
         switch (currentRepeatMode) {
            case RepeatOff:
               mediaPlayer.setLooping(false);
               break;
            case RepeatAll:
               mediaPlayer.setLooping(false);
               break;
            case RepeatOne:
               mediaPlayer.setLooping(true);
               break;
         }
      } else {
         Toast.makeText(context, "MediaPlayer is not initialized.", Toast.LENGTH_SHORT).show();
      }
   }
   /**
    * Only stores the flag. Next and handleRepeatMode read it when choosing the next index.
    */
   public void Shuffle(boolean state) {
      isShuffleEnabled = state;
   }
   /**
    * Example: with a 180000 ms track, Loop(30000, 60000) is accepted, Loop(60000, 60000) is
    * rejected because the end must exceed the start, and Loop(0, 200000) is rejected as past the
    * duration.
    */
   public void Loop(int startPoint, int endPoint) {
      if (mediaPlayer != null) {
         if (startPoint >= 0 && endPoint > startPoint && endPoint <= mediaPlayer.getDuration()) {
            loopStart = startPoint;
            loopEnd = endPoint;
            isLooping = true;
            // Jumps to the start point at once, then the poller keeps playback between the two
            // points.
            mediaPlayer.seekTo(loopStart);
            startLoopMonitoring();
         } else {
            Toast.makeText(context, "Invalid loop range. Ensure start >= 0, end > start, and end <= duration.", Toast.LENGTH_SHORT).show();
         }
      } else {
         Toast.makeText(context, "MediaPlayer is not initialized.", Toast.LENGTH_SHORT).show();
      }
   }
   /**
    * Resets the range to zero as well as clearing the flag, so the completion listener and the
    * poller both see the loop as off.
    */
   public void DisableLoop() {
      isLooping = false;
      loopStart = 0;
      loopEnd = 0;
      stopLoopMonitoring();
   }
   /**
    * Repeated Loop calls replace the old poller rather than stacking several.
    */
   private void startLoopMonitoring() {
      // Cancel any existing loop monitoring
      stopLoopMonitoring();
      loopRunnable = new Runnable() {
         @Override
         public void run() {
            if (mediaPlayer != null && isLooping) {
               int currentPosition = mediaPlayer.getCurrentPosition();
               // The position is polled every 100 ms, so playback can run up to about that far
               // past loopEnd before it jumps back.
               if (currentPosition >= loopEnd) {
                  mediaPlayer.seekTo(loopStart);
               }
               // Continue checking every 100ms
               loopHandler.postDelayed(this, 100);
            }
         }
      };
      // Posting starts the first check right away. Each run schedules the next one only while a
      // player exists and looping is on, so the chain ends by itself afterwards.
      loopHandler.post(loopRunnable);
   }
   private void stopLoopMonitoring() {
      if (loopRunnable != null) {
         loopHandler.removeCallbacks(loopRunnable);
         loopRunnable = null;
      }
   }

   /**
    * Steps back one place and wraps from index 0 to the last song, ignoring shuffle. Example: 4
    * songs at index 0 move to index 3.
    */
   public void Previous() {
      if (playlist != null && !playlist.isEmpty()) {
         if (currentSongIndex > 0) {
            currentSongIndex--;
         } else {
            currentSongIndex = playlist.size() - 1; // Loop to the end
         }
         Play(playlist.get(currentSongIndex));
         // Play already raises OnSongIndexChanged when the path is in the playlist, so listeners
         // can receive this event twice for one step.
         OnSongIndexChanged(currentSongIndex + 1);
         OnPrevious(currentSongIndex + 1, playlist.get(currentSongIndex));
      } else {
         Toast.makeText(context, "Playlist is empty.", Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Picks a random index different from the current one when shuffle is on, and otherwise moves
    * forward with wraparound, like RepeatAll.
    */
   public void Next() {
      if (playlist != null && !playlist.isEmpty()) {
         if (isShuffleEnabled) {
            int previousIndex = currentSongIndex;
            do {
               currentSongIndex = random.nextInt(playlist.size());
            } while (currentSongIndex == previousIndex && playlist.size() > 1);
         } else {
            if (currentSongIndex < playlist.size() - 1) {
               currentSongIndex++;
            } else {
               currentSongIndex = 0;
            }
         }
         Play(playlist.get(currentSongIndex));
         OnNext(currentSongIndex + 1, playlist.get(currentSongIndex));
      } else {
         Toast.makeText(context, "Playlist is empty or not set.", Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Plays a bundled asset, preparing it synchronously, so the calling thread waits until the file
    * is ready. No notification is posted here, unlike Play.
    */
   public void PlayFromAssets(String assetPath) {
      if (mediaPlayer != null) {
         mediaPlayer.release();
      }
      mediaPlayer = new MediaPlayer();
      DisableLoop();
      try {
         AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
         // Asset files live inside the APK, so the player reads them by descriptor plus offset and
         // length, not by path.
         mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         afd.close();
         mediaPlayer.prepare();
         // Focus is requested after preparing, and start runs even when focus is refused, since
         // requestAudioFocus only shows a toast.
         requestAudioFocus();
         mediaPlayer.start();
         // Recording the path lets Resume reopen this asset later.
         currentAssetPath = assetPath;
         currentAssetFileName = assetPath;
         OnPlay();
      } catch (IOException e) {
         e.printStackTrace();
         Toast.makeText(context, "Error playing media from assets: " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Refusal is reported by a toast only. The caller continues whatever the result.
    */
   private void requestAudioFocus() {
      initializeAudioManager(context);
      int result = audioManager.requestAudioFocus(
              audioFocusChangeListener,
              AudioManager.STREAM_MUSIC,
              AudioManager.AUDIOFOCUS_GAIN
      );

      if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
         Toast.makeText(context, "Could not gain audio focus.", Toast.LENGTH_SHORT).show();
      }
   }
   /**
    * Does nothing unless the player is playing, so pausePosition and the flags keep their earlier
    * values after a second Pause.
    */
   public void Pause() {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
         // Store the current position before pausing
         pausePosition = mediaPlayer.getCurrentPosition();
         mediaPlayer.pause();
         isPaused = true; // Set flag to indicate paused state
         OnPause(); // Trigger an event to notify that playback is paused
      }
   }
   /**
    * Tears the player down completely, so the next play call builds a new one. The notification is
    * dismissed and OnStop is raised even when no player exists.
    */
   public void Stop() {
      if (mediaPlayer != null) {
         if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            isPaused = false;
         }

         if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
         }
         // reset before release returns the player to Idle, and release then frees it. Nulling the
         // field makes the other methods treat playback as absent.
         mediaPlayer.reset();
         mediaPlayer.release();
         mediaPlayer = null;
         isPaused = false;
         currentAssetPath = "";
         currentAssetFileName = "";
      }
      dismissNotification();
      OnStop();
   }
   /**
    * Acts only on an existing player that is not playing, and only after audio focus is granted.
    */
   public void Resume() {
      if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
         initializeAudioManager(context);
         initializeAudioFocusListener();
         int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
         if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // A user pause or a focus pause restarts at the saved position and returns, so the
            // branches below handle only players that were not paused.
            if (isPaused || isPausedDueToFocusLoss) {
               mediaPlayer.seekTo(pausePosition);
               mediaPlayer.start();
               isPaused = false;
               isPausedDueToFocusLoss = false;
               OnPlay();
               return;
            }
         } else {
            Toast.makeText(context, "Unable to gain audio focus.", Toast.LENGTH_SHORT).show();
            return;
         }
         // A player that was not paused, e.g. one that reached its end, starts again. A non-empty
         // asset path means the last source came from assets. It is reopened through
         // PlayFromAssets rather than by seeking the current player.
         if (!currentAssetPath.isEmpty()) {
            PlayFromAssets(currentAssetPath);
            OnPlay();
         } else {
            mediaPlayer.seekTo(pausePosition);
            mediaPlayer.start();
            isPaused = false;
            OnPlay();
         }
      }
   }
   /**
    * MediaPlayer takes values from 0.0 for silence to 1.0 for full volume per channel. The setting
    * applies only to the current player and is lost at the next play call.
    */
   public void SetVolume(float leftVolume, float rightVolume) {
      if (mediaPlayer != null) {
         mediaPlayer.setVolume(leftVolume, rightVolume); // Set volume for the left and right channels
      }
   }
   /**
    * Queries MediaStore audio rows, optionally filtered by MIME type, into twelve parallel lists
    * in which entry i of each list describes the same row. The paths then become the playlist, so
    * playlist index i matches entry i of the event lists.
    */
   public void GetMusicFiles(String audioType) throws IOException {
      if (hasRequiredPermissions()) {
         List<String> filePaths = new ArrayList<>();
         List<String> titles = new ArrayList<>();
         List<String> artists = new ArrayList<>();
         List<String> albums = new ArrayList<>();
         List<String> durations = new ArrayList<>();
         List<String> tracks = new ArrayList<>();
         List<String> years = new ArrayList<>();
         List<String> genres = new ArrayList<>();
         List<String> composers = new ArrayList<>();
         List<String> sizes = new ArrayList<>();
         List<String> displayNames = new ArrayList<>();
         List<String> bitRates = new ArrayList<>();
         Map<String, String> audioTypeMap = new HashMap<>();
         audioTypeMap.put("MP3", "audio/mpeg");
         audioTypeMap.put("AAC", "audio/aac");
         audioTypeMap.put("WAV", "audio/wav");
         audioTypeMap.put("OGG", "audio/ogg");
         audioTypeMap.put("AMR", "audio/amr");
         audioTypeMap.put("FLAC", "audio/flac");
         audioTypeMap.put("MIDI", "audio/midi");
         audioTypeMap.put("MP4", "audio/mp4");
         audioTypeMap.put("M4A", "audio/mp4");
         audioTypeMap.put("MKA", "audio/x-matroska");
         Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
         String[] projection = {
                 MediaStore.Audio.Media.DATA,
                 MediaStore.Audio.Media.TITLE,
                 MediaStore.Audio.Media.ARTIST,
                 MediaStore.Audio.Media.ALBUM,
                 MediaStore.Audio.Media.DURATION,
                 MediaStore.Audio.Media.TRACK,
                 MediaStore.Audio.Media.YEAR,
                 MediaStore.Audio.Media.GENRE,
                 MediaStore.Audio.Media.COMPOSER,
                 MediaStore.Audio.Media.SIZE,
                 MediaStore.Audio.Media.DISPLAY_NAME
         };
         // Null selection and arguments ask for all audio rows, which is the "All" case.
         String selection = null;
         String[] selectionArgs = null;
         if (!audioType.equalsIgnoreCase("All")) {
            // Matching is case-insensitive. Example: "m4a" becomes "M4A" and maps to audio/mp4,
            // the same MIME type as "MP4".
            String mimeType = audioTypeMap.get(audioType.toUpperCase()); // Get MIME type from the map
            if (mimeType != null) {
               selection = MediaStore.Audio.Media.MIME_TYPE + "=?";
               selectionArgs = new String[]{mimeType};
            } else {
               Toast.makeText(context, "Unsupported audio type: " + audioType, Toast.LENGTH_SHORT).show();
               return;
            }
         }
         ContentResolver contentResolver = context.getContentResolver();
         // A null sort order leaves the row order to the provider, and that order becomes the
         // playlist order.
         Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
         if (cursor != null) {
            while (cursor.moveToNext()) {
               String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
               filePaths.add(filePath != null ? filePath : "");
               String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
               titles.add(title != null ? title : "");
               String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
               artists.add(artist != null ? artist : "");
               String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
               albums.add(album != null ? album : "");
               long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
               // Durations of 0 or less become an empty string. Example: 185000 ms becomes
               // "03:05".
               durations.add(duration > 0 ? formatDuration(duration) : "");
               String track = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
               tracks.add(track != null ? track : "0");
               String year = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
               years.add(year != null ? year : "");
               String genre = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.GENRE));
               genres.add(genre != null ? genre : "");
               String composer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
               composers.add(composer != null ? composer : "");
               String size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
               long fileSizeInBytes = Long.parseLong(size);
               String formattedSize;
               // Example: 1572864 bytes gives "1.50 MB", 2048 gives "2.00 KB", and 500 gives "500
               // Bytes". String.format uses the default locale, so the decimal separator can
               // differ.
               if (fileSizeInBytes >= (1024 * 1024)) {
                  formattedSize = String.format("%.2f MB", fileSizeInBytes / (1024.0 * 1024.0));
               } else if (fileSizeInBytes >= 1024) {
                  formattedSize = String.format("%.2f KB", fileSizeInBytes / 1024.0);
               } else {
                  formattedSize = fileSizeInBytes + " Bytes";
               }
               sizes.add(formattedSize);
               String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
               displayNames.add(displayName != null ? displayName : "");
               // A new retriever is created for each row and released in the finally block, so
               // none outlive their row.
               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               String extractedBitRate = null;
               // A file that cannot be read gets "Unknown", like one without the metadata, and the
               // retriever and the cursor are still released.
               try {
                  retriever.setDataSource(filePath);
                  extractedBitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
               } catch (RuntimeException e) {
                  e.printStackTrace();
               } finally {
                  retriever.release();
               }
               // The metadata is in bits per second, and integer division truncates it. Example:
               // "320000" becomes "320 kbps", and "128999" becomes "128 kbps".
               bitRates.add(extractedBitRate != null ? Integer.toString(Integer.parseInt(extractedBitRate) / 1000) + " kbps" : "Unknown");
            }
            cursor.close();
         }
         // Installing the playlist resets the index to 0 and raises OnSetPlaylist before the
         // metadata event.
         SetPlaylist(filePaths);
         OnMusicFilesRetrieved(filePaths, titles, artists, albums, durations, tracks, years, genres, composers, sizes, displayNames, bitRates);
      } else {
         Toast.makeText(context, "Storage permission is not granted.", Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Resets the index to 0 even for an empty list. Play and Next then read positions from the new
    * list.
    */
   public void SetPlaylist(List<String> paths) {
      playlist = paths;
      currentSongIndex = 0;
      OnSetPlaylist();
   }

   public void OnSetPlaylist() {
      EventDispatcher.dispatchEvent(this, "OnSetPlaylist");
   }

   public List<String> GetPlaylist() {
      return playlist;
   }

   /**
    * Scans the root of the app's assets for names ending in ".mp3", a case-sensitive test. Each
    * entry reads a companion .txt file whose Artist, Album and Duration lines override the default
    * values.
    */
   public void GetAllAssetMusicFiles() {
      List<String> assetFileNames = new ArrayList<>();
      List<String> titles = new ArrayList<>();
      List<String> artists = new ArrayList<>();
      List<String> albums = new ArrayList<>();
      List<String> durations = new ArrayList<>();
      try {
         AssetManager assetManager = context.getAssets();
         // list("") returns only the top level of the assets, so files in subfolders are not
         // found.
         String[] fileNames = assetManager.list("");
         if(fileNames != null) {
            for (String fileName : fileNames) {
               if (fileName.endsWith(".mp3")) { // Filter for MP3 files
                  assetFileNames.add(fileName);
                  // Each audio file has a metadata text file with the same base name
                  String metadataFileName = fileName.replace(".mp3", ".txt");
                  titles.add(getFileNameWithoutExtension(fileName)); // Remove ".mp3" from file name for the title
                  // Default values, overridden by the metadata file
                  artists.add("Unknown Artist");
                  albums.add("Unknown Album");
                  durations.add("00:00");
                  // Every matched .mp3 needs its .txt beside it. If one is missing, open throws,
                  // the catch below shows a toast, and no event is raised for any file.
                  InputStream is = assetManager.open(metadataFileName);
                  BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                  String line;
                  while ((line = reader.readLine()) != null) {
                     if (line.startsWith("Artist:")) {
                        // Seven characters skip the "Artist:" prefix. Example: "Artist: Foo"
                        // becomes "Foo". Setting the last element updates the entry just added for
                        // this file.
                        artists.set(artists.size() - 1, line.substring(7).trim());
                     } else if (line.startsWith("Album:")) {
                        // Six characters skip "Album:".
                        albums.set(albums.size() - 1, line.substring(6).trim());
                     } else if (line.startsWith("Duration:")) {
                        // Nine characters skip "Duration:". The value is kept as text, in whatever
                        // form the file gives.
                        durations.set(durations.size() - 1, line.substring(9).trim());
                     }
                  }
                  reader.close();
               }
            }
         }
         OnAssetMusicFilesRetrieved(assetFileNames, titles, artists, albums, durations);
      } catch (IOException e) {
         e.printStackTrace();
         Toast.makeText(context, "Error retrieving asset music files: " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
   }
   /**
    * A dot at position 0 does not count, so ".mp3" stays as it is, while "song.mp3" becomes
    * "song".
    */
   private String getFileNameWithoutExtension(String fileName) {
      int dotIndex = fileName.lastIndexOf(".");
      return (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
   }
   public void OnAssetMusicFilesRetrieved(List<String> assetFileNames, List<String> titles, List<String> artists, List<String> albums, List<String> durations) {
      EventDispatcher.dispatchEvent(this, "OnAssetMusicFilesRetrieved", assetFileNames, titles, artists, albums, durations);
   }

   public void OnMusicFilesRetrieved(List<String> filePaths, List<String> titles, List<String> artists,
                                     List<String> albums, List<String> durations, List<String> tracks,
                                     List<String> years, List<String> genres, List<String> composers,
                                     List<String> sizes, List<String> displayNames, List<String> bitRates) {
      EventDispatcher.dispatchEvent(this, "OnMusicFilesRetrieved", filePaths, titles, artists, albums, durations, tracks, years, genres, composers, sizes, displayNames, bitRates);
   }

   public void OnPlay() {
      EventDispatcher.dispatchEvent(this, "OnPlay");
   }

   public void OnPause() {
      EventDispatcher.dispatchEvent(this, "OnPause");
   }
   public void OnStop() {
      EventDispatcher.dispatchEvent(this, "OnStop");
   }
   public void OnNext(int songNumber, String path) {
      EventDispatcher.dispatchEvent(this, "OnNext",  songNumber, path);
   }
   public void OnPrevious(int songNumber, String path) {
      EventDispatcher.dispatchEvent(this, "OnPrevious",  songNumber, path);
   }
   public void OnPlaybackComplete() {
      EventDispatcher.dispatchEvent(this, "OnPlaybackComplete");
   }
   /**
    * Changes the speed of the current player only. The next play call starts at normal speed
    * again.
    */
   public void PlaybackSpeed(float speed) {
      if (mediaPlayer != null) {
         PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
         playbackParams.setSpeed(speed);  // Set playback speed
         mediaPlayer.setPlaybackParams(playbackParams);
      } else {
         Toast.makeText(context, "Playback speed adjustment is not supported on this device.", Toast.LENGTH_LONG).show();
      }
   }
   /**
    * PlaybackParams with values the player does not accept make setPlaybackParams throw. The catch
    * prints the exception and leaves the pitch unchanged.
    */
   public void Pitch(float pitch) {
      if (mediaPlayer != null) {
         try {
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            playbackParams.setPitch(pitch);
            mediaPlayer.setPlaybackParams(playbackParams);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
   /**
    * Returns milliseconds, or 0 when there is no player. showNotification uses it to set the
    * chronometer base.
    */
   public int GetCurrentPosition() {
      if (mediaPlayer != null) {
         return mediaPlayer.getCurrentPosition();
      }
      return 0;  // Return 0 if MediaPlayer is not initialized
   }
   /**
    * Accepts only "minutes:seconds". Example: "03:25" gives (3 * 60 + 25) * 1000 = 205000.
    * "1:02:03" has three parts and gives 0, and non-numeric parts also give 0.
    */
   public int ConvertToMilliseconds(String durationString) {
      try {
         String[] parts = durationString.split(":");
         if (parts.length == 2) {
            int minutes = Integer.parseInt(parts[0]);
            int seconds = Integer.parseInt(parts[1]);
            return (minutes * 60 + seconds) * 1000;  // Convert to milliseconds
         }
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return 0;  // Return 0 if there is an error
   }
   /**
    * Minutes are not capped at 59 and leftover milliseconds are truncated. Example: 3725000 gives
    * 62 minutes and 5 seconds, "62:05".
    */
   public String ConvertToMinutesAndSeconds(long milliseconds) {
      int minutes = (int) (milliseconds / 60000);
      int seconds = (int) (milliseconds % 60000 / 1000);
      return String.format("%02d:%02d", minutes, seconds);
   }

   /**
    * Same computation as ConvertToMinutesAndSeconds. GetMusicFiles uses it for the durations list.
    */
   private String formatDuration(long milliseconds) {
      int minutes = (int) (milliseconds / 60000);
      int seconds = (int) (milliseconds % 60000 / 1000);
      return String.format("%02d:%02d", minutes, seconds);
   }
   /**
    * Reposts the notification so its chronometer base is recomputed from the player's position
    * after the seek.
    */
   public void SeekTo(int milliseconds) {
      if (mediaPlayer != null) {
         mediaPlayer.seekTo(milliseconds);
         updateNotification(notificationTitle, notificationContent);
      }
   }
   /**
    * Writes a new timestamped image into the cache directory on each call and returns its absolute
    * path. On any exception, it returns a message beginning "Error retrieving album art: " in
    * place of a path.
    */
   public String GetAlbumArt(String audioFilePath, String replacementAlbumArtPath) throws IOException {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // Set the data source (audio file path)
         retriever.setDataSource(audioFilePath);
         // Try to get the embedded album art
         byte[] albumArtData = retriever.getEmbeddedPicture();
         // Embedded art is decoded and re-encoded as JPEG at quality 90.
         if (albumArtData != null) {
            // If album art is found, save it as a file
            Bitmap albumArtBitmap = BitmapFactory.decodeByteArray(albumArtData, 0, albumArtData.length);
            // Create a temporary file in the cache directory
            File imageFile = new File(context.getCacheDir(), "AlbumArt_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(imageFile);
            albumArtBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); // Save as JPEG with 90% quality
            out.flush();
            out.close();
            // Return the path to the saved album art file
            return imageFile.getAbsolutePath();
         } else {
            // If no album art is found, use the replacement album art
            InputStream inputStream = context.getAssets().open(replacementAlbumArtPath);  // Get replacement album art from assets
            // The replacement asset is copied byte for byte, so its format is whatever the asset
            // holds, whatever the file name says.
            File imageFile = new File(context.getCacheDir(), "ReplacementArt_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(imageFile);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at the end of the stream, which ends the copy.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
               out.write(buffer, 0, bytesRead);
            }
            out.flush();
            out.close();
            inputStream.close();
            // Return the path to the saved replacement album art file
            return imageFile.getAbsolutePath();
         }
      } catch (Exception e) {
         // Handle potential errors
         e.printStackTrace();
         return "Error retrieving album art: " + e.getMessage();  // Return error message as a string
      } finally {
         // Runs on success and on failure, so the retriever is released either way.
         retriever.release();  // Release the MediaMetadataRetriever resources
      }
   }
   /**
    * Returns 0 and shows a toast when no list object is held.
    */
   public int GetSongsCount() {
      if (playlist != null) {
         return playlist.size();
      } else {
         Toast.makeText(context, "Playlist is not initialized.", Toast.LENGTH_SHORT).show();
         return 0;
      }
   }
   /**
    * Example: internal index 2 is reported as 3, and -1 is reported as 0.
    */
   public int CurrentSongIndex() {
      return currentSongIndex >= 0 ? currentSongIndex + 1 : 0; // Adjust for 1-based indexing
   }
   /**
    * Keeps the stored index and the event in step, with the event using one-based numbering.
    */
   private void updateCurrentSongIndex(int index) {
      currentSongIndex = index;
      OnSongIndexChanged(currentSongIndex + 1); // Adjust for 1-based indexing
   }

   public void OnSongIndexChanged(int newIndex) {
      EventDispatcher.dispatchEvent(this, "OnSongIndexChanged", newIndex);
   }
   /**
    * Releases the current player's native resources.
    */
   public void onStop() {
      if (mediaPlayer != null) {
         mediaPlayer.release();
      }
   }
   /**
    * Checks read access only. On Android 13 and later that is READ_MEDIA_AUDIO, and the
    * notification permission is not required for GetMusicFiles.
    */
   private boolean hasRequiredPermissions() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
      } else {
         return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      }
   }
}

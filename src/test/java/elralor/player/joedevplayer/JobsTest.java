/*
 * Walks through each job a user of the component performs, each test on a fresh screen from
 * ScreenTest with permissions already allowed. Tests call blocks directly, then use pass to
 * advance the main looper's clock and settle to let services, toasts and the notification catch
 * up. They check the events list, the MediaPlayer created last and the posted notification.
 * Asserted lengths come from the sample files: 3060 ms for morning.mp3, 2052 ms for evening.mp3
 * and 1548 ms for chime.mp3, so waits such as 3100 and 2100 just cross one song's end.
 */
package elralor.player.joedevplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** One test a job of JOBS.md, from the start that a user of the extension takes. */
public class JobsTest extends ScreenTest {
   @Test
   public void componentOnAScreen() {
      // The component made by the screen is the one the static accessor returns.
      assertSame(player, JoeDevPlayer.getInstance());
      // Creating the component asks for audio reading and notification posting in a single
      // request, in this order.
      assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
              shadowOf(screen).getLastRequestedPermission().requestedPermissions);
   }

   @Test
   public void playAFile() {
      player.SetPlaylist(new ArrayList<>(List.of(MORNING, EVENING)));
      // EVENING is second in the playlist, so playing it fires the 1-based index 2.
      player.Play(EVENING);
      screen.settle();
      assertTrue(player.isPlaying());
      assertEvent("OnSongIndexChanged", 2);
      assertEvent("OnPlay");
      // mediaPlayer is the one created last, so 2052 is evening.mp3's length in milliseconds.
      assertEquals(2052, mediaPlayer.getDuration());
      assertEquals("Playing", screen.notification().extras.getString(Notification.EXTRA_TITLE));
   }

   @Test
   public void playAnAssetAsTheFirstCall() {
      // No playlist or earlier call is needed before an asset plays.
      player.PlayFromAssets("chime.mp3");
      assertTrue(player.isPlaying());
      assertEquals(1548, mediaPlayer.getDuration());
      assertEvent("OnPlay");
   }

   @Test
   public void pauseAndResumeAFileAfterAnAsset() {
      player.PlayFromAssets("chime.mp3");
      // Half a second in, Pause followed at once by Resume keeps the position at 500.
      pass(500);
      player.Pause();
      player.Resume();
      assertEquals(500, player.GetCurrentPosition());
      // Playing a file creates a new MediaPlayer, so mediaPlayer now refers to it and 3060 below
      // is morning.mp3's length.
      play(MORNING);
      pass(1000);
      player.Pause();
      assertFalse(player.isPlaying());
      assertEvent("OnPause");
      // Time passing while paused does not move the position. Clearing the events lets the check
      // below show that Resume fires OnPlay and nothing else.
      pass(500);
      screen.events.clear();
      player.Resume();
      assertTrue(player.isPlaying());
      assertEquals(1000, player.GetCurrentPosition());
      assertEquals(3060, mediaPlayer.getDuration());
      assertEquals(List.of(List.of("OnPlay")), screen.events);
   }

   @Test
   public void stop() {
      play(MORNING);
      player.Stop();
      screen.settle();
      // Stop releases the MediaPlayer to END, gives up audio focus and removes the notification.
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
      assertNotNull(shadowOf((AudioManager) screen.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
      assertNull(screen.notification());
      assertEvent("OnStop");
   }

   @Test
   public void playlist() {
      player.SetPlaylist(new ArrayList<>(List.of(MORNING, EVENING)));
      assertEvent("OnSetPlaylist");
      assertEquals(List.of(MORNING, EVENING), player.GetPlaylist());
      assertEquals(2, player.GetSongsCount());
      // The index is 1-based and reads 1 as soon as a playlist is set, before anything plays.
      assertEquals(1, player.CurrentSongIndex());
   }

   @Test
   public void nextAndPreviousWrapAndShuffle() {
      player.SetPlaylist(new ArrayList<>(List.of(MORNING, EVENING)));
      // Previous from the first song wraps to the last, carrying index 2 and its path.
      player.Previous();
      assertEvent("OnPrevious", 2, EVENING);
      // Next from the last song wraps back to 1.
      player.Next();
      assertEvent("OnNext", 1, MORNING);
      // With two songs, shuffle from index 1 can only draw the other one, so the result is fixed.
      player.Shuffle(true);
      player.Next();
      assertEvent("OnNext", 2, EVENING);
      assertEvent("OnSongIndexChanged", 2);
   }

   @Test
   public void endOfASongPlaysTheNext() {
      play(MORNING, EVENING);
      player.Repeat("repeatAll");
      // 3100 ms passes MORNING's 3060 ms end, so with repeatAll the second song starts and keeps
      // playing.
      pass(3100);
      assertEvent("OnPlaybackComplete");
      assertEquals(2, player.CurrentSongIndex());
      assertTrue(player.isPlaying());
   }

   @Test
   public void abLoopJumpsBackToItsStart() {
      play(MORNING);
      player.Loop(500, 1500);
      // At 1200 ms the position is still inside the range. With the loop removed, another 1200 ms
      // carries it to about 2400, past 1500.
      pass(1200);
      assertTrue(player.GetCurrentPosition() < 1500);
      player.DisableLoop();
      pass(1200);
      assertTrue(player.GetCurrentPosition() > 1500);
      player.Loop(500, 1500);
      // Playing again lets the restarted song reach its end within 3100 ms, so the loop set just
      // before no longer holds it.
      player.Play(MORNING);
      pass(3100);
      assertEvent("OnPlaybackComplete");
   }

   @Test
   public void playbackControls() {
      play(MORNING);
      Notification before = screen.notification();
      player.SeekTo(2000);
      // SeekTo posts a rebuilt notification at once, a new object, without waiting for settle.
      assertNotSame(before, screen.notification());
      screen.settle();
      assertEquals(2000, player.GetCurrentPosition());
      // Left and right volumes reach the MediaPlayer unchanged.
      player.SetVolume(0.25f, 0.75f);
      assertEquals(0.25f, shadowOf(mediaPlayer).getLeftVolume(), 0);
      assertEquals(0.75f, shadowOf(mediaPlayer).getRightVolume(), 0);
      player.PlaybackSpeed(1.5f);
      player.Pitch(0.8f);
      // Speed and pitch both end up in the MediaPlayer's playback params.
      assertEquals(1.5f, mediaPlayer.getPlaybackParams().getSpeed(), 0);
      assertEquals(0.8f, mediaPlayer.getPlaybackParams().getPitch(), 0);
   }

   @Test
   public void timeConversion() {
      // 3:25 is 3 × 60000 + 25 × 1000 = 205000 ms; converting back pads minutes to two digits.
      assertEquals(205000, player.ConvertToMilliseconds("3:25"));
      assertEquals("03:25", player.ConvertToMinutesAndSeconds(205000));
   }

   @Test
   public void deviceMusicLibrary() throws Exception {
      // Scans the screen's music library for MP3 only, so night.wav is left out. Each list in the
      // event lines up by position, evening before morning. Sizes are bytes / 1024 with two
      // decimals, and a song without a composer gets an empty string.
      player.GetMusicFiles("MP3");
      assertEvent("OnMusicFilesRetrieved", List.of(EVENING, MORNING), List.of("Evening", "Morning"),
              List.of("Sample Artist", "Sample Artist"), List.of("Samples", "Samples"), List.of("00:02", "00:03"),
              List.of("2", "1"), List.of("2024", "2024"), List.of("Ambient", "Ambient"), List.of("", "Joe"),
              List.of(String.format("%.2f KB", new File(EVENING).length() / 1024.0),
                      String.format("%.2f KB", new File(MORNING).length() / 1024.0)),
              List.of("evening.mp3", "morning.mp3"), List.of("32 kbps", "32 kbps"));
      // The scan also replaces the playlist with the paths it found.
      assertEquals(List.of(EVENING, MORNING), player.GetPlaylist());
   }

   @Test
   public void assetMusicLibrary() {
      // Asset files are listed with only title, artist, album and m:ss length.
      player.GetAllAssetMusicFiles();
      assertEvent("OnAssetMusicFilesRetrieved", List.of("chime.mp3"), List.of("chime"), List.of("Sample Artist"),
              List.of("Samples"), List.of("00:01"));
   }

   @Test
   public void albumArt() throws Exception {
      // Returns the path of a non-empty file whose name starts with AlbumArt_.
      File art = new File(player.GetAlbumArt(MORNING, "cover.png"));
      assertTrue(art.getName().startsWith("AlbumArt_") && art.length() > 0);
      play(MORNING);
      // The picture becomes the notification's large icon.
      player.SetNotificationAlbumArt(MORNING, "cover.png");
      assertNotNull(screen.notification().getLargeIcon());
   }

   @Test
   public void notificationContent() {
      play(MORNING);
      player.SetNotificationContent("Morning", "Sample Artist");
      player.showNotification();
      Notification shown = screen.notification();
      assertEquals("Morning", shown.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Sample Artist", shown.extras.getString(Notification.EXTRA_TEXT));
      // While playing, the notification is ongoing and shows a running chronometer; its actions
      // are Play then Pause, and swiping it sends ACTION_STOP.
      assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
      assertTrue(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
      assertEquals("Play", shown.actions[0].title);
      assertEquals("Pause", shown.actions[1].title);
      assertEquals("ACTION_STOP", shadowOf(shown.deleteIntent).getSavedIntent().getAction());
      player.Pause();
      player.showNotification();
      // Rebuilt after Pause, the notification drops the chronometer.
      assertFalse(screen.notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
      player.dismissNotification();
      assertNull(screen.notification());
   }

   @Test
   public void foregroundService() {
      play(MORNING);
      // StartService only sends the request; the service starts when settle handles it.
      player.StartService();
      screen.settle();
      // The service is in the foreground under the player's notification id and has created its
      // channel.
      assertEquals(JoeDevPlayer.NOTIFICATION_ID, shadowOf(screen.service.get()).getLastForegroundNotificationId());
      assertNotNull(screen.getSystemService(NotificationManager.class).getNotificationChannel(JoeDevPlayerService.CHANNEL_ID));
      // Ending the service also takes the notification away.
      player.StopService();
      screen.settle();
      assertNull(screen.service);
      assertNull(screen.notification());
   }

   @Test
   public void notificationActions() throws Exception {
      play(MORNING);
      player.StartService();
      screen.settle();
      // Taps go through the notification's action intents as a user's would, and screen.run
      // settles afterwards.
      screen.run("tap Pause");
      assertFalse(player.isPlaying());
      screen.run("tap Play");
      assertTrue(player.isPlaying());
      // Swiping sends ACTION_STOP, which stops playback, fires OnStop and ends the service.
      screen.run("swipe");
      assertEvent("OnStop");
      assertFalse(player.isPlaying());
      assertNull(screen.service);
   }

   @Test
   public void audioFocus() {
      play(MORNING);
      // Ducking halves the volume to 0.5. A loss then pauses with OnAudioFocusLost, and a gain
      // resumes at full volume.
      screen.focus("duck");
      assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0);
      screen.focus("loss");
      assertFalse(player.isPlaying());
      assertEvent("OnAudioFocusLost");
      screen.focus("gain");
      assertTrue(player.isPlaying());
      assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0);
   }

   @Test
   public void openWith() throws Exception {
      // Opening a file from outside plays it through a newly created MediaPlayer with a toast.
      // 2100 ms passes evening.mp3's 2052 ms, so the end toast shows and the activity finishes and
      // is torn down.
      screen.run("open " + EVENING);
      assertTrue(mediaPlayer.isPlaying());
      assertTrue(ShadowToast.showedToast("Reproduciendo: evening.mp3"));
      pass(2100);
      assertTrue(ShadowToast.showedToast("Reproducción finalizada"));
      assertNull(screen.opened);
   }
}

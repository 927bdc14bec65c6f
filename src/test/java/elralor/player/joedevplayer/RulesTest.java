/*
 * Pins down the rules behind the jobs: how repeat and shuffle pick what plays when a song ends,
 * what blocks do on an empty playlist, bad input or denied focus, and how the scanners, receiver
 * and activity react when something is missing. It uses ScreenTest's screen and helpers, so waits
 * are sized against 3060 ms for morning.mp3 and 2052 ms for evening.mp3. Most error paths are
 * checked through the toast text they show, because the blocks do not throw.
 */
package elralor.player.joedevplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import elralor.player.joedevplayer.helpers.AudioType;
import elralor.player.joedevplayer.helpers.RepeatMode;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends ScreenTest {
   @Test
   public void repeatOneKeepsTheSong() {
      play(MORNING, EVENING);
      player.Repeat("repeatOne");
      // 7000 ms spans two full plays of the 3060 ms first song, and the index stays at 1.
      pass(7000);
      assertEquals(1, player.CurrentSongIndex());
      assertTrue(player.isPlaying());
   }

   @Test
   public void repeatAllWrapsFromTheLastSong() {
      play(MORNING, EVENING);
      player.Next();
      player.Repeat("repeatAll");
      // Next moves to the last song; 2100 ms passes its 2052 ms end, and repeatAll wraps back to
      // the first.
      pass(2100);
      assertEquals(1, player.CurrentSongIndex());
      assertTrue(player.isPlaying());
   }

   @Test
   public void repeatOffStopsAfterTheLastSong() {
      play(MORNING, EVENING);
      player.Next();
      // With repeat off, the last song's end fires completion, then stop, and removes the
      // notification.
      pass(2100);
      assertEvent("OnPlaybackComplete");
      assertEvent("OnStop");
      assertFalse(player.isPlaying());
      assertNull(screen.notification());
   }

   @Test
   public void shuffleDrawsAnotherSongOrTheOnlyOneOrStopsWithoutAPlaylist() {
      player.Shuffle(true);
      // With shuffle on and no playlist set, there is nothing to draw at the song's end, so
      // playback stops.
      player.Play(EVENING);
      pass(2100);
      assertEvent("OnStop");
      play(MORNING, EVENING);
      pass(3100);
      // With two songs the draw must differ from the current one, so after morning's end it lands
      // on 2.
      assertEquals(2, player.CurrentSongIndex());
      play(EVENING);
      pass(2100);
      // A one-song playlist draws that same song again and keeps playing.
      assertEquals(1, player.CurrentSongIndex());
      assertTrue(player.isPlaying());
   }

   @Test
   public void emptyPlaylistAndUnknownRepeatMode() {
      // Repeat before anything has played toasts instead of setting a mode.
      player.Repeat("repeatAll");
      assertTrue(ShadowToast.showedToast("MediaPlayer is not initialized."));
      player.SetPlaylist(new ArrayList<>());
      // Next and Previous on an empty playlist show differently worded toasts.
      player.Next();
      assertTrue(ShadowToast.showedToast("Playlist is empty or not set."));
      player.Previous();
      assertTrue(ShadowToast.showedToast("Playlist is empty."));
      play(MORNING);
      // Modes must match exactly, so RepeatAll with a capital R is refused.
      player.Repeat("RepeatAll");
      assertTrue(ShadowToast.showedToast("Invalid repeat mode!"));
   }

   @Test
   public void loopRangeAndTheEndOfTheSong() {
      play(MORNING);
      player.Loop(2000, 1000);
      player.Loop(0, 5000);
      // A start after the end, and an end past the 3060 ms length, are each refused with one
      // toast.
      assertEquals(2, ShadowToast.shownToastCount());
      player.Loop(2000, mediaPlayer.getDuration());
      pass(3000);
      // A loop ending at the song's exact duration is accepted, and 3000 ms later the song still
      // plays with no completion event.
      assertFalse(screen.events.contains(List.of("OnPlaybackComplete")));
      assertTrue(player.isPlaying());
   }

   @Test
   public void focusDeniedForPlayAndResume() {
      play(MORNING);
      player.Pause();
      screen.focus("denied");
      player.Resume();
      // With focus denied, Resume toasts and stays paused; Play shows the same message without the
      // final period.
      assertTrue(ShadowToast.showedToast("Unable to gain audio focus."));
      assertFalse(player.isPlaying());
      player.Play(MORNING);
      screen.settle();
      assertTrue(ShadowToast.showedToast("Unable to gain audio focus"));
      assertFalse(player.isPlaying());
   }

   @Test
   public void aFileThatFailsToPrepareIsTriedOnceMore() throws Exception {
      File broken = File.createTempFile("broken", ".mp3");
      Files.writeString(broken.toPath(), "not audio");
      // A file holding plain text cannot be prepared. After 1000 ms the error toast names its path
      // and the last MediaPlayer is back in IDLE.
      player.Play(broken.getPath());
      pass(1000);
      assertTrue(ShadowToast.showedToast("Error: unable to play " + broken.getPath()));
      assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer).getState());
   }

   @Test
   public void focusGainResumesOnlyAFocusLossPause() {
      play(MORNING);
      player.Pause();
      // Gain after a user's Pause does not resume; only a pause caused by a transient loss is
      // undone by gain.
      screen.focus("gain");
      assertFalse(player.isPlaying());
      player.Resume();
      screen.focus("transient");
      assertFalse(player.isPlaying());
      screen.focus("gain");
      assertTrue(player.isPlaying());
   }

   @Test
   public void musicFilesOfEveryTypeOrNone() throws Exception {
      player.GetMusicFiles("all");
      List<String> paths = List.of(EVENING, MORNING, "example/music/night.wav");
      assertEquals(paths, player.GetPlaylist());
      // all includes WAV, and night.wav's bitrate reads Unknown in argument 12, the bitrate list,
      // counting the name as 0.
      assertEquals(List.of("32 kbps", "32 kbps", "Unknown"), screen.events.get(screen.events.size() - 1).get(12));
      player.GetMusicFiles("WMA");
      // An unknown type toasts and changes nothing.
      assertTrue(ShadowToast.showedToast("Unsupported audio type: WMA"));
      shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
      player.GetMusicFiles("MP3");
      assertTrue(ShadowToast.showedToast("Storage permission is not granted."));
      // Without the audio permission the scan toasts and leaves the earlier three-song playlist in
      // place.
      assertEquals(paths.size(), player.GetSongsCount());
   }

   @Test
   public void assetMp3WithoutItsTxtEndsTheScan() {
      AssetManager assets = new AssetManager();
      assets.addAssetPath(new File("target/test-assets.ap_").getAbsolutePath());
      Context withAssets = new ContextWrapper(screen) {
         @Override
         public AssetManager getAssets() {
            return assets;
         }
      };
      // A second player whose context serves assets from another archive, where an MP3 lacks its
      // .txt. The scan stops at the missing lonely.txt with a toast and dispatches no event.
      JoeDevPlayer other = new JoeDevPlayer(new ComponentContainer() {
         @Override
         public Form $form() {
            return screen;
         }

         @Override
         public Context $context() {
            return withAssets;
         }
      });
      other.GetAllAssetMusicFiles();
      assertTrue(ShadowToast.showedToast("Error retrieving asset music files: lonely.txt"));
      assertTrue(screen.events.isEmpty());
   }

   @Test
   public void albumArtFromTheReplacementOrAnError() throws Exception {
      String replacement = player.GetAlbumArt(EVENING, "cover.png");
      // For EVENING, the file written holds exactly the replacement asset's bytes. A replacement
      // that does not exist returns error text instead of a path.
      assertArrayEquals(Files.readAllBytes(Path.of("example/assets/cover.png")), Files.readAllBytes(Path.of(replacement)));
      assertEquals("Error retrieving album art: none.png", player.GetAlbumArt(EVENING, "none.png"));
   }

   @Test
   public void onlyMinutesAndSecondsConvert() {
      // Only m:ss converts; hours or words give 0 instead of an error.
      assertEquals(0, player.ConvertToMilliseconds("1:02:03"));
      assertEquals(0, player.ConvertToMilliseconds("three"));
   }

   @Test
   public void optionListsMatchExactly() {
      // Option lookups are exact and case-sensitive, and unknown values give null.
      assertSame(AudioType.MP3, AudioType.get("MP3"));
      assertNull(AudioType.get("mp3"));
      assertNull(AudioType.get("WMA"));
      assertSame(RepeatMode.RepeatOne, RepeatMode.fromUnderlyingValue("repeatOne"));
      assertNull(RepeatMode.fromUnderlyingValue("RepeatOne"));
      assertNull(RepeatMode.fromUnderlyingValue("shuffle"));
   }

   @Test
   public void receiverIgnoresUnknownActionsAndAMissingPlayer() {
      play(MORNING);
      // An action the receiver does not know is ignored.
      new NotificationActionReceiver().onReceive(screen, new Intent("ACTION_SKIP"));
      assertTrue(player.isPlaying());
      // With no current player, even ACTION_STOP does nothing: playback goes on and no service
      // stop is requested.
      JoeDevPlayer.instance = null;
      new NotificationActionReceiver().onReceive(screen, new Intent("ACTION_STOP"));
      assertTrue(player.isPlaying());
      assertNull(shadowOf(screen.getApplication()).getNextStoppedService());
   }

   @Test
   public void activityFinishesWithoutAUriOrOnAnotherAction() {
      // A View intent without a file finishes at once with a toast, and any other action finishes
      // too.
      assertTrue(Robolectric.buildActivity(JoeDevPlayerActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get().isFinishing());
      assertTrue(ShadowToast.showedToast("Archivo no válido"));
      assertTrue(Robolectric.buildActivity(JoeDevPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get().isFinishing());
   }
}

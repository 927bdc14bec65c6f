/*
 * Prepares each test as the example does: a fresh ExampleScreen through setup, its permission
 * request allowed, and its player taken. The helpers keep one order: act, then settle so services,
 * toasts and the notification catch up.
 */
package elralor.player.joedevplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elralor.player.joedevplayer.example.ExampleScreen;

/** A screen holding a JoeDevPlayer, as in the example, with its permissions allowed. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
   static final String MORNING = "example/music/morning.mp3";
   static final String EVENING = "example/music/evening.mp3";
   ExampleScreen screen;
   JoeDevPlayer player;
   /** The MediaPlayer created last. */
   MediaPlayer mediaPlayer;

   @Before
   public void createScreen() {
      // Registered before the screen exists, so every MediaPlayer created afterwards, including
      // those inside the player, replaces mediaPlayer.
      ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = created);
      screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
      screen.allow();
      player = screen.player;
   }

   /** Sets the playlist and plays its first song. */
   void play(String... paths) {
      player.SetPlaylist(new ArrayList<>(List.of(paths)));
      player.Play(paths[0]);
      screen.settle();
   }

   void pass(long milliseconds) {
      // Advances the main looper's clock, running everything that falls due, then settles.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
      screen.settle();
   }

   void assertEvent(Object... event) {
      // An event matches only as a whole entry: the name and every argument must be equal.
      assertTrue(screen.events + " lacks " + Arrays.toString(event), screen.events.contains(Arrays.asList(event)));
   }
}

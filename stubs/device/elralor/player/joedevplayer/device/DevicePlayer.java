// Device stand-in, not part of the extension: Android's MediaPlayer under Robolectric.
package elralor.player.joedevplayer.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Robolectric's player plays a source for as long as it is told. This one tells it the length of
 * the MP3 that each source holds (a path, a file URI or an asset's descriptor), else
 * DEFAULT_LENGTH, and keeps the PlaybackParams set on it. A path named .mp3 that holds no MP3
 * fails to prepare, as on a device.
 */
@Implements(MediaPlayer.class)
public class DevicePlayer extends ShadowMediaPlayer {
   public static final int DEFAULT_LENGTH = 60000;
   /** How long a device reads a file that it cannot play before it reports the error. */
   private static final int FAILURE_DELAY = 100;
   private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);
   private boolean unreadable;

   @Implementation
   @Override
   protected void setDataSource(String path) throws IOException {
      File file = new File(path);
      Mp3File mp3 = readMp3(file);
      // Other files that hold no MP3, such as another audio format or a non-media file, still
      // prepare and play for DEFAULT_LENGTH, where a device would play the one and fail on the
      // other.
      unreadable = mp3 == null && path.endsWith(".mp3") && file.isFile();
      learn(DataSource.toDataSource(path), mp3);
      super.setDataSource(path);
   }

   @Implementation
   @Override
   protected void setDataSource(Context context, Uri uri) throws IOException {
      learn(DataSource.toDataSource(context, uri), "file".equals(uri.getScheme()) ? readMp3(new File(uri.getPath())) : null);
      super.setDataSource(context, uri);
   }

   @Implementation
   @Override
   protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
      File copy = File.createTempFile("source", ".mp3");
      copy.deleteOnExit();
      try (FileChannel out = new FileOutputStream(copy).getChannel()) {
         // The descriptor stays open: it belongs to the caller.
         new FileInputStream(fd).getChannel().transferTo(offset, length, out);
      }
      learn(DataSource.toDataSource(fd, offset, length), readMp3(copy));
      super.setDataSource(fd, offset, length);
   }

   @Implementation
   @Override
   protected void prepareAsync() {
      if (unreadable) {
         setState(State.PREPARING);
         postEventDelayed((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                 MediaPlayer.MEDIA_ERROR_MALFORMED), FAILURE_DELAY);
      } else {
         super.prepareAsync();
      }
   }

   @Implementation
   protected PlaybackParams getPlaybackParams() {
      return params;
   }

   @Implementation
   protected void setPlaybackParams(PlaybackParams params) {
      // Only stored: the playback position still advances at normal speed, where a device plays at
      // the set speed.
      this.params = params;
   }

   private static void learn(DataSource source, Mp3File mp3) {
      if (getMediaInfo(source) == null) {
         addMediaInfo(source, new MediaInfo(mp3 != null ? (int) mp3.getLengthInMilliseconds() : DEFAULT_LENGTH, 0));
      }
   }

   /** The MP3 in the file, or null where it holds none. */
   static Mp3File readMp3(File file) {
      try {
         return new Mp3File(file);
      } catch (Exception e) {
         return null;
      }
   }
}

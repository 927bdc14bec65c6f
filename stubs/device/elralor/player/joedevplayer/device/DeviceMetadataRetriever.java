// Device stand-in, not part of the extension: Android's MediaMetadataRetriever under Robolectric.
package elralor.player.joedevplayer.device;

import android.media.MediaMetadataRetriever;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Reads an MP3's own tags, length, bitrate and embedded picture (with mp3agic); a file that is no
 * MP3 has no metadata, and a missing file is refused as on a device.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMetadataRetriever extends ShadowMediaMetadataRetriever {
   private byte[] picture;

   @Implementation
   @Override
   protected void setDataSource(String path) {
      if (!new File(path).isFile()) {
         throw new IllegalArgumentException("No such file: " + path);
      }
      Mp3File mp3 = DevicePlayer.readMp3(new File(path));
      // Only MP3 files get metadata here; Android's MediaMetadataRetriever also reads the length
      // and tags of other formats such as WAV, which stay empty in this class.
      if (mp3 != null) {
         ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
         put(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
         put(path, MediaMetadataRetriever.METADATA_KEY_DURATION, mp3.getLengthInMilliseconds());
         put(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, mp3.getBitrate() * 1000);
         if (tag != null) {
            put(path, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getTitle());
            put(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
            put(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getAlbum());
            put(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, tag.getTrack());
            put(path, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getYear());
            put(path, MediaMetadataRetriever.METADATA_KEY_GENRE, tag.getGenreDescription());
         }
         if (mp3.hasId3v2Tag()) {
            put(path, MediaMetadataRetriever.METADATA_KEY_COMPOSER, mp3.getId3v2Tag().getComposer());
            picture = mp3.getId3v2Tag().getAlbumImage();
         }
      }
      super.setDataSource(path);
   }

   @Implementation
   protected byte[] getEmbeddedPicture() {
      return picture;
   }

   private static void put(String path, int key, Object value) {
      if (value != null) {
         addMetadata(path, key, value.toString());
      }
   }
}

// Device stand-in, not part of the extension: the device's media store (MediaStore.Audio.Media).
package elralor.player.joedevplayer.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the audio files of one folder, with what MediaMetadataRetriever reads from each, as the
 * rows of the projection asked for. A selection is one "column=?" test.
 */
public class MediaStoreFolder extends ContentProvider {
   private final File folder;

   public MediaStoreFolder(File folder) {
      this.folder = folder;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      String column = null;
      if (selection != null) {
         if (!selection.matches("\\w+=\\?")) {
            throw new IllegalArgumentException("Unsupported selection: " + selection);
         }
         column = selection.substring(0, selection.length() - 2);
      }
      MatrixCursor cursor = new MatrixCursor(projection);
      File[] files = folder.listFiles();
      // Rows always come in file-name order, whatever sortOrder says, unlike the media store,
      // which sorts by it.
      Arrays.sort(files);
      for (File file : files) {
         Map<String, Object> row = describe(file);
         String mime = (String) row.get(Media.MIME_TYPE);
         if (mime != null && mime.startsWith("audio/") && (column == null || selectionArgs[0].equals(row.get(column)))) {
            // A column that this row never gets, such as _ID, comes back null, where the media
            // store fills _ID for every row.
            cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
         }
      }
      return cursor;
   }

   private static Map<String, Object> describe(File file) {
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      Map<String, Object> row = new HashMap<>();
      row.put(Media.DATA, file.getPath());
      row.put(Media.DISPLAY_NAME, name);
      row.put(Media.SIZE, file.length());
      row.put(Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
      row.put(Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()));
      if (!file.isFile()) {
         return row;
      }
      try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
         retriever.setDataSource(file.getPath());
         read(retriever, row, Media.TITLE, MediaMetadataRetriever.METADATA_KEY_TITLE);
         read(retriever, row, Media.ARTIST, MediaMetadataRetriever.METADATA_KEY_ARTIST);
         read(retriever, row, Media.ALBUM, MediaMetadataRetriever.METADATA_KEY_ALBUM);
         read(retriever, row, Media.TRACK, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
         read(retriever, row, Media.YEAR, MediaMetadataRetriever.METADATA_KEY_YEAR);
         read(retriever, row, Media.GENRE, MediaMetadataRetriever.METADATA_KEY_GENRE);
         read(retriever, row, Media.COMPOSER, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
         String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
         row.put(Media.DURATION, duration != null ? Long.valueOf(duration) : null);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return row;
   }

   private static void read(MediaMetadataRetriever retriever, Map<String, Object> row, String column, int key) {
      String value = retriever.extractMetadata(key);
      if (value != null) {
         row.put(column, value);
      }
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public String getType(Uri uri) {
      return null;
   }

   /**
    * The media store accepts inserts, deletes and updates. This one throws on all three.
    */
   @Override
   public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException();
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
   }
}

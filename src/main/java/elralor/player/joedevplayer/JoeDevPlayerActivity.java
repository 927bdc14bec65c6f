/*
 * Plays one media file that another app passes in through a VIEW intent. onCreate checks the
 * intent's action and data URI, then reproducirArchivo builds a MediaPlayer, prepares it in the
 * background and starts it once it is ready. The activity finishes on a wrong intent, a missing
 * URI, a setup error or the end of playback. The mediaPlayer field links setup to onDestroy, which
 * stops and releases the player.
 */
package elralor.player.joedevplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class JoeDevPlayerActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;

    private static final String TAG = "JoeDevPlayer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtener el Intent y el URI del archivo
        Intent intent = getIntent();

        // Only ACTION_VIEW intents are handled; a launch with any other action, such as
        // ACTION_MAIN, finishes at once without a toast.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            if (uri != null) {
                // Log y Toast para indicar que se ha recibido el archivo
                Log.d(TAG, "Archivo recibido: " + uri.toString());
                // getLastPathSegment gives only the final part of the path, e.g. "song.mp3" for a
                // URI ending in /music/song.mp3.
                Toast.makeText(this, "Archivo recibido: " + uri.getLastPathSegment(), Toast.LENGTH_SHORT).show();

                // Reproducir el archivo usando MediaPlayer
                reproducirArchivo(uri);

            } else {
                Log.e(TAG, "URI no válido");
                Toast.makeText(this, "Archivo no válido", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Log.e(TAG, "Intent no válido");
            finish();
        }
    }

    /**
     * The field is assigned before setDataSource can throw, so onDestroy can still release a
     * player whose setup failed.
     */
    private void reproducirArchivo(Uri uri) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, uri);
            // start waits for this callback because prepareAsync returns before the player is
            // ready, and calling start earlier is an illegal state.
            mediaPlayer.setOnPreparedListener(mp -> {
                mediaPlayer.start();
                Toast.makeText(this, "Reproduciendo: " + uri.getLastPathSegment(), Toast.LENGTH_SHORT).show();
            });
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnCompletionListener(mp -> {
                Toast.makeText(this, "Reproducción finalizada", Toast.LENGTH_SHORT).show();
                // Finishing the activity leads to onDestroy, which releases the player.
                finish();
            });
        } catch (Exception e) {
            // Only exceptions thrown during construction, setDataSource or the prepareAsync call
            // itself are handled here.
            Log.e(TAG, "Error al reproducir el archivo: " + e.getMessage(), e);
            Toast.makeText(this, "Error al reproducir el archivo", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished before playback was set up, e.g. on an invalid intent.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Clearing the field makes a repeated call skip the release.
            mediaPlayer = null;
        }
    }
}

// The example: a screen that does App Inventor's part (and the device's) for JoeDevPlayer under Robolectric.
package elralor.player.joedevplayer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elralor.player.joedevplayer.JoeDevPlayer;
import elralor.player.joedevplayer.JoeDevPlayerActivity;
import elralor.player.joedevplayer.JoeDevPlayerService;
import elralor.player.joedevplayer.device.MediaStoreFolder;

/**
 * A screen holding one JoeDevPlayer, as an app built with it does. It runs block lines, prints
 * every event, toast and notification as they appear, and does what Android and the user would.
 */
public class ExampleScreen extends Form {
   /**
    * Maps the word after focus in a block line to the change that AudioManager reports to the
    * player's focus listener; denied has no entry because focus handles it apart.
    */
   private static final Map<String, Integer> FOCUS_CHANGES = Map.of("loss", AudioManager.AUDIOFOCUS_LOSS,
           "transient", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, "duck", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
           "gain", AudioManager.AUDIOFOCUS_GAIN);
   /**
    * Created in onCreate with this screen as its container; tests and block lines call its blocks
    * directly.
    */
   public JoeDevPlayer player;
   /** Each event that reached this screen: its name, then its arguments. */
   public final List<List<Object>> events = new ArrayList<>();
   /**
    * The JoeDevPlayerService that settle built from the first start request it saw; null while
    * none runs, and set back to null when a stop request is handled.
    */
   public ServiceController<JoeDevPlayerService> service;
   /**
    * The JoeDevPlayerActivity built by an open action; settle tears it down and clears this once
    * the activity is finishing.
    */
   public ActivityController<JoeDevPlayerActivity> opened;
   /** Where the screen prints what appears; nowhere until the example's start sets it. */
   public PrintStream out = new PrintStream(OutputStream.nullOutputStream());
   /**
    * The notification settle printed last. It is compared by identity with the current one, and
    * swipe and tap read its delete intent and actions.
    */
   private Notification shown;
   /**
    * How many of the application's shown toasts have been printed; it only grows, so each toast
    * prints once.
    */
   private int toasts;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The device's music library: the folder that the user names.
      ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
              new MediaStoreFolder(new File(System.getProperty("music", "example/music"))));
      // Built after the provider is registered, so the music library is in place before the player
      // exists.
      player = new JoeDevPlayer(this);
   }

   @Override
   public void dispatchEvent(Component component, String eventName, Object... args) {
      // The entry is the name followed by each argument as given, so a test can match it with
      // List.of(name, args...). For example, OnNext with 2 and a path becomes [OnNext, 2, path].
      List<Object> event = new ArrayList<>(List.of(eventName));
      event.addAll(Arrays.asList(args));
      events.add(event);
      // deepToString also prints nested arrays; an event with no arguments prints its name alone.
      out.println("  event " + eventName + (args.length > 0 ? " " + Arrays.deepToString(args) : ""));
   }

   /** The user answers the screen's permission request with Allow. */
   public void allow() {
      // Only the most recent request is answered. With no request, nothing is printed or granted.
      ShadowActivity.PermissionsRequest request = shadowOf(this).getLastRequestedPermission();
      if (request != null) {
         out.println("  permissions requested " + Arrays.toString(request.requestedPermissions) + ": allowed");
         shadowOf(getApplication()).grantPermissions(request.requestedPermissions);
      }
   }

   /** Runs one line: a device or user action, or a call of the component's block of that name. */
   public void run(String line) throws Exception {
      List<String> words = new ArrayList<>();
      // A word is either a quoted stretch, with the quotes dropped, or a run of non-blank
      // characters, so a path with spaces passes as one argument: "a b" c gives [a b, c]. A quote
      // with no closing partner stays part of its word.
      Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
      while (word.find()) {
         words.add(word.group(1) != null ? word.group(1) : word.group(2));
      }
      // Blank lines and lines whose first word starts with # are skipped without being echoed.
      if (words.isEmpty() || words.get(0).startsWith("#")) {
         return;
      }
      out.println("> " + line.trim());
      // The first word chooses the action; the rest stay in words as its arguments.
      String name = words.remove(0);
      switch (name) {
         case "wait":
            // Moves the main looper's clock forward by the given milliseconds, running every task
            // that falls due in that span.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words.get(0))));
            break;
         case "swipe":
            // Swiping sends the notification's delete intent; with no notification shown, send
            // reports the part as missing.
            send(shown == null ? null : shown.deleteIntent);
            break;
         case "tap":
            // The word is an action's exact title, for example Pause; quote it if it has spaces.
            send(button(words.get(0)));
            break;
         case "focus":
            focus(words.get(0));
            break;
         case "open":
            // Builds the activity from a View intent for the file, as another app opening it
            // would, and brings it through setup to resumed.
            opened = Robolectric.buildActivity(JoeDevPlayerActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(words.get(0))))).setup();
            break;
         default:
            // Any other first word names a block of the component.
            call(name, words);
      }
      // Each action ends by letting Android catch up, so whatever it caused prints directly under
      // its echo.
      settle();
   }

   /** Another app takes or gives back audio focus; "denied": it holds focus and refuses requests. */
   public void focus(String change) {
      ShadowAudioManager audio = shadowOf((AudioManager) getSystemService(AUDIO_SERVICE));
      boolean denied = change.equals("denied");
      // The response applies to the player's next focus request. A denial only changes later
      // requests and sends nothing to the listener.
      audio.setNextFocusRequestResponse(denied ? AudioManager.AUDIOFOCUS_REQUEST_FAILED : AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
      if (!denied) {
         // The player must already have requested focus, and the word must be a key of
         // FOCUS_CHANGES; the change goes to the listener of that last request.
         audio.getLastAudioFocusRequest().listener.onAudioFocusChange(FOCUS_CHANGES.get(change));
      }
   }

   private PendingIntent button(String title) {
      // Matches an action by its exact title. With no notification, or one without actions,
      // nothing matches and null is returned.
      for (Notification.Action action : shown != null && shown.actions != null ? shown.actions : new Notification.Action[0]) {
         if (action.title.toString().equals(title)) {
            return action.actionIntent;
         }
      }
      return null;
   }

   private void send(PendingIntent intent) throws PendingIntent.CanceledException {
      if (intent == null) {
         out.println("  the notification has no such part");
      } else {
         // Delivers the intent as the system does when the user touches that part; a
         // CanceledException passes up to run.
         intent.send();
      }
   }

   private void call(String name, List<String> words) throws Exception {
      // Takes the first public method with this name that has either one List parameter, which
      // then receives all the words, or exactly one parameter per word. getMethods has no fixed
      // order, so between overloads of equal count either may be picked.
      for (Method method : JoeDevPlayer.class.getMethods()) {
         Class<?>[] types = method.getParameterTypes();
         boolean list = types.length == 1 && types[0] == List.class;
         if (method.getName().equals(name) && (list || types.length == words.size())) {
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
               // Words are converted in order to their parameter's type; SetVolume 0.25 0.75 gives
               // two floats.
               args[i] = list ? words : convert(types[i], words.get(i));
            }
            try {
               Object result = method.invoke(player, args);
               // Only blocks with a result print it, for example = 2 for GetSongsCount.
               if (method.getReturnType() != void.class) {
                  out.println("  = " + result);
               }
            } catch (InvocationTargetException e) {
               out.println("  error: " + e.getCause());
            }
            return;
         }
      }
      // Reached when no method has both the name and a fitting number of parameters.
      out.println("  no block " + name + " with " + words.size() + " arguments");
   }

   private static Object convert(Class<?> type, String word) {
      // Only these primitives are parsed; any other parameter type, such as String, gets the word
      // unchanged. Boolean.valueOf gives false for every word except true in any case.
      if (type == int.class) {
         return Integer.valueOf(word);
      } else if (type == long.class) {
         return Long.valueOf(word);
      } else if (type == float.class) {
         return Float.valueOf(word);
      } else if (type == boolean.class) {
         return Boolean.valueOf(word);
      }
      return word;
   }

   /** Android's part: runs what is due, starts and ends the service as asked, shows what appeared. */
   public void settle() {
      // Runs all tasks already due on the main looper, without advancing the clock, before
      // checking what those tasks requested.
      shadowOf(getMainLooper()).idle();
      ShadowApplication app = shadowOf(getApplication());
      // Every start request reaches one service instance: the first request builds and creates it,
      // and every request goes through startCommand, always with start id 1.
      for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
         if (service == null) {
            service = Robolectric.buildService(JoeDevPlayerService.class, intent).create();
         }
         service.withIntent(intent).startCommand(0, 1);
         // Prints the id of the notification that the service last put in the foreground.
         out.println("  service started, foreground notification " + shadowOf(service.get()).getLastForegroundNotificationId());
      }
      // Drains every stop request. The service is destroyed on the first, and later ones in the
      // same batch find nothing to stop.
      while (app.getNextStoppedService() != null) {
         if (service != null) {
            service.destroy();
            service = null;
            out.println("  service destroyed");
         }
      }
      // An activity that called finish is taken through pause, stop and destroy, as Android would
      // do.
      if (opened != null && opened.get().isFinishing()) {
         opened.pause().stop().destroy();
         opened = null;
         out.println("  JoeDevPlayerActivity finished");
      }
      List<Toast> shownToasts = app.getShownToasts();
      // Prints only toasts beyond the count already printed, reading each toast's text from its
      // shadow by reflection.
      for (; toasts < shownToasts.size(); toasts++) {
         out.println("  toast " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
      }
      Notification now = notification();
      // Compared by identity, so a newly posted object prints again even with equal content, while
      // null followed by null prints nothing.
      if (now != shown) {
         out.println(now == null ? "  notification dismissed" : "  notification " + describe(now));
         shown = now;
      }
   }

   /** The player's notification as it stands now, or null where none is shown. */
   public Notification notification() {
      // Only the notification posted under the player's fixed id is seen.
      return shadowOf((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getNotification(JoeDevPlayer.NOTIFICATION_ID);
   }

   /**
    * Summarises a notification as title / text, then each action title in brackets, then flags for
    * a running chronometer and a large icon, for example Playing / x [Play] [Pause], running time.
    * A missing title or text prints as null.
    */
   private static String describe(Notification notification) {
      StringBuilder text = new StringBuilder(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
              + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (Notification.Action action : notification.actions != null ? notification.actions : new Notification.Action[0]) {
         text.append(" [").append(action.title).append(']');
      }
      if (notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) {
         text.append(", running time");
      }
      if (notification.getLargeIcon() != null) {
         text.append(", album art");
      }
      return text.toString();
   }
}

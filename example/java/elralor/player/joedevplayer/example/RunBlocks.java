// The example's start: runs a block file on an ExampleScreen under Robolectric (Android's host here).
package elralor.player.joedevplayer.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class RunBlocks {
   @Test
   public void run() throws Exception {
      // setup brings the screen up to resumed, so the player exists before printing is switched
      // on; anything from creation is not shown.
      ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
      screen.out = System.out;
      // Grants whatever the screen requested while starting; settle then prints what that caused.
      screen.allow();
      screen.settle();
      // Each line runs and settles before the next. The blocks property names another file.
      for (String line : Files.readAllLines(Path.of(System.getProperty("blocks", "example/sample.blocks")))) {
         screen.run(line);
      }
   }
}

// Stand-in for App Inventor's runtime, the host that loads this extension; not part of the extension.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Context;

/** A screen of the app: the Activity that holds its components and runs the app's event handlers. */
public class Form extends Activity implements ComponentContainer {
   @Override
   public Form $form() {
      return this;
   }

   @Override
   public Context $context() {
      return this;
   }

   /** The app's handlers: a screen with blocks for an event overrides this. */
   public void dispatchEvent(Component component, String eventName, Object... args) {
   }
}

// Stand-in for App Inventor's runtime, the host that loads this extension; not part of the extension.
package com.google.appinventor.components.runtime;

/** Delivers a component's events to the screen that holds it. */
public final class EventDispatcher {
   private EventDispatcher() {
   }

   public static void dispatchEvent(Component component, String eventName, Object... args) {
      component.$form().dispatchEvent(component, eventName, args);
   }
}

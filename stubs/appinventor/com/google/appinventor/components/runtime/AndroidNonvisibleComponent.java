// Stand-in for App Inventor's runtime, the host that loads this extension; not part of the extension.
package com.google.appinventor.components.runtime;

/** A component with no view of its own, held by a screen. */
public abstract class AndroidNonvisibleComponent implements Component {
   protected final Form form;

   protected AndroidNonvisibleComponent(Form form) {
      this.form = form;
   }

   @Override
   public Form $form() {
      return form;
   }
}

// Stand-in for App Inventor's runtime, the host that loads this extension; not part of the extension.
package com.google.appinventor.components.runtime;

/** A component of a screen. */
public interface Component {
   Form $form();
}

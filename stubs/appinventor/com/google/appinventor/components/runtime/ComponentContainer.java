// Stand-in for App Inventor's runtime, the host that loads this extension; not part of the extension.
package com.google.appinventor.components.runtime;

import android.content.Context;

/** What a component is created in: its screen and that screen's Android context. */
public interface ComponentContainer {
   Form $form();

   Context $context();
}

// Stand-in for App Inventor's runtime, the host that loads this extension; not part of the extension.
package com.google.appinventor.components.common;

/** A designer drop-down whose choices stand for underlying values. */
public interface OptionList<T> {
   T toUnderlyingValue();
}

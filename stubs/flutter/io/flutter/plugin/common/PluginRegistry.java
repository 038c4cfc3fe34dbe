// Stand-in for Flutter's Android embedding (no registry serves it): only what S5Plugin uses.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

  /** Gets the results of activities started for a result; true when it handled the result. */
  interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }
}

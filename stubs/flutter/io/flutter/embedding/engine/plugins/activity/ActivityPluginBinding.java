// Stand-in for Flutter's Android embedding (no registry serves it): only what S5Plugin uses.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/** The host's activity, and the listeners that get its activity results. */
public interface ActivityPluginBinding {

  Activity getActivity();

  void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

  void removeActivityResultListener(PluginRegistry.ActivityResultListener listener);
}

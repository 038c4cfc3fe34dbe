// Stand-in for Flutter's Android embedding (no registry serves it): only what S5Plugin uses.
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that the engine tells about the activity it is shown in. */
public interface ActivityAware {

  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}

// Stand-in for Flutter's Android embedding (no registry serves it): only what S5Plugin uses.
package io.flutter.plugin.common;

/**
 * The engine's channel to the Dart side. This stand-in hands decoded method calls to the handler
 * set for a channel, in place of the encoded messages Flutter sends.
 */
public interface BinaryMessenger {

  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

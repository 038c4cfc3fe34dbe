// Stand-in for Flutter's Android embedding (no registry serves it): only what S5Plugin uses.
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the Dart side: a method name and its arguments, a map of names to values. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }

  public boolean hasArgument(String key) {
    return arguments != null && ((Map<?, ?>) arguments).containsKey(key);
  }
}

package com.ixdaro.s5_plugin.core.proxy;

/**
 * JNI binding to the native tun-to-proxy engine (library "tun2proxy").
 */
public class Tun2Proxy {

  static {
    System.loadLibrary("tun2proxy");
  }

  /**
   * Runs the engine on the config file at configPath; blocks until {@link #stopProxy()}.
   */
  public static native void startProxy(String configPath);

  public static native void stopProxy();

  public static native boolean isRunning();
}

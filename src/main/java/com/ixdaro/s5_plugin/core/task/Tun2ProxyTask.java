/*
 * Builds the VPN tunnel interface from settings in a Bundle and starts the native proxy engine on
 * it. configure sets the MTU, the address, the DNS servers, a default route and per-app rules,
 * then establishes the interface. runXvpn writes the tunnel's file descriptor into the config
 * text, saves that text to the app's files directory and passes the file's path to
 * Tun2Proxy.startProxy. run records its thread so that stopTask can stop the engine and interrupt
 * that thread.
 */
package com.ixdaro.s5_plugin.core.task;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixdaro.s5_plugin.core.proxy.Tun2Proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tun2ProxyTask implements Runnable {
  private static final String TAG = "Tun2XvpnTask";
  //tunnel interface ip address
  private static final String TUN_IP = "10.0.0.1";
  private static final String SESSION_NAME = "Tun2Xvpn";
  /**
   * Used when the bundle has no "mtu" entry.
   */
  public static final int MTU = 1300;

  private final VpnService vpnService;
  private final ConnectivityManager connectivityManager;
  private final Bundle bundle;
  private volatile Thread thread;

  /**
   * Fallback DNS servers, used when the bundle gives no "dns" list or an empty one.
   */
  private final List<String> TUN_DNS = new ArrayList<>(Arrays.asList("223.5.5.5", "223.6.6.6"));


  public Tun2ProxyTask(VpnService vpnService, ConnectivityManager connectivityManager,
                       Bundle bundle) {
    this.vpnService = vpnService;
    this.connectivityManager = connectivityManager;
    this.bundle = bundle;
  }

  private ParcelFileDescriptor configure() {
    VpnService.Builder builder = vpnService.new Builder();
    int mtu = bundle.getInt("mtu", MTU);
    int tunIpv4Prefix = 30;

    builder.setMtu(mtu);
    builder.addAddress(TUN_IP, tunIpv4Prefix);

    List<String> dnsList = bundle.getStringArrayList("dns");
    var dnsIterator = (dnsList == null || dnsList.isEmpty() ? TUN_DNS : dnsList).iterator();
    while (dnsIterator.hasNext()) {
      builder.addDnsServer(dnsIterator.next());
    }

    builder.addRoute("0.0.0.0", 0);

    try {
      var apps = bundle.getStringArrayList("apps");
      // A missing "allow" entry reads as false, so a given app list is then treated as apps to
      // exclude.
      boolean allow = bundle.getBoolean("allow");
      if (apps != null && !apps.isEmpty()) {
        if (allow) {
          Log.w(TAG, "allowedApps 允许加速的应用总数=" + apps.size());
          for (var app : apps) {
            // A package that is not installed is logged and skipped, so one bad name does not drop
            // the rest of the list.
            try {
              builder.addAllowedApplication(app);
            } catch (PackageManager.NameNotFoundException e) {
              Log.d(TAG, "configure addAllowedApplication", e);
            }
          }
        } else {
          Log.w(TAG, "disallowedApps 允许加速的应用总数=" + apps.size());
          for (var app : apps) {
            try {
              builder.addDisallowedApplication(app);
            } catch (PackageManager.NameNotFoundException e) {
              Log.d(TAG, "configure addDisallowedApplication", e);
            }
          }
        }
      } else {
        // With no app list, every app except this one uses the tunnel, so the service's own
        // traffic stays outside it.
        builder.addDisallowedApplication(vpnService.getPackageName());
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.d(TAG, "configure addAllowedApplication", e);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setMetered(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Network activeNetwork = connectivityManager.getActiveNetwork();
      if (activeNetwork != null) {
        // Declares the current active network as the one carrying the VPN's traffic underneath.
        builder.setUnderlyingNetworks(new Network[]{activeNetwork});
      }
    }

    // establish runs under the service's lock, so it is serialized with any other code that locks
    // the same object.
    synchronized (vpnService) {
      return builder.establish();
    }
  }

  @Override
  public void run() {
    thread = Thread.currentThread();
    runXvpn();
  }

  public void stopTask() {
    try {
      // If stopping the engine throws, the interrupt is skipped and the error is only logged.
      Tun2Proxy.stopProxy();
      if (thread != null) {
        thread.interrupt();
      }
    } catch (Exception e) {
      Log.d(TAG, "stopTask: error: ", e);
    }
  }

  /**
   * execute xvpn with no return and log in Logcat
   */
  private void runXvpn() {
    ParcelFileDescriptor pfd = configure();
    try {
      String config = bundle.getString("config");
      // establish gives null without VPN permission; the engine can't run without both.
      if (pfd == null || config == null) {
        Log.e(TAG, "xvpn start error: no vpn interface or no config");
        if (pfd != null) {
          pfd.close();
        }
        return;
      }
      // detachFd hands the descriptor to the engine, so pfd no longer closes it. Every placeholder
      // becomes the fd number; for example, fd 42 turns the placeholder into "42".
      config = config.replaceAll("REPLACE-ME-WITH-THE-FD", String.valueOf(pfd.detachFd()));
      File xvpnConfigFile = new File(vpnService.getFilesDir(), "config.conf");
      Log.d(TAG, "config path:" + xvpnConfigFile.getAbsolutePath());

      // The config file is overwritten on each start.
      try (FileOutputStream writer = new FileOutputStream(xvpnConfigFile)) {
        writer.write(config.getBytes(StandardCharsets.UTF_8));
      }

      Tun2Proxy.startProxy(xvpnConfigFile.getAbsolutePath());
    } catch (IOException e) {
      // Covers failures from pfd.close and from writing the config file.
      Log.e(TAG, "xvpn start error", e);
    }
  }

}

/*
 * Reads the DNS servers of the device's active network and returns the IPv4 ones as address
 * strings; IPv6 entries are only logged.
 */
package com.ixdaro.s5_plugin.core.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;

public class DnsHelper {

  private static final String TAG = "DnsHelper";

  public static ArrayList<String> getLocalDns(Context context) {
    var ipList = new ArrayList<String>();
    try {
      // Below API 23 nothing is read, so the list comes back empty.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        final Network activeNetwork = connectivityManager.getActiveNetwork();
        final LinkProperties properties = connectivityManager.getLinkProperties(activeNetwork);
        for (final InetAddress address : properties.getDnsServers()) {
          if (address instanceof Inet4Address) {
            final String ipAddress = address.getHostAddress();
            ipList.add(ipAddress);
            Log.d(TAG, "getLocalInterfaceDns V4: " + ipAddress);
          } else {
            Log.d(TAG, "getLocalInterfaceDns V6: " + address.getHostAddress());
          }
        }
      }
    } catch (Exception e) {
      // Any failure is logged, and the addresses gathered so far are still returned. An example is
      // no active network, which leaves properties null.
      Log.e(TAG, "getLocalInterfaceDns V4: " + e);
    }
    return ipList;
  }
}

// Stand-in for the TUN device behind VpnService.Builder, which can't run under Robolectric: it
// keeps the settings it is given, checks packages with the app's PackageManager, and establishes
// a real descriptor (open on /dev/null) in place of the tunnel.
package com.ixdaro.s5_plugin.shadows;

import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  private static volatile ShadowVpnServiceBuilder lastEstablished;

  @RealObject
  private VpnService.Builder builder;

  public int mtu;
  public final List<String> addresses = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> allowedApplications = new ArrayList<>();
  public final List<String> disallowedApplications = new ArrayList<>();
  public Network[] underlyingNetworks;

  /** The settings of the interface established last, or null. */
  public static ShadowVpnServiceBuilder getLastEstablished() {
    return lastEstablished;
  }

  /** Forgets the interface established last; Robolectric calls no resetter of this shadow. */
  public static void reset() {
    lastEstablished = null;
  }

  /**
   * Records any value, while Android's Builder throws IllegalArgumentException for an MTU of zero
   * or less.
   */
  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    this.mtu = mtu;
    return builder;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(numeric(address) + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(numeric(address) + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(numeric(address));
    return builder;
  }

  /**
   * This accepts allowed apps after disallowed ones, while Android's Builder throws
   * UnsupportedOperationException when the two are mixed.
   */
  @Implementation
  protected VpnService.Builder addAllowedApplication(String packageName)
      throws PackageManager.NameNotFoundException {
    return addApplication(allowedApplications, packageName);
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName)
      throws PackageManager.NameNotFoundException {
    return addApplication(disallowedApplications, packageName);
  }

  private VpnService.Builder addApplication(List<String> applications, String packageName)
      throws PackageManager.NameNotFoundException {
    RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    applications.add(packageName);
    return builder;
  }

  @Implementation
  protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
    underlyingNetworks = networks;
    return builder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() {
    try {
      lastEstablished = this;
      return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Resolves host names as well, while Android's Builder takes only numeric addresses and throws
   * IllegalArgumentException for others. Prefix lengths are not checked here either.
   */
  private static String numeric(String address) {
    try {
      return InetAddress.getByName(address).getHostAddress();
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("Bad address: " + address, e);
    }
  }
}

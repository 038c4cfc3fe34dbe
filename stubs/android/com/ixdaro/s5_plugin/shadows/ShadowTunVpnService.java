// Stand-in for the system's VPN side of VpnService, which can't run under Robolectric: it keeps
// the descriptors protected from the VPN and the underlying networks it is given.
package com.ixdaro.s5_plugin.shadows;

import android.net.Network;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
  public final List<Integer> protectedFds = new CopyOnWriteArrayList<>();
  public volatile Network[] underlyingNetworks;

  @Implementation
  protected boolean protect(int socket) {
    return protectedFds.add(socket);
  }

  @Implementation
  protected boolean setUnderlyingNetworks(Network[] networks) {
    underlyingNetworks = networks;
    return true;
  }
}

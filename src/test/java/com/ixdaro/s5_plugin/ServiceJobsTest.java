/*
 * Checks what SpeedVpnService does outside the channel replies. It answers on a Unix socket,
 * xvpn.sock in the cache dir, that takes 4-byte descriptor numbers to protect, and its network
 * callback passes the current network to setUnderlyingNetworks. It also has several stop paths and
 * keeps its first settings on a repeated start. ShadowTunVpnService and ShadowVpnServiceBuilder
 * record what the service hands to VpnService, and the tests read those records back. Every test
 * stops the proxy afterwards.
 */
package com.ixdaro.s5_plugin;

import static com.ixdaro.s5_plugin.S5PluginTest.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.ixdaro.s5_plugin.core.proxy.Tun2Proxy;
import com.ixdaro.s5_plugin.shadows.ShadowTunVpnService;
import com.ixdaro.s5_plugin.shadows.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.List;

/** What SpeedVpnService does beside the channel calls, with the service started as the example starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
  /**
   * Each test gets its own host with a service that can be bound.
   */
  private final FlutterHost host = new FlutterHost(true);

  @After
  public void stopTheProxy() {
    host.call("stopProxy", null);
  }

  @Test
  public void protect() throws Exception {
    // The start makes the service serve xvpn.sock in the cache dir; ask waits for the file to
    // appear.
    host.call("startProxy", args("config", "c"));
    File socket = new File(host.app.getCacheDir(), "xvpn.sock");
    // putInt writes 42 big-endian and flip makes the buffer ready to send. The answer 0 comes with
    // 42 recorded as protected.
    assertEquals(0, ask(socket, ByteBuffer.allocate(4).putInt(42).flip()));
    assertEquals(List.of(42), ((ShadowTunVpnService) Shadow.extract(host.service.get())).protectedFds);
    // Two bytes are short of the 4-byte number, so the answer is 1.
    assertEquals(1, ask(socket, ByteBuffer.wrap(new byte[] {0, 42})));

    // A client that leaves before its answer: the next one is still served.
    try (SocketChannel client = SocketChannel.open(StandardProtocolFamily.UNIX)) {
      // Connects and closes without sending a request or reading an answer.
      client.connect(UnixDomainSocketAddress.of(socket.toPath()));
    }
    // The server still accepts the next client: 43 gets the answer 0.
    assertEquals(0, ask(socket, ByteBuffer.allocate(4).putInt(43).flip()));
  }

  /**
   * Sends the request as a client of the protect socket and returns the answer, after which the
   * server must close the connection.
   */
  private static int ask(File socket, ByteBuffer request) throws Exception {
    // The socket file exists only once the server has bound, so this waits up to 100 × 50 ms = 5 s
    // for it.
    for (int i = 0; !socket.exists() && i < 100; i++) {
      Thread.sleep(50);
    }
    try (SocketChannel client = SocketChannel.open(StandardProtocolFamily.UNIX)) {
      client.connect(UnixDomainSocketAddress.of(socket.toPath()));
      client.write(request);
      // Half-closes the connection after the request, so the server sees end of stream right after
      // the request bytes, the 2-byte request included.
      client.shutdownOutput();
      client.configureBlocking(false);
      // One byte more than the answer, so a longer answer shows as position 5 and fails the check
      // below.
      ByteBuffer answer = ByteBuffer.allocate(5);
      int read = 0;
      // Non-blocking reads return 0 while nothing has arrived. The loop polls every 50 ms until
      // read gives -1, the server's close, or 100 tries have passed.
      for (int i = 0; i < 100 && (read = client.read(answer)) >= 0; i++) {
        Thread.sleep(50);
      }
      assertEquals("the server closes the connection", -1, read);
      assertEquals("a 4-byte answer", 4, answer.position());
      return answer.flip().getInt();
    }
  }

  @Test
  public void anIntentWithoutActionStartsAndADestroyStops() {
    Bundle bundle = new Bundle();
    bundle.putString("config", "c");
    // Delivers the intent straight to the service, since FlutterHost.runStartedServices skips
    // intents without an action. The config travels in a Bundle under "args".
    host.service.withIntent(new Intent().putExtra("args", bundle)).startCommand(0, 1);
    FlutterHost.awaitEngine();
    assertTrue(Tun2Proxy.isRunning());

    // Destroying the service stops the engine and unregisters its network callback.
    host.service.destroy();
    assertFalse(Tun2Proxy.isRunning());
    assertTrue(shadowOf(host.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void networkMonitorFollowsTheRealNetwork() {
    host.call("startProxy", args("config", "c"));
    ConnectivityManager connectivityManager = host.app.getSystemService(ConnectivityManager.class);
    // Takes the first registered callback, which here is the service's network monitor.
    ConnectivityManager.NetworkCallback monitor =
        shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
    ShadowTunVpnService vpn = Shadow.extract(host.service.get());
    Network wifi = ShadowNetwork.newInstance(101);
    Network cellular = ShadowNetwork.newInstance(102);

    // onAvailable(wifi) gives [wifi], a capability change on cellular switches to [cellular], and
    // losing cellular sets null.
    monitor.onAvailable(wifi);
    assertArrayEquals(new Network[] {wifi}, vpn.underlyingNetworks);
    monitor.onCapabilitiesChanged(cellular, new NetworkCapabilities());
    assertArrayEquals(new Network[] {cellular}, vpn.underlyingNetworks);
    monitor.onLost(cellular);
    assertNull(vpn.underlyingNetworks);

    // The stop unregisters the monitor.
    host.call("stopProxy", null);
    assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void theNotificationsStopActionAndARevokeStopTheService() throws Exception {
    host.call("startProxy", args("config", "c"));
    // Sending the Stop action's PendingIntent queues an intent for the service, which
    // runStartedServices then delivers.
    shadowOf(host.service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
    host.runStartedServices();
    assertFalse(Tun2Proxy.isRunning());
    assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());

    host.call("startProxy", args("config", "c"));
    // A start after the stop puts the service back in the foreground.
    assertFalse(shadowOf(host.service.get()).isForegroundStopped());
    // onRevoke, which the system calls when the VPN is revoked, stops the engine and leaves the
    // foreground.
    host.service.get().onRevoke();
    assertFalse(Tun2Proxy.isRunning());
    assertTrue(shadowOf(host.service.get()).isForegroundStopped());
  }

  @Test
  public void aSecondStartKeepsTheFirstAndAStopWhenStoppedDoesNothing() throws Exception {
    // A stop before any start does not call stopSelf.
    host.call("stopProxy", null);
    assertFalse(shadowOf(host.service.get()).isStoppedBySelf());

    host.call("startProxy", args("config", "first", "mtu", 1400));
    ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.getLastEstablished();
    // The second start, with a different config and MTU, is ignored. No new interface is
    // established and config.conf still holds "first".
    host.call("startProxy", args("config", "second", "mtu", 1500));
    assertSame(first, ShadowVpnServiceBuilder.getLastEstablished());
    assertEquals("first", Files.readString(new File(host.app.getFilesDir(), "config.conf").toPath()));
    assertTrue(Tun2Proxy.isRunning());
  }
}

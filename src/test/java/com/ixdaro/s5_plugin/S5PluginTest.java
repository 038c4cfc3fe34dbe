/*
 * Each test sends channel calls through a FlutterHost whose service can be bound, and checks three
 * things: the replies, the VpnService.Builder settings that ShadowVpnServiceBuilder recorded, and
 * the engine's state from Tun2Proxy.isRunning. The @After method stops the proxy after every test,
 * so a running engine does not outlive its test.
 */
package com.ixdaro.s5_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import com.ixdaro.s5_plugin.core.proxy.Tun2Proxy;
import com.ixdaro.s5_plugin.shadows.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The jobs of the channel s5_plugin, sent through FlutterHost as the example sends them. */
@RunWith(RobolectricTestRunner.class)
public class S5PluginTest {
  /**
   * JUnit makes a new instance for each test, so every test starts with a fresh host.
   * isRunningIsFalseWhileNoServiceIsBound replaces it with an unbindable one.
   */
  private FlutterHost host = new FlutterHost(true);

  @After
  public void stopTheProxy() {
    // This is also sent after tests that never started the proxy or already stopped it;
    // aSecondStartKeepsTheFirst... shows that a stop when stopped does nothing.
    host.call("stopProxy", null);
  }

  /** Arguments as the Dart side sends them: names and values, in turn. */
  static Map<String, Object> args(Object... namesAndValues) {
    // Takes the arguments in pairs. args("fileName", "rules.dat") gives {fileName=rules.dat},
    // args() gives an empty map, and ("fileName", null) keeps the key with a null value.
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return arguments;
  }

  @Test
  public void platformVersion() {
    assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null));
  }

  @Test
  public void localDnsHasTheIpv4ServersInOrder() throws Exception {
    // fe80::1 is IPv6, so getLocalDns leaves it out and keeps the two IPv4 servers in the order
    // they were set.
    host.setDns(List.of("192.168.1.1", "fe80::1", "8.8.8.8"));
    assertEquals(List.of("192.168.1.1", "8.8.8.8"), host.call("getLocalDns", null));
  }

  @Test
  public void createFileGivesAPathUnderTheFilesDirOrNullWithoutAName() {
    assertEquals(new File(host.app.getFilesDir(), "rules.dat").getAbsolutePath(),
        host.call("createFile", args("fileName", "rules.dat")));
    // A missing name and a null name both give null.
    assertNull(host.call("createFile", args()));
    assertNull(host.call("createFile", args("fileName", null)));
  }

  @Test
  public void startProxyRunsTheEngineOnTheTunnelInTheForeground() throws Exception {
    // The check on config.conf below expects tun= followed by digits, so the plugin writes the
    // tunnel's descriptor number in place of this value.
    assertEquals("OK", host.call("startProxy", args("config", "tun=REPLACE-ME-WITH-THE-FD",
        "apps", new ArrayList<>(List.of("com.ixdaro.s5_plugin")), "allow", true, "mtu", 1400,
        "vpnName", "My VPN", "dns", new ArrayList<>(List.of("1.1.1.1")))));

    Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
    assertEquals("My VPN", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Stop", notification.actions[0].title.toString());
    ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.getLastEstablished();
    assertEquals(1400, vpn.mtu);
    assertEquals(List.of("10.0.0.1/30"), vpn.addresses);
    assertEquals(List.of("1.1.1.1"), vpn.dnsServers);
    assertEquals(List.of("0.0.0.0/0"), vpn.routes);
    assertEquals(List.of("com.ixdaro.s5_plugin"), vpn.allowedApplications);
    // The VPN is given the network that is active when it starts as its underlying network.
    assertArrayEquals(new Network[] {
        host.app.getSystemService(ConnectivityManager.class).getActiveNetwork()}, vpn.underlyingNetworks);
    String config = Files.readString(new File(host.app.getFilesDir(), "config.conf").toPath());
    assertTrue(config, config.matches("tun=\\d+"));
    assertTrue(Tun2Proxy.isRunning());
    assertEquals(true, host.call("isRunning", null));
  }

  @Test
  public void startProxyWithoutSettingsTakesTheDefaults() {
    host.call("startProxy", args("config", "c"));
    ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.getLastEstablished();
    assertEquals(1300, vpn.mtu);
    assertEquals(List.of("223.5.5.5", "223.6.6.6"), vpn.dnsServers);
    assertEquals(List.of("com.ixdaro.s5_plugin"), vpn.disallowedApplications);
    assertEquals(List.of(), vpn.allowedApplications);
  }

  @Test
  public void appsAreDisallowedWhenAllowIsFalse() {
    // With allow set to false, the listed apps go on the disallowed list instead of the allowed
    // one.
    host.call("startProxy", args("config", "c", "allow", false,
        "apps", new ArrayList<>(List.of("com.ixdaro.s5_plugin"))));
    assertEquals(List.of("com.ixdaro.s5_plugin"),
        ShadowVpnServiceBuilder.getLastEstablished().disallowedApplications);
  }

  @Test
  public void anUnknownAllowedAppIsLeftOutAndTheEngineStillRuns() {
    // The shadow builder throws NameNotFoundException for com.example.unknown. The plugin skips
    // that package, still adds the next one, and starts the engine.
    host.call("startProxy", args("config", "c", "allow", true,
        "apps", new ArrayList<>(List.of("com.example.unknown", "com.ixdaro.s5_plugin"))));
    assertEquals(List.of("com.ixdaro.s5_plugin"),
        ShadowVpnServiceBuilder.getLastEstablished().allowedApplications);
    assertTrue(Tun2Proxy.isRunning());
  }

  @Test
  public void aStartWithoutConfigRunsNoEngineAndCrashesNothing() {
    // The engine starts on the service's own thread, so a throw there would reach the default
    // uncaught handler and not this test. The handler collects such throws, and the finally block
    // puts the old handler back.
    List<Throwable> crashes = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      // The reply is still "OK" even though no engine starts without a config.
      assertEquals("OK", host.call("startProxy", args()));
      assertFalse(Tun2Proxy.isRunning());
      assertEquals(List.of(), crashes);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }

  @Test
  public void theConsentScreensAnswerDecidesTheStart() {
    // The consent screen is answered with RESULT_CANCELED, so the start replies UNAUTHORIZED, runs
    // no engine and puts up no notification.
    host.askConsent(false);
    assertEquals("UNAUTHORIZED", host.call("startProxy", args("config", "c")));
    assertFalse(Tun2Proxy.isRunning());
    assertNull(shadowOf(host.service.get()).getLastForegroundNotification());

    // This time the screen is answered yes. answerConsentScreen also clears the prepare intent, so
    // later starts no longer ask.
    host.askConsent(true);
    assertEquals("OK", host.call("startProxy", args("config", "c")));
    assertTrue(Tun2Proxy.isRunning());
  }

  @Test
  public void isRunningIsFalseWhileNoServiceIsBound() {
    // The service still runs from its started intents, so the engine runs, but with no binding the
    // isRunning call replies false.
    host = new FlutterHost(false);
    host.call("startProxy", args("config", "c"));
    assertTrue(Tun2Proxy.isRunning());
    assertEquals(false, host.call("isRunning", null));
  }

  @Test
  public void stopProxyStopsTheEngineAndTheService() {
    host.call("startProxy", args("config", "c"));
    host.call("stopProxy", null);
    assertFalse(Tun2Proxy.isRunning());
    ShadowService service = shadowOf(host.service.get());
    // A stop both leaves the foreground and calls stopSelf.
    assertTrue(service.isForegroundStopped());
    assertTrue(service.isStoppedBySelf());
    assertEquals(false, host.call("isRunning", null));
    // The stop must not leave the interrupt flag set on the thread that sent the call.
    assertFalse("the stop interrupts the tasks' threads only", Thread.currentThread().isInterrupted());
  }

  @Test
  public void anUnknownMethodIsNotImplemented() {
    // getProxyStats is not handled, so the reply is the notImplemented marker.
    assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call("getProxyStats", null));
  }
}

package com.ixdaro.s5_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.ixdaro.s5_plugin.core.SpeedVpnService;
import com.ixdaro.s5_plugin.core.proxy.Tun2Proxy;
import com.ixdaro.s5_plugin.shadows.ShadowVpnServiceBuilder;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Flutter host's part for S5Plugin under Robolectric, as a Flutter app does: an engine
 * whose messenger carries the Dart side's calls to the handler the plugin set, and an activity
 * that hands the results of the activities the plugin starts to its listeners. It also plays the
 * Android system's part for SpeedVpnService: it runs the service for the intents the plugin
 * starts, and hands the service's binder to the plugin's bindService.
 */
class FlutterHost implements BinaryMessenger, ActivityPluginBinding {
  static final String NOT_IMPLEMENTED = "notImplemented";

  final Application app = RuntimeEnvironment.getApplication();
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final ServiceController<SpeedVpnService> service =
      Robolectric.buildService(SpeedVpnService.class).create();
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
  private boolean consentGranted;
  private int startId;

  /**
   * Attaches a new S5Plugin; bindable tells whether Android binds SpeedVpnService for it. VPN
   * consent was given before, and no VPN interface is established yet.
   */
  FlutterHost(boolean bindable) {
    ShadowVpnService.setPrepareResult(null);
    ShadowVpnServiceBuilder.reset();
    ComponentName component = new ComponentName(app, SpeedVpnService.class);
    if (bindable) {
      shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(null));
    } else {
      shadowOf(app).declareComponentUnbindable(component);
    }
    S5Plugin plugin = new S5Plugin();
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(this));
    plugin.onAttachedToActivity(this);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** VPN consent was never given: the user is asked at the next start and gives this answer. */
  void askConsent(boolean granted) {
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
    consentGranted = granted;
  }

  /** Sets the DNS servers of the active network. */
  void setDns(List<String> servers) throws UnknownHostException {
    List<InetAddress> addresses = new ArrayList<>();
    for (String server : servers) {
      addresses.add(InetAddress.getByName(server));
    }
    LinkProperties properties = new LinkProperties();
    properties.setDnsServers(addresses);
    ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), properties);
  }

  /** Sends a call from the Dart side on the channel s5_plugin and returns its reply. */
  Object call(String method, Map<String, Object> arguments) {
    Object[] reply = new Object[1];
    handlers.get("s5_plugin").onMethodCall(new MethodCall(method, arguments),
        new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            reply[0] = result;
          }

          @Override
          public void notImplemented() {
            reply[0] = NOT_IMPLEMENTED;
          }
        });
    answerConsentScreen();
    runStartedServices();
    return reply[0];
  }

  /** Delivers the started services' intents to SpeedVpnService, as Android does. */
  void runStartedServices() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getAction() == null) {
        continue; // bindService's intent, which Robolectric lists too: it starts nothing.
      }
      service.withIntent(intent).startCommand(0, ++startId);
      if (SpeedVpnService.ACTION_START.equals(intent.getAction())) {
        awaitEngine();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void answerConsentScreen() {
    ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
    if (screen == null) {
      return;
    }
    if (consentGranted) {
      ShadowVpnService.setPrepareResult(null);
    }
    int resultCode = consentGranted ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners)) {
      if (listener.onActivityResult(screen.requestCode, resultCode, null)) {
        return;
      }
    }
  }

  /** The engine starts on the service's own thread: waits a little for it, as a user would. */
  static void awaitEngine() {
    for (int i = 0; i < 100 && !Tun2Proxy.isRunning(); i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public Activity getActivity() {
    return activity;
  }

  @Override
  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    listeners.remove(listener);
  }
}

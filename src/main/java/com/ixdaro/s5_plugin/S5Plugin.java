/*
 * Bridges the "s5_plugin" Flutter method channel to a local VPN service. onMethodCall turns Dart
 * calls into Intents for SpeedVpnService: a start Intent carries a Bundle of proxy settings, and a
 * stop Intent carries the stop action. Attaching to an activity also binds to that service, and
 * the binder handed back in onServiceConnected is what isRunning queries. Most calls read the
 * application context through activityBinding, so they need an attached activity; detaching sets
 * it to null. When VPN consent is needed, it goes through startActivityForResult with a result
 * listener that removes itself after one result.
 */
package com.ixdaro.s5_plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdaro.s5_plugin.core.SpeedVpnService;
import com.ixdaro.s5_plugin.core.VpnPrepareCallBack;
import com.ixdaro.s5_plugin.core.VpnState;
import com.ixdaro.s5_plugin.core.aidl.ProxyAIDLService;
import com.ixdaro.s5_plugin.core.helper.DnsHelper;
import com.ixdaro.s5_plugin.core.task.Tun2ProxyTask;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;

/**
 * s5proxy插件
 */
public class S5Plugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, ServiceConnection {

  private static final String TAG = "S5Plugin";

  private MethodChannel channel;
  private ActivityPluginBinding activityBinding;
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; while null, isRunning answers
   * false.
   */
  private ProxyAIDLService proxyAIDLService;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "s5_plugin");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "getLocalDns":
        result.success(DnsHelper.getLocalDns(activityBinding.getActivity().getApplicationContext()));
        break;
      case "createFile":
        // Only builds a path under the app's private files directory; the File constructor writes
        // nothing to disk. A missing or null fileName answers null.
        if (call.hasArgument("fileName")) {
          String fileName = call.argument("fileName");
          if (fileName != null) {
            File file = new File(activityBinding.getActivity().getApplicationContext().getFilesDir(),
                fileName);
            result.success(file.getAbsolutePath());
            return;
          }
        }
        result.success(null);
        break;
      case "startProxy":
        Activity activity = activityBinding.getActivity();

        // On Android 13 and later the notification permission is requested without waiting for the
        // answer, and the VPN start goes on either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        // Only keys present in the call are put into the bundle, so absent keys stay absent from
        // the Intent extras.
        Bundle args = new Bundle();
        if (call.hasArgument("apps")) {
          args.putStringArrayList("apps", call.argument("apps"));
        }

        if (call.hasArgument("dns")) {
          args.putStringArrayList("dns", call.argument("dns"));
        }

        if (call.hasArgument("config")) {
          args.putString("config", call.argument("config"));
        }

        if (call.hasArgument("mtu")) {
          Integer mtu = call.argument("mtu");
          // A key present with a null value falls back to Tun2ProxyTask.MTU. An absent key leaves
          // mtu out of the bundle.
          args.putInt("mtu", mtu == null ? Tun2ProxyTask.MTU : mtu);
        }

        if (call.hasArgument("vpnName")) {
          args.putString("vpnName", call.argument("vpnName"));
        }

        if (call.hasArgument("allow")) {
          Boolean allow = call.argument("allow");
          // A null allow counts as true; an absent one is left out.
          args.putBoolean("allow", allow == null || allow);
        }

        // A non-null Intent means VPN consent is still missing; the Dart result is then answered
        // later from the activity-result callback.
        Intent intent = SpeedVpnService.prepare(activityBinding.getActivity().getApplicationContext());
        if (intent != null) {
          prepare((requestCode, resultCode, data) -> {
            // Request code 0 matches the one prepare passes to startActivityForResult.
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
              toggleVpnService(true, args);
              result.success(VpnState.OK.name());
            } else {
              result.success(VpnState.UNAUTHORIZED.name());
            }
          });
        } else {
          toggleVpnService(true, args);
          result.success(VpnState.OK.name());
        }
        break;
      case "stopProxy":
        // With no break, stopProxy goes on into isRunning, so the reply is the running state read
        // right after the stop Intent is sent, before the service has handled it.
        toggleVpnService(false, null);
      case "isRunning":
        if (proxyAIDLService != null) {
          try {
            // Asks the bound service over the binder, which reports Tun2Proxy.isRunning().
            result.success(proxyAIDLService.isRunning());
            return;
          } catch (RemoteException e) {
            Log.d(TAG, "onMethodCall: isRunning error:" + e);
          }
        }
        result.success(false);
        break;
      default:
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    Log.d(TAG, "onAttachedToActivity: ");
    this.activityBinding = binding;
    bindService();
  }

  /**
   * Drops the binding during a configuration change; onReattachedToActivityForConfigChanges
   * restores it without binding the service again.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
    Log.d(TAG, "onDetachedFromActivityForConfigChanges: ");
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    Log.d(TAG, "onReattachedToActivityForConfigChanges: ");
    this.activityBinding = binding;
  }

  @Override
  public void onDetachedFromActivity() {
    this.activityBinding = null;
  }

  /**
   * Does nothing when consent is already granted, so the callback then never runs; startProxy
   * calls it only after seeing a non-null Intent.
   */
  private void prepare(VpnPrepareCallBack callBack) {
    Intent intent = SpeedVpnService.prepare(activityBinding.getActivity().getApplicationContext());
    if (intent != null) {
      PluginRegistry.ActivityResultListener listener = new PluginRegistry.ActivityResultListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
          callBack.call(requestCode, resultCode, data);
          // The listener removes itself after its first result, so each consent request answers
          // once and listeners do not pile up.
          activityBinding.removeActivityResultListener(this);
          return true;
        }
      };
      activityBinding.addActivityResultListener(listener);
      activityBinding.getActivity().startActivityForResult(intent, 0);
    }
  }

  /**
   * Starting binds first so the binder arrives for isRunning, then starts a foreground service;
   * stopping sends ACTION_STOP through startService, which onStartCommand turns into stopService.
   */
  private void toggleVpnService(boolean start, Bundle bundle) {
    Context context = activityBinding.getActivity().getApplicationContext();
    Intent intent = new Intent(context, SpeedVpnService.class);
    intent.setAction(start ? SpeedVpnService.ACTION_START : SpeedVpnService.ACTION_STOP);
    if (bundle != null) {
      intent.putExtra("args", bundle);
    }
    if (start) {
      bindService();
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  private void bindService() {
    Context context = activityBinding.getActivity().getApplicationContext();
    Intent intent = new Intent(context, SpeedVpnService.class);
    // BIND_AUTO_CREATE creates the service if needed; this object is the connection that receives
    // the binder.
    context.bindService(intent, this, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    this.proxyAIDLService = ProxyAIDLService.Stub.asInterface(service);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    Log.d(TAG, "onServiceDisconnected: ");
    this.proxyAIDLService = null;
  }
}

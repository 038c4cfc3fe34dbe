/*
 * Runs the VPN as a foreground service. A start Intent carrying an "args" Bundle builds the
 * notification, then starts a Tun2ProxyTask and a ProtectSocketTask, each on its own thread. A
 * stop Intent, onRevoke, onLowMemory and onDestroy all go through stopService, which ends both
 * tasks and the network monitor. The static serviceRunning flag guards both paths, so repeated
 * starts or stops do nothing. While running, a network callback keeps the VPN's underlying network
 * set to the one last reported, and bound clients get a binder whose isRunning reports
 * Tun2Proxy.isRunning().
 */
package com.ixdaro.s5_plugin.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixdaro.s5_plugin.R;
import com.ixdaro.s5_plugin.core.aidl.ProxyAIDLService;
import com.ixdaro.s5_plugin.core.proxy.Tun2Proxy;
import com.ixdaro.s5_plugin.core.task.ProtectSocketTask;
import com.ixdaro.s5_plugin.core.task.Tun2ProxyTask;

/**
 * vpn服务，负责启动tun2proxy和ProtectSocket，负责管理全局状态
 */
public class SpeedVpnService extends VpnService {

  public static final String ACTION_START = "proxy-start";
  public static final String ACTION_STOP = "proxy-stop";

  private static final String TAG = "vpn-service";
  // 服务是否运行中
  private static volatile boolean serviceRunning;

  private ProtectSocketTask protectSocketTask;
  private Tun2ProxyTask tun2ProxyTask;

  /**
   * Built in onStartCommand before startService, which hands it to startForeground.
   */
  private Notification notification;
  /**
   * Settings from the latest start Intent; read for the notification title and passed to
   * Tun2ProxyTask.
   */
  private Bundle bundle;

  private NetworkConnectivityMonitor networkConnectivityMonitor;
  /**
   * Set only after a callback registration succeeds, so stopNetworkConnectivityMonitor never
   * unregisters one that was not registered.
   */
  private boolean networkConnectivityMonitorStarted = false;
  private ConnectivityManager connectivityManager;
  // ipc服务
  private final IBinder binder = new ProxyAIDLService.Stub() {
    @Override
    public boolean isRunning() {
      return Tun2Proxy.isRunning();
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // The monitor exists only on API 22 and up; the start and stop paths check the same version
    // before using it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      networkConnectivityMonitor = new NetworkConnectivityMonitor();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // 收到停止指令，直接停止
      stopService();
      return Service.START_NOT_STICKY;
    } else {
      // 读取配置初始化vpn，开启服务
      if (intent != null) {
        bundle = intent.getBundleExtra("args");
        createNotification();
        startService();
      }
      // START_REDELIVER_INTENT makes the system restart the service with the last start Intent,
      // which runs this same path again; a null intent does nothing.
      return Service.START_REDELIVER_INTENT;
    }
  }

  @Override
  public void onRevoke() {
    stopService();
  }

  @Override
  public void onLowMemory() {
    stopService();
    super.onLowMemory();
  }

  @Override
  public void onDestroy() {
    // A stop from outside or by the system ends the tasks and the monitor as well.
    stopService();
    super.onDestroy();
  }


  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // 服务绑定，返回ipc服务用于判断服务是否活跃
    return binder;
  }

  // 创建通知
  private void createNotification() {

    // Used as both the channel name and the notification title.
    String vpnName = bundle.getString("vpnName", "S5-PLUGIN");
    // create notification
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    NotificationChannelCompat channel = new NotificationChannelCompat.Builder("vpn-service", NotificationManagerCompat.IMPORTANCE_DEFAULT)
        .setName(vpnName)
        .build();
    notificationManager.createNotificationChannel(channel);
    // stop action
    Intent stopIntent = new Intent(this, SpeedVpnService.class);
    stopIntent.setAction(ACTION_STOP);
    PendingIntent stopPendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From API 26 the stop action starts the service as a foreground service; request code 1
      // keeps it apart from the content PendingIntent, which uses code 2.
      stopPendingIntent = PendingIntent.getForegroundService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
    } else {
      stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_ONE_SHOT);
    }
    // content action
    Intent contentIntent = new Intent();
    // Opens the activity named package plus ".MainActivity", e.g. com.example.app.MainActivity for
    // package com.example.app.
    ComponentName cn = new ComponentName(this.getPackageName(), this.getPackageName() + ".MainActivity");
    contentIntent.setComponent(cn);
    PendingIntent contentPendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      contentPendingIntent = PendingIntent.getActivity(this, 2, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      contentPendingIntent = PendingIntent.getActivity(this, 2, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    // create notification builder
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel.getId())
        .setContentTitle(vpnName)
        .setSmallIcon(R.drawable.ic_notification)
        .addAction(R.drawable.ic_baseline_stop_24, getString(R.string.text_break_speeding), stopPendingIntent)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setAutoCancel(true)
        .setShowWhen(false)
        .setPriority(Notification.PRIORITY_DEFAULT)
        .setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);

    builder.setContentIntent(contentPendingIntent);

    notification = builder.build();
  }

  // 启动vpn代理服务
  private void startService() {
    // The flag is static, so a second start Intent, including a redelivered one, returns here, and
    // the running tasks keep the settings they were built with.
    if (serviceRunning) {
      Log.w(TAG, "vpn service already running!");
      return;
    }
    // 开启前台服务
    startForeground(1, notification);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      startNetworkConnectivityMonitor();
    }
    // 创建ProtectSocket任务和Tun2Proxy任务
    protectSocketTask = new ProtectSocketTask(this);
    tun2ProxyTask = new Tun2ProxyTask(this, connectivityManager, bundle);
    new Thread(tun2ProxyTask).start();
    new Thread(protectSocketTask).start();
    // Set only after both threads are started; the tasks run on their own threads, so startService
    // returns at once.
    serviceRunning = true;
  }

  // 停止vpn代理服务
  private void stopService() {
    // stopSelf leads to onDestroy, which calls here again; the cleared flag turns that second call
    // into a no-op.
    if (!serviceRunning) {
      Log.w(TAG, "vpn service already stop!");
      return;
    }
    // 停止以上任务
    if (protectSocketTask != null) {
      protectSocketTask.stopTask();
    }
    if (tun2ProxyTask != null) {
      tun2ProxyTask.stopTask();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      stopNetworkConnectivityMonitor();
    }
    serviceRunning = false;
    // Leaving the foreground state also removes the notification.
    stopForeground(true);
    stopSelf();
  }

  /**
   * Points the VPN's underlying network at whichever network was last reported; null on loss lets
   * the system fall back to its default network.
   */
  private class NetworkConnectivityMonitor extends ConnectivityManager.NetworkCallback {
    // 网络可用
    @Override
    public void onAvailable(@NonNull Network network) {
      setUnderlyingNetworks(new Network[]{network});
    }

    // 网络能力发生变化
    @Override
    public void onCapabilitiesChanged(@NonNull Network network,
                                      @NonNull NetworkCapabilities networkCapabilities) {
      setUnderlyingNetworks(new Network[]{network});
    }

    // 网络不可用
    @Override
    public void onLost(@NonNull Network network) {
      setUnderlyingNetworks(null);
    }
  }

  // 网络状态监听开启
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void startNetworkConnectivityMonitor() {
    // 正式开始监听
    NetworkRequest.Builder builder = new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
    // On Android 6.0 only, networks that are not yet validated or are behind a captive portal
    // still match the request.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
      builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }
    NetworkRequest networkRequest = builder.build();
    try {
      // Before API 28 the callback only listens; from 28, requestNetwork also asks the system to
      // keep a matching network up.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        connectivityManager.registerNetworkCallback(networkRequest, networkConnectivityMonitor);
      } else {
        connectivityManager.requestNetwork(networkRequest, networkConnectivityMonitor);
      }
      networkConnectivityMonitorStarted = true;
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  // 网络状态监听停止
  private void stopNetworkConnectivityMonitor() {
    try {
      if (networkConnectivityMonitorStarted) {
        connectivityManager.unregisterNetworkCallback(networkConnectivityMonitor);
        networkConnectivityMonitorStarted = false;
      }
    } catch (Exception e) {
      // ignore
    }
  }
}

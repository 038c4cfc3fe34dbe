package com.ixdaro.s5_plugin.core.task;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ProtectSocketTask implements Runnable {

  private static final String TAG = "ProtectSocketTask";
  private final VpnService vpnService;
  private LocalSocket localSocket;
  private LocalServerSocket serverSocket;
  private volatile Thread thread;

  public ProtectSocketTask(VpnService vpnService) {
    this.vpnService = vpnService;
  }

  @Override
  public void run() {
    thread = Thread.currentThread();
    localSocket = new LocalSocket();
    try {
      // The socket path is exported to native code through the SOCKET_PROTECT_PATH environment
      // variable below.
      File protectPath = new File(vpnService.getCacheDir(), "xvpn.sock");
      String path = protectPath.getAbsolutePath();
      localSocket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        Os.setenv("SOCKET_PROTECT_PATH", path, true);
        Log.d(TAG, "run: SOCKET_PROTECT_PATH:" + path);
      }
      serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
      ByteBuffer buffer = ByteBuffer.allocate(4);
      while (!Thread.currentThread().isInterrupted()) {
        var request = serverSocket.accept();
        try (request) {

          // each request carries a 4-byte fd; the reply is 0 on read success, 1 otherwise
          buffer.clear();
          // A request counts only when one read returns all 4 bytes. buffer.clear() resets the
          // position to 0, so getInt decodes them big-endian.
          if (request.getInputStream().read(buffer.array()) == 4) {

            int fd = buffer.getInt();
            // If protect fails, this is only logged; the reply is still 0.
            if (!vpnService.protect(fd)) {
              Log.d(TAG, "run: protect fd(" + fd + ") fail");
            }

            buffer.clear();
            buffer.putInt(0);
          } else {
            buffer.clear();
            buffer.putInt(1);
          }
          // The reply is always 4 bytes, big-endian; the accepted socket is closed after it.
          request.getOutputStream().write(buffer.array());
        } catch (IOException e) {
          // One client's failure does not end the server.
          Log.d(TAG, "run: request error: ", e);
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "run: error: ", e);
    }
  }

  /**
   * The interrupt flag is checked only between requests. A blocked accept ends when the server
   * socket is shut down and closed, which sends run into its outer catch.
   */
  public void stopTask() {
    try {
      if (thread != null) {
        thread.interrupt();
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        if (serverSocket != null) {
          Os.shutdown(serverSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
          serverSocket.close();
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "stopTask: error: ", e);
    }
    if (localSocket != null) {
      try {
        localSocket.close();
      } catch (IOException ignored) {
      }
    }
  }
}

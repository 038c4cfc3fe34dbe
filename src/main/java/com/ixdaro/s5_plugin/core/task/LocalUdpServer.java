/*
 * Listens for UDP datagrams on a local port and passes each one to a callback as a flag byte plus
 * a port number. The constructor finds a free port by binding and closing a throwaway TCP socket.
 * run later opens the UDP socket on that port number. Callers read getListenPort, run the object
 * on a thread, and call stop to close the socket and end the loop.
 */
package com.ixdaro.s5_plugin.core.task;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LocalUdpServer implements Runnable {

  private int listenPort;
  private CallBack callBack;
  private boolean running;
  private volatile DatagramSocket datagramSocket;

  public LocalUdpServer(CallBack callBack) {
    try {
      this.callBack = callBack;
      Socket socket = new Socket();
      // Port 0 asks the system for any free port.
      socket.bind(new InetSocketAddress(0));
      listenPort = socket.getLocalPort();
      socket.close();
      // If binding fails, running stays false and listenPort stays 0, so the loop in run never
      // starts.
      running = true;
    } catch (IOException e) {
      Log.d("LocalUdpServer", "LocalUdpServer:bind local port failed:" + e.getMessage());
    }
  }

  public int getListenPort() {
    return listenPort;
  }

  public void stop() {
    running = false;
    // Closing the socket ends a receive that blocks.
    if (datagramSocket != null) {
      datagramSocket.close();
    }
  }

  @Override
  public void run() {
    try {
      byte[] buffer = new byte[128];
      datagramSocket = new DatagramSocket(listenPort);
      while (running) {
        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
        datagramSocket.receive(datagramPacket);
        // The 128-byte buffer is reused for every packet; any longer datagram is cut to 128 bytes.
        byte[] current = datagramPacket.getData();
        // first byte is the flag, the rest is the port as text
        byte flag = current[0];
        // For example, a byte 1 followed by the text "8080" gives flag 1 and port 8080. Offset and
        // length keep the text within the bytes that were received.
        String text = new String(current, datagramPacket.getOffset() + 1, datagramPacket.getLength() - 1, StandardCharsets.UTF_8);
        callBack.call(flag, Integer.parseInt(text));
      }
    } catch (IOException e) {
      // Also reached when stop closes the socket during receive, which throws a SocketException.
      Log.d("LocalUdpServer", "LocalUdpServer:new DatagramSocket failed:" + e.getMessage());
    } finally {
      if (datagramSocket != null) {
        datagramSocket.close();
      }
    }
  }

  interface CallBack {
    void call(int flag, int port);
  }
}

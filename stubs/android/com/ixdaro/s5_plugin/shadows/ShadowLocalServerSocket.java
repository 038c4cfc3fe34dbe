// Stand-in for Android's filesystem local sockets, which can't run under Robolectric: the members
// of LocalServerSocket that ProtectSocketTask uses, backed by Java's own Unix-domain sockets.
package com.ixdaro.s5_plugin.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
  private FileDescriptor fd;
  private ServerSocketChannel server;

  @Implementation
  protected void __constructor__(FileDescriptor fd) throws IOException {
    this.fd = fd;
    server = ShadowLocalSocket.LISTENING.get(fd);
    if (server == null) {
      throw new IOException("socket not bound");
    }
  }

  @Implementation
  protected LocalSocket accept() throws IOException {
    LocalSocket socket = new LocalSocket();
    ((ShadowLocalSocket) Shadow.extract(socket)).channel = server.accept();
    return socket;
  }

  @Implementation
  protected FileDescriptor getFileDescriptor() {
    return fd;
  }

  @Implementation
  protected void close() throws IOException {
    server.close();
  }
}

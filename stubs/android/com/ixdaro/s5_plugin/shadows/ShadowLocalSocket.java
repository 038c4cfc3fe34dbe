// Stand-in for Android's filesystem local sockets, which can't run under Robolectric: the members
// of LocalSocket that ProtectSocketTask uses, backed by Java's own Unix-domain sockets.
package com.ixdaro.s5_plugin.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
  /** Bound sockets, by the descriptor that a LocalServerSocket is made from. */
  static final Map<FileDescriptor, ServerSocketChannel> LISTENING =
      Collections.synchronizedMap(new WeakHashMap<>());

  private final FileDescriptor fd = new FileDescriptor();
  SocketChannel channel;

  /** Binds and listens, replacing a socket file left at the path, as Android does. */
  @Implementation
  protected void bind(LocalSocketAddress address) throws IOException {
    Path path = Path.of(address.getName());
    Files.deleteIfExists(path);
    ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(path));
    LISTENING.put(fd, server);
  }

  @Implementation
  protected FileDescriptor getFileDescriptor() {
    return fd;
  }

  @Implementation
  protected InputStream getInputStream() {
    return Channels.newInputStream(channel);
  }

  @Implementation
  protected OutputStream getOutputStream() {
    return Channels.newOutputStream(channel);
  }

  @Implementation
  protected void close() throws IOException {
    ServerSocketChannel server = LISTENING.remove(fd);
    if (server != null) {
      server.close();
    }
    if (channel != null) {
      channel.close();
    }
  }
}

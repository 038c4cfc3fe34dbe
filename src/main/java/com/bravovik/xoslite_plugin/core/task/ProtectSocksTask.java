/*
 * Runs a local socket server at filesDir/xoslite.sock that lets another process ask the VpnService
 * to protect a socket fd, so that socket's traffic bypasses the VPN. run() is meant for a
 * dedicated thread. It binds the path and, on API 22+, publishes it in SOCKET_PROTECT_PATH. It
 * then serves one 4-byte request per connection until interrupted. stopTask from another thread
 * interrupts that thread and shuts down the server socket to end run().
 */
package com.bravovik.xoslite_plugin.core.task;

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

public class ProtectSocksTask implements Runnable
{
    private static final String TAG = "ProtectSocksTask";
    private final VpnService vpnService;
    private LocalSocket localSocket;
    private LocalServerSocket serverSocket;
    /**
     * Volatile so that stopTask, on another thread, sees the thread that run() recorded.
     */
    private volatile Thread thread;

    public ProtectSocksTask(VpnService vpnService)
    {
        this.vpnService = vpnService;
    }

    @Override
    public void run()
    {
        this.thread = Thread.currentThread();
        this.localSocket = new LocalSocket();
        try
        {
            String protectPath = new File(vpnService.getFilesDir(), "xoslite.sock").getAbsolutePath();
            LocalSocketAddress localSocketAddress = new LocalSocketAddress(protectPath, LocalSocketAddress.Namespace.FILESYSTEM);
            localSocket.bind(localSocketAddress);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Os.setenv("SOCKET_PROTECT_PATH", protectPath, true);
                Log.d(TAG, "run: SOCKET_PROTECT_PATH:" + protectPath);
            }
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());

            // 每次从客户端读取一个 4 字节的 fd，回写 0 表示已处理、1 表示读取失败
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            while (!Thread.currentThread().isInterrupted()) {
                LocalSocket socket = serverSocket.accept();
                try (socket)
                {
                    byteBuffer.clear();
                    // Valid only when all 4 bytes arrive in this single read; a split write is
                    // answered with 1.
                    int numread = socket.getInputStream().read(byteBuffer.array());
                    if (numread == 4) {
                        // Reads big-endian from index 0, because reading into the array doesn't
                        // move the buffer position.
                        int fd = byteBuffer.getInt();
                        if (!vpnService.protect(fd))
                        {
                            Log.d(TAG, "run: protect fd(" + fd + ") fail");
                        }
                        byteBuffer.clear();
                        // Replies 0 even when protect fails; only a short read yields 1.
                        byteBuffer.putInt(0);
                    }
                    else
                    {
                        byteBuffer.clear();
                        byteBuffer.putInt(1);
                    }
                    // Writes the full 4-byte array, big-endian 0 or 1.
                    socket.getOutputStream().write(byteBuffer.array());
                }
                catch (IOException e)
                {
                    // One client's failure does not end the server.
                    Log.d(TAG, "run: request error: ", e);
                }
            }
        }
        catch (Exception e)
        {
            // An accept failing after stopTask lands here and ends run().
            Log.d(TAG, "run: error: ", e);
        }
    }

    public void stopTask()
    {
        try
        {
            if (thread != null) {
                thread.interrupt();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && serverSocket != null) {
                // Shutting down the fd wakes a thread blocked in accept, which the interrupt alone
                // does not do.
                Os.shutdown(serverSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
                serverSocket.close();
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "stopTask: error: ", e);
        }
        if(localSocket != null){
            try {
                localSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}

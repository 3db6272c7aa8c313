/*
 * Sends packets to a server whose host and port come from the server config, reusing one lazily
 * opened socket across packets. sendAsync queues a task that writes a framed packet with
 * sendPacket, reads a one-byte status with readReply and calls onSuccess only when it equals 1. A
 * SocketException drops the connection and retries once on a fresh socket; any other failure, or a
 * failed retry, is reported through the packet and onFailure. The socket and buffers are shared
 * and guarded by the instance monitor.
 */
package com.anythink.core.common.socket;

import com.anythink.core.config.ConfigManager;
import com.anythink.core.config.ServerConfig;
import com.anythink.core.common.base.SdkManager;
import com.anythink.core.common.concurrent.task.Task;
import com.anythink.core.common.concurrent.task.TaskExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public final class SocketSender {
    private static SocketSender instance;
    /**
     * One-byte reply buffer reused by readReply.
     */
    byte[] readBuffer = new byte[1];
    String host;
    int port;
    Socket socket;
    /**
     * Grown only when a larger packet arrives and reused for later packets.
     */
    byte[] sendBuffer = null;
    private final int reserved = 0;
    /**
     * Header is a reserved byte, the constant 3, the packet type, then a 4-byte big-endian data
     * length.
     */
    private final int headerLength = 7;
    private final int okCode = 1;
    private final String tag = getClass().getSimpleName();

    private SocketSender() {

    }

    protected static synchronized SocketSender getInstance() {
        if (instance == null) {
            instance = new SocketSender();
        }
        return instance;
    }

    /**
     * 建立和服务器的连接.
     */
    private void connect() throws IOException {
        synchronized (this) {
            if (socket == null) {
                socket = new Socket();
                // A 60-second read timeout bounds how long readReply waits; connecting uses its
                // own 30-second timeout below.
                socket.setSoTimeout(60 * 1000);
            }
            ServerConfig config = ConfigManager.getInstance(SdkManager.getInstance().getContext()).getServerConfig(SdkManager.getInstance().getAppId());
            // host and port are kept so error reports can name the endpoint.
            if (config != null) {
                host = config.getSocketHost();
                port = config.getSocketPort();
                socket.connect(new InetSocketAddress(config.getSocketHost(), config.getSocketPort()), 30000);
            }
        }
    }

    private void disconnect() {
        synchronized (this) {
            try {
                if (socket != null) {
                    socket.close();
                    // Setting socket to null makes connect build a new Socket, since a closed
                    // Socket cannot be connected again.
                    socket = null;
                }
            } catch (Exception ignored) {

            }
        }
    }

    private boolean isConnected() {
        return !(socket == null ||
                !socket.isConnected() ||
                socket.isClosed());
    }

    void sendAsync(final Packet packet, final Packet.PacketCallback callback) {
        Task task = new Task() {
            @Override
            public final void runTask() {
                try {
                    sendPacket(packet);
                    int replyStatusCode = readReply();
                    // Any status other than 1 is turned into an exception and handled by the
                    // generic failure branch.
                    if (replyStatusCode != okCode)
                        throw new Exception("Response Error Code:" + replyStatusCode);
                    if (callback != null)
                        callback.onSuccess(packet);
                } catch (SocketException se) {
                    // 连接异常时断开后重试一次
                    disconnect();
                    // Because disconnect left no socket, sendPacket sees it as unconnected and
                    // reconnects before resending.
                    try {
                        sendPacket(packet);
                        int replyStatusCode = readReply();
                        if (replyStatusCode != okCode)
                            throw new Exception("Response Error Code:" + replyStatusCode);
                        if (callback != null)
                            callback.onSuccess(packet);

                    } catch (Throwable e) {
                        packet.reportError("", e.getMessage(), host, port);
                        if (callback != null)
                            callback.onFailure();
                    }
                } catch (Throwable e) {
                    packet.reportError("", e.getMessage(), host, port);
                    if (callback != null)
                        callback.onFailure();
                }
            }
        };
        // Queued on the shared TaskExecutor with 4 as its second argument.
        TaskExecutor.getInstance().executeTask(task, 4);
    }

    /**
     * 向服务器发送一个数据包
     */
    final void sendPacket(Packet packet) throws IOException {
        synchronized (this) {
            if (!isConnected()) {
                connect();
            }
            byte[] data = packet.getData();
            // Null or empty data writes nothing.
            if (data == null)
                return;
            int datalen = data.length;
            if (data.length == 0)
                return;

            int packetLen = headerLength + datalen;
            // sendBuffer == null 也是无线程安全问题的，因为send方法是同步的
            if (sendBuffer == null || sendBuffer.length < packetLen)
                sendBuffer = new byte[packetLen];

            // Example: 300 data bytes give length bytes 0, 0, 1, 44 in positions 3 to 6 and a
            // 307-byte packet.
            sendBuffer[0] = (byte) reserved;
            sendBuffer[1] = 3;
            sendBuffer[2] = (byte) packet.getType();
            // 数据长度 占4个字节
            sendBuffer[3] = (byte) ((datalen >>> 24) & 0xFF);
            sendBuffer[4] = (byte) ((datalen >>> 16) & 0xFF);
            sendBuffer[5] = (byte) ((datalen >>> 8) & 0xFF);
            sendBuffer[6] = (byte) ((datalen >>> 0) & 0xFF);

            System.arraycopy(data, 0, sendBuffer, headerLength, data.length);
            OutputStream out = socket.getOutputStream();
            // Only packetLen bytes are written, since the reused buffer may be longer than this
            // packet.
            out.write(sendBuffer, 0, packetLen);
            out.flush();
        }
    }

    final synchronized int readReply() throws IOException {
        int code;
        // A read result of -1 means the peer closed the stream; raising SocketException lets
        // sendAsync take its reconnect-and-retry path.
        if (socket.getInputStream().read(readBuffer, 0, 1) == -1) {
            throw new SocketException("Socket.InputStream read length = -1!");
        }
        code = readBuffer[0];
        // The buffer is cleared after each read.
        readBuffer[0] = 0;
        return code;
    }

}

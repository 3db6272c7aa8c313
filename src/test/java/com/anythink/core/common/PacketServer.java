package com.anythink.core.common;

import com.anythink.core.config.ServerConfig;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Tracking socket server on 127.0.0.1: keeps each packet, answers the next reply (-1 drops, default 1). */
public class PacketServer implements Closeable {
    public final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private volatile Socket client;

    public PacketServer(int... replies) throws IOException {
        Thread thread = new Thread(() -> serve(replies));
        thread.setDaemon(true);
        thread.start();
    }

    public ServerConfig config(int reportType) {
        return new ServerConfig(server.getInetAddress().getHostAddress(), server.getLocalPort(), reportType, "rate=1", null, null);
    }

    private void serve(int[] replies) {
        int count = 0;
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] packet = new byte[7];
                    in.readFully(packet);
                    packet = Arrays.copyOf(packet, 7 + ByteBuffer.wrap(packet, 3, 4).getInt());
                    in.readFully(packet, 7, packet.length - 7);
                    packets.add(packet);
                    int reply = count < replies.length ? replies[count] : 1;
                    count++;
                    if (reply < 0) {
                        break;
                    }
                    socket.getOutputStream().write(reply);
                }
            } catch (IOException closedOrDropped) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}

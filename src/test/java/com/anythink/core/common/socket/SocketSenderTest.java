package com.anythink.core.common.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.anythink.core.common.PacketServer;
import com.anythink.core.common.base.SdkManager;
import com.anythink.core.common.entity.AdData;
import com.anythink.core.common.entity.EventRecord;
import com.anythink.core.config.ConfigManager;
import com.anythink.core.config.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketSenderTest {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Packet> succeeded = new ArrayList<>();
    private PacketServer server;
    private ServerConfig config;

    @Before
    @After
    public void closeSockets() throws IOException {
        SocketSender sender = SocketSender.getInstance();
        if (sender.socket != null) {
            sender.socket.close();
            sender.socket = null;
        }
        if (server != null) {
            server.close();
        }
    }

    private void send(int... replies) throws Exception {
        server = new PacketServer(replies);
        config = server.config(1);
        SdkManager.getInstance().init(RuntimeEnvironment.getApplication(), "a5f0000000000");
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).putServerConfig("a5f0000000000", config);
        EventRecord record = new EventRecord();
        record.type = 4;
        record.adData = new AdData("1");
        BatchSender sender = new BatchSender(Collections.singletonList(record));
        sender.configure(2, config.getReportParam());
        sender.send(new Packet.PacketCallback() {
            @Override
            public void onSuccess(Packet packet) {
                succeeded.add(packet);
                done.countDown();
            }

            @Override
            public void onFailure() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void replyOneSucceedsWithTheFramedPacket() throws Exception {
        send(1);

        byte[] data = succeeded.get(0).getData();
        byte[] framed = ByteBuffer.allocate(7 + data.length).put(new byte[]{0, 3, 2}).putInt(data.length).put(data).array();
        assertArrayEquals(framed, server.packets.poll());
    }

    @Test
    public void otherReplyIsReportedAndFails() throws Exception {
        send(5);

        assertTrue(succeeded.isEmpty());
        assertEquals(1, server.packets.size());
        String error = ShadowLog.getLogsForTag("Packet").get(0).msg;
        assertTrue(error, error.contains(config.getSocketHost() + ":" + config.getSocketPort()));
        assertTrue(error, error.contains("Response Error Code:5"));
    }

    @Test
    public void droppedConnectionIsSentOnceMoreThenFails() throws Exception {
        send(-1, -1);

        assertTrue(succeeded.isEmpty());
        assertEquals(2, server.packets.size());
        assertEquals(1, ShadowLog.getLogsForTag("Packet").size());
    }
}

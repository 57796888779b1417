/*
 * Tests UpdateFirmwareService's packet exchange with its file streams swapped out by reflection.
 * The fake output stream records every packet, and when a reply byte is queued in mReplies it
 * hands that byte to mToApp from a short-lived thread 5 ms later. The fake input stream gives the
 * service's reader one byte per read, blocking until mToApp has one. program and eraseAll run on
 * the test thread and wait for what that reader passes on, so each test queues its replies before
 * calling them.
 */
package kent.game.assistant.service.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * UpdateFirmwareService's flashing rules against a device that answers each packet with the byte
 * the test queued for it, a few milliseconds later, or stays silent when none is queued.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwarePacketTest {

    private final List<byte[]> mPackets = new ArrayList<>();
    private final LinkedBlockingQueue<Byte> mReplies = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Byte> mToApp = new LinkedBlockingQueue<>();
    private UpdateFirmwareService mService;

    @Before
    public void setUp() {
        // Built without create, so onCreate doesn't run and the streams are only those set below.
        mService = Robolectric.buildService(UpdateFirmwareService.class).get();
        ReflectionHelpers.setField(mService, "mFileOutputStream", new FileOutputStream(new FileDescriptor()) {
            @Override
            public void write(byte[] b, int off, int len) {
                mPackets.add(Arrays.copyOfRange(b, off, off + len));
                // Each packet takes one queued reply; with none queued the device stays silent.
                Byte reply = mReplies.poll();
                if (reply != null) {
                    // The reply comes from another thread after 5 ms, so it reaches the reader
                    // after write has returned, as a device's answer would.
                    new Thread(() -> {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ignored) {
                        }
                        mToApp.add(reply);
                    }).start();
                }
            }
        });
        ReflectionHelpers.setField(mService, "mFileInputStream", new FileInputStream(new FileDescriptor()) {
            @Override
            public int read(byte[] b) throws IOException {
                try {
                    // Blocks until a reply is handed over; each read yields exactly one byte.
                    b[0] = mToApp.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return 1;
            }
        });
        Thread reader = new Thread(mService.runnableRead);
        // Daemon, because it blocks on mToApp for good once the replies run out.
        reader.setDaemon(true);
        reader.start();
    }

    @Test
    public void programSendsAddressedPacketsOfAtMost48Bytes() {
        byte[] code = new byte[100];
        for (int i = 0; i < code.length; i++) {
            code[i] = (byte) i;
        }
        // One zero reply for each of the three packets that 100 bytes need: 48 + 48 + 4.
        mReplies.addAll(Arrays.asList((byte) 0, (byte) 0, (byte) 0));
        assertTrue(mService.program(code));
        assertEquals(3, mPackets.size());
        int[][] expected = {{0, 0, 48}, {0, 48, 48}, {0, 96, 4}};
        for (int p = 0; p < 3; p++) {
            byte[] packet = mPackets.get(p);
            assertEquals("WRITE", new String(packet, 0, 5));
            // After WRITE come three bytes: 0, the offset into the code and the data length, then
            // the data; e.g. the last packet is 0, 96, 4 followed by code bytes 96 to 99.
            assertArrayEquals(new byte[]{(byte) expected[p][0], (byte) expected[p][1], (byte) expected[p][2]},
                    Arrays.copyOfRange(packet, 5, 8));
            assertArrayEquals(Arrays.copyOfRange(code, expected[p][1], expected[p][1] + expected[p][2]),
                    Arrays.copyOfRange(packet, 8, packet.length));
        }
    }

    @Test
    public void nonZeroReplyStopsProgramming() {
        // The second packet's reply of 1 ends programming, so the third queued 0 is never used and
        // no third packet is sent.
        mReplies.addAll(Arrays.asList((byte) 0, (byte) 1, (byte) 0));
        assertFalse(mService.program(new byte[100]));
        assertEquals(2, mPackets.size());
    }

    @Test
    public void silentDeviceFailsErase() {
        long start = System.currentTimeMillis();
        assertFalse(mService.eraseAll());
        assertEquals("ERASE", new String(mPackets.get(0)));
        // With nothing queued the wait for a reply runs its full course, at least 450 ms, before
        // eraseAll gives up.
        assertTrue(System.currentTimeMillis() - start >= 450);
    }

    @Test
    public void replyBeforeTheWaitCounts() {
        // This write hands over its reply at once and returns only 100 ms later, so the answer is
        // already waiting before eraseAll begins to wait; it is expected to count.
        ReflectionHelpers.setField(mService, "mFileOutputStream", new FileOutputStream(new FileDescriptor()) {
            @Override
            public void write(byte[] b, int off, int len) {
                mToApp.add((byte) 0);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        });
        assertTrue(mService.eraseAll());
    }

    @Test
    public void endOfStreamEndsTheReaderWithoutACrash() throws InterruptedException {
        // The reader from setUp keeps waiting on mToApp; the new reader below reads this replaced
        // stream, which reports end of stream at once.
        ReflectionHelpers.setField(mService, "mFileInputStream", new FileInputStream(new FileDescriptor()) {
            @Override
            public int read(byte[] b) {
                return -1;
            }
        });
        Throwable[] crash = new Throwable[1];
        Thread reader = new Thread(mService.runnableRead);
        reader.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        reader.start();
        // The reader must end within 1 s and throw nothing.
        reader.join(1000);
        assertFalse(reader.isAlive());
        assertNull(crash[0]);
    }
}

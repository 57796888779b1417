/*
 * Queues touch events and streams them as binary packets over a TCP socket to port 1801 on the
 * loopback address. Other threads append through addMotion or updateMotion under the object's
 * lock, while run, on its own thread, drains the queue head-first for as long as the service's
 * mActive field equals 1. Each packet is built, written and flushed before its Motion is removed,
 * and connected() is true from a successful connect until run ends.
 */
package kent.game.assistant.motion;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import kent.game.assistant.service.accessory.AccessoryService;

public class MotionSender implements Runnable {

    private static final String TAG = "MotionSender";
    /**
     * Bytes per pointer in a packet: one index byte plus two 4-byte floats.
     */
    private final int POINTER_BUFFER_SIZE = 9;

    private AccessoryService mService;
    private ArrayList<Motion> mMotionArrayList;
    private boolean mConnected;

    public MotionSender(AccessoryService service) {
        mMotionArrayList = new ArrayList<>();
        mConnected = false;
        mService = service;
    }

    public boolean connected() {
        return mConnected;
    }

    @Override
    public void run() {
        Socket socket = null;
        try {
            socket = new Socket("127.0.0.1", 1801);
            OutputStream outputStream = socket.getOutputStream();
            mConnected = true;
            Log.i(TAG, "Connected To Server");
            while (mService.mActive == 1) {
                while (mMotionArrayList.size() > 0) {
                    synchronized (this) {
                        Motion motion = mMotionArrayList.get(0);
                        int count = motion.motionPoints.size();
                        // Layout: byte 0 is the total length, bytes 1-8 downTime and 9-12 action
                        // (both big-endian), then 9 bytes per pointer holding index, x and y with
                        // the floats little-endian; two pointers give 9*2+13 = 31 bytes, with the
                        // second pointer's index at 22, x at 23 and y at 27.
                        byte[] command = new byte[POINTER_BUFFER_SIZE * count + 13];
                        command[0] = (byte) command.length;
                        System.arraycopy(long2Bytes(motion.downTime), 0, command, 1, 8);
                        System.arraycopy(int2Bytes(motion.action), 0, command, 9, 4);
                        for (int index = 0; index < count; index++) {
                            Motion.MotionPoint motionPoint = motion.motionPoints.get(index);
                            command[POINTER_BUFFER_SIZE * index + 13] = motionPoint.index;
                            System.arraycopy(float2Bytes(motionPoint.x), 0,
                                    command, POINTER_BUFFER_SIZE * index + 14, 4);
                            System.arraycopy(float2Bytes(motionPoint.y), 0,
                                    command, POINTER_BUFFER_SIZE * index + 18, 4);
                        }
                        outputStream.write(command, 0, command.length);
                        outputStream.flush();
                        // Removed only after a successful write, so an IOException leaves this
                        // motion still queued when run exits.
                        mMotionArrayList.remove(0);
                    }
                }
            }
            Log.i(TAG, "MotionSender Stop");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mConnected = false;
    }

    public void addMotion(Motion motion) {
        synchronized (this) {
            mMotionArrayList.add(motion);
        }
    }

    /**
     * Coalesces moves: when the newest queued motion is ACTION_MOVE and the new one was created
     * less than interval ms after it, the queued entry's points are overwritten in place instead
     * of adding a packet. The kept entry's eventTime is not updated, so with interval 16 and a
     * move queued at 100, an event at 110 merges but one at 120 (20 ms later) is appended.
     */
    public void updateMotion(Motion motion, int interval) {
        synchronized (this) {
            int count = mMotionArrayList.size();
            if (count > 0) {
                Motion last = mMotionArrayList.get(count - 1);
                if (last.action == MotionEvent.ACTION_MOVE) {
                    if (motion.eventTime - last.eventTime < interval) {
                        last.points = motion.points.clone();
                        last.motionPoints = (ArrayList<Motion.MotionPoint>) motion.motionPoints.clone();
                    } else {
                        addMotion(motion);
                    }
                } else {
                    addMotion(motion);
                }
            } else {
                addMotion(motion);
            }
        }
    }

    private byte[] long2Bytes(long n) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Big-endian: i = 0 shifts by 56 to take the top byte, i = 7 shifts by 0 for the
            // lowest.
            b[i] = (byte) ((n >> (64 - (i + 1) * 8)) & 0xFF);
        }
        return b;
    }

    private byte[] int2Bytes(int a) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (a >>> 24 & 0xFF);
        targets[1] = (byte) (a >>> 16 & 0xFF);
        targets[2] = (byte) (a >>> 8 & 0xFF);
        targets[3] = (byte) (a >>> 0 & 0xFF);
        return targets;
    }

    /**
     * Returns the IEEE 754 bits little-endian by building big-endian bytes and reversing them:
     * 1.0f (0x3F800000) becomes 00 00 80 3F.
     */
    private byte[] float2Bytes(float value) {
        int bits = Float.floatToIntBits(value);
        byte[] bigEndian = new byte[4];
        for (int j = 0; ; j++) {
            if (j >= 4) {
                byte[] littleEndian = new byte[bigEndian.length];
                System.arraycopy(bigEndian, 0, littleEndian, 0, bigEndian.length);
                for (int k = 0; k < littleEndian.length / 2; k++) {
                    byte swap = littleEndian[k];
                    littleEndian[k] = littleEndian[(-1 + littleEndian.length - k)];
                    littleEndian[(-1 + littleEndian.length - k)] = swap;
                }
                return littleEndian;
            }
            int shift = 24 - j * 8;
            bigEndian[j] = (byte) (bits >> shift);
        }
    }

    /**
     * Masking with 0xFF treats the byte as unsigned, so -1 gives "ff" and 10 gives "0a" after
     * padding.
     */
    private String byte2Hex(byte value) {
        String str = Integer.toHexString(value & 0xFF);
        if (str.length() == 1)
            str = '0' + str;
        return str;
    }

    private byte[] short2Bytes(short number) {
        byte[] src = new byte[2];
        src[1] = (byte) (number & 0xFF);
        src[0] = (byte) ((number >> 8) & 0xFF);
        return src;

    }

    /**
     * Inverse of short2Bytes: b[0] is the high byte and b[1] the low byte.
     */
    public static short bytesToShort(byte[] b)
    {
        return (short) (((b[1] & 0xff) << 0) | ((b[0] & 0xff) << 8));
    }
}

/*
 * Manages one Bluetooth RFCOMM link to a piano keyboard and turns its 3-byte frames into note,
 * button, slider and battery events for PianoManager. connectDevice stops any earlier threads and
 * starts ConnectThread. That thread sends an ordered broadcast so that a receiver in another
 * package disconnects, waits up to five seconds, opens the socket, starts WriteThread and
 * ReadThread, then queries the piano and polls until PianoAttrSet holds all seven attributes
 * before reporting CONNECTED. ReadThread feeds raw bytes to CustomBTDecoder, and outgoing commands
 * are batched in ReadWriterBuffer and flushed on a timer by WriteThread. Connection state changes
 * are posted to the Handler passed to start, and mState gates every outgoing write.
 */
package com.brabevia.xlgq.piano.bluetooth.custom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.brabevia.xlgq.piano.PianoManager;
import com.brabevia.xlgq.piano.common.Decoder;
import com.brabevia.xlgq.piano.common.IDevice;
import com.brabevia.xlgq.piano.utils.Constants;
import com.brabevia.xlgq.piano.utils.Logger;
import com.brabevia.xlgq.piano.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * mState is changed only through the synchronized setState and is checked under the instance lock
 * in write and upgrade, while isConnected reads it without the lock.
 */
@SuppressLint("NewApi")
public class BTPianoDevice implements IDevice<BluetoothDevice> {

    // Unique UUID for this application
    private static final UUID SPP_UUID = UUID.fromString("");

    // Constants that indicate the current connection state
    private static final int STATE_NONE = 0; // we're doing nothing    
    private static final int STATE_CONNECTING = 1; // now initiating an outgoing connection      
    private static final int STATE_CONNECTED = 2; // now connected to a remote device  

    /**
     * What codes handled on the WriteThread looper: WRITE appends to the pending batch, SYNC
     * flushes the batch and reschedules itself, UPGRADE writes straight to the socket stream.
     */
    private static final int MESSAGE_DATA_WRITE = 0x06;
    private static final int MESSAGE_DATA_UPGRADE = 0x07;
    private static final int MESSAGE_DATA_SYNC = 0x08;

    /**
     * Passed by connectDevice(String), so every connect started through the public method opens an
     * insecure RFCOMM socket.
     */
    private static final boolean Secure = false;

    private int mState;
    private PianoConnectObserver mObserver;
    private ConnectThread mConnectThread;
    private WriteThread mWriteThread;
    private ReadThread mReadThread;
    private PianoManager mPianoManager;

    /**
     * Set by start; while it is null, connecting, connected, failed and disconnected notices are
     * dropped.
     */
    private Handler mMcuMsgHandler;

    /**
     * One decoder is reused across connections, and ConnectThread clears its leftover bytes before
     * each new socket connect.
     */
    private CustomBTDecoder mDecoder;

    /**
     * ConnectThread waits on this after sending the ordered broadcast, and the broadcast's result
     * receiver notifies it.
     */
    private final Object mHoldLock = new Object();
    private BluetoothAdapter mBtAdapter;

    /**
     * Written by the decoder on the read thread and polled by ConnectThread during the connect
     * handshake.
     */
    private PianoAttrSet mPianoAttrSet = new PianoAttrSet();

    /**
     * While true, WriteThread.write drops ordinary commands, but upgrade data still goes out.
     */
    private boolean mIsUpdateFirmware = false;

    /**
     * Nothing is registered here; the observer registers its receiver only after a socket
     * connects.
     */
    public BTPianoDevice(Context context, PianoManager manager) {
        mObserver = new PianoConnectObserver(context);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mDecoder = new CustomBTDecoder();
        mPianoManager = manager;
    }

    /**
     * Must run before connecting for state messages to reach the caller; each message uses the
     * command constant as what and this device as obj.
     */
    public void start(Handler handle) {
        mMcuMsgHandler = handle;
    }

    /**
     * Accepts any BluetoothDevice without inspecting it.
     */
    @Override
    public boolean match(BluetoothDevice device) {
        return true;
    }

    /**
     * Earlier connect, read and write threads are stopped before the address is resolved, and
     * discovery is cancelled because a running scan slows RFCOMM connects.
     */
    public void connectDevice(String address) {
        disconnectInternal();
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device != null) {
            mBtAdapter.cancelDiscovery();
            connectDevice(device, Secure);
        }
    }

    /**
     * The thread starts before the state becomes CONNECTING; only ConnectThread moves the state to
     * CONNECTED, after the attribute handshake.
     */
    private void connectDevice(BluetoothDevice device, boolean secure) {
        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();

        sendConnectStateMessage(Constants.CMD_BLUETOOTH_CONNECTING, device);

        setState(STATE_CONNECTING);
    }

    /**
     * Does nothing and reports false; disconnection goes through disconnect instead.
     */
    @Override
    public boolean close() {
        return false;
    }

    /**
     * Called when another package announces its own connect. Closing the sockets makes
     * ReadThread's blocked read fail, so connectionLost then runs on that thread to unregister the
     * receiver, reset the attributes and post DISCONNECTED.
     */
    synchronized void disconnect() {
        disconnectInternal();
        setState(STATE_NONE);
    }

    /**
     * A reply of 1 means charging. Before initialization completes, this reply decides the
     * follow-up query: charging asks whether the charge is full, otherwise it asks for the level,
     * and the reply to either one sets the battery flag in PianoAttrSet.
     */
    void setBatteryStatus(int chargeStatus) {
        boolean isCharging = (chargeStatus == 1);
        mPianoAttrSet.setBatteryStatus(isCharging);
        if (!mPianoAttrSet.isPianoInitialized()) {
            if (isCharging) {
                readPianoIsChargeFull();
            } else {
                readPianoBatteryValue();
            }
        }
    }

    /**
     * Only 0x01 counts as full; any other value leaves the level unchanged but still marks the
     * battery flag or sends a notification.
     */
    void setBatteryFull(int full) {
        boolean isFull = (full == 0x01);
        mPianoAttrSet.setBatteryFull(isFull);
    }

    /**
     * The raw reading goes through Utils.getRate before it is cached.
     */
    void setBatteryLevel(int percent) {
        mPianoAttrSet.setBatteryLevel(Utils.getRate(percent));
    }

    /**
     * Every cached value returns to -1 and all flags clear, so the next connection must collect
     * all seven attributes again.
     */
    private void resetPianoState() {
        mPianoAttrSet.resetAttrSet();
    }

    /**
     * Builds the frame 0x81, 0x00, data; only the low 8 bits of data survive the cast. Like every
     * command, it is queued in the write batch and dropped unless connected.
     */
    void sendDataToLED(int data) {
        byte[] send = new byte[3];
        send[0] = (byte) 0x81;
        send[1] = 0x00;
        send[2] = (byte) data;

        write(send);
    }

    /**
     * Packs a 12-character string into two bytes: type goes in the high nibble of byte 1, the
     * first four reversed characters in its low nibble, and the remaining eight in byte 2.
     */
    void sendGeneralDataToLED(int type, String display) {
        if (TextUtils.isEmpty(display)) {
            Logger.e("empty str");
            return;
        }

        byte b0 = (byte) 0x81;
        byte b1 = 0;
        byte b2 = 0;

        String temp = display;
        StringBuffer buffer = new StringBuffer();
        // A negative or zero difference is the number of '0' characters to append; for example,
        // "101" needs 9 and becomes "101000000000", while strings longer than 12 are cut to their
        // first 12 characters.
        int pad = temp.length() - 12;
        if (pad <= 0) {
            pad = Math.abs(pad);
            buffer.append(temp);
            for (int i = 0; i < pad; ++i)
                buffer.append("0");
        } else {
            buffer.append(temp.substring(0, 12));
        }
        // Reversing moves the appended padding to the front: "101000000000" becomes
        // "000000000101", so ls is "0000" and rs is "00000101".
        temp = buffer.reverse().toString();
        String ls = temp.substring(0, 4);
        String rs = temp.substring(4, 12);

        byte higher = (byte) type;
        // Only the low four bits of type survive the shift and mask, so a type of 2 gives 0x20 and
        // a type of 18 also gives 0x20.
        b1 = (byte) ((higher << 4) & 0xf0);

        byte lb = Utils.BitToByte(ls);
        // The low nibble of b1 is still zero here, so adding the masked nibble acts like a bitwise
        // OR.
        b1 += (lb & 0x0f);
        b2 = Utils.BitToByte(rs);

        byte[] send = new byte[3];
        send[0] = b0;
        send[1] = b1;
        send[2] = b2;

        write(send);
    }

    /**
     * Each read query below is queued through write, so it is dropped unless the state is
     * CONNECTED; its reply arrives later through the decoder as a 0x82 frame.
     */
    void readAudioAttributes() {
        byte[] send = new byte[0];
        write(send);
    }

    void readModAttributes() {
        byte[] send = new byte[0];
        write(send);
    }

    void readPianoAmount() {
        byte[] send = new byte[0];
        write(send);
    }

    /**
     * Its reply drives setBatteryStatus, which picks the next battery query during initialization.
     */
    void readPianoIsCharging() {
        byte[] send = new byte[0];
        write(send);
    }

    void readPianoIsChargeFull() {
        byte[] send = new byte[0];
        write(send);
    }

    void readPianoBatteryValue() {
        byte[] send = new byte[0];
        write(send);
    }

    void readHardwareVer() {
        byte[] send = new byte[0];
        write(send);
    }

    void readSoftwareVer() {
        byte[] send = new byte[0];
        write(send);
    }

    /**
     * The state and thread are checked under the instance lock, so a message is posted only while
     * a connection is fully up.
     */
    private void write(byte[] data) {
        synchronized (this) {
            if (mState == STATE_CONNECTED && mWriteThread != null) {
                mWriteThread.write(data);
            }
        }
    }

    /**
     * The thread reference is taken under the lock and used outside it. Upgrade data skips the
     * batch buffer and the mIsUpdateFirmware check.
     */
    void upgrade(byte[] data) {
        WriteThread writeThread;
        synchronized (this) {
            if (mState != STATE_CONNECTED || mWriteThread == null) {
                return;
            }
            writeThread = mWriteThread;
        }
        writeThread.upgrade(data);
    }

    /**
     * Not synchronized itself. Cancelling WriteThread quits its looper, so bytes still waiting for
     * the next SYNC are lost, and closing sockets unblocks any connect or read in progress.
     */
    private void disconnectInternal() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mWriteThread != null) {
            mWriteThread.cancel();
            mWriteThread = null;
        }

        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread = null;
        }
    }

    /**
     * The posted Message carries msgId as what and this BTPianoDevice as obj.
     */
    private void sendConnectStateMessage(int msgId, BluetoothDevice device) {
        if (mMcuMsgHandler != null)
            mMcuMsgHandler.sendMessage(mMcuMsgHandler.obtainMessage(msgId, this));
    }

    private synchronized void setState(int state) {
        mState = state;
    }

    /**
     * Threads are not stopped here; callers close the socket or cancel the threads first.
     */
    private void connectionFailed(BluetoothDevice device) {
        sendConnectStateMessage(Constants.CMD_BLUETOOTH_CONNECTFAILED, device);
        setState(STATE_NONE);
    }

    /**
     * Runs on ReadThread. The receiver is unregistered and the attributes are reset before
     * DISCONNECTED is posted, so a listener that queries getParameter afterwards gets -1.
     */
    private void connectionLost(BluetoothDevice device) {
        mObserver.stopObserver();
        disconnectInternal();
        resetPianoState();

        sendConnectStateMessage(Constants.CMD_BLUETOOTH_DISCONNECTED, device);
        setState(STATE_NONE);
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;
        private boolean mIsSecureSocket;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mIsSecureSocket = secure;
            // String.valueOf turns a null device name into "null" instead of throwing.
            setName(String.valueOf(mmDevice.getName()) + "PianoConnectThread" + mIsSecureSocket);
            Logger.d("device name: " + mmDevice.getName());
        }

        /**
         * The first phase creates the socket and yields to other packages; the second phase
         * connects, starts the I/O threads and waits for the attribute handshake.
         */
        public void run() {
            try {
                if (mIsSecureSocket) {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }

                // After the ordered broadcast, this thread proceeds after at most five seconds, or
                // sooner if the result receiver notifies mHoldLock.
                mObserver.notifyObserver();
                synchronized (mHoldLock) {
                    try {
                        mHoldLock.wait(5000);
                    } catch (InterruptedException e) {
                        Logger.e("piano connect broadcast error! please check!");
                    }
                }

                // Clears bytes left from a previous connection before any new data can be read.
                mDecoder.prepareDataDecode();
            } catch (IOException e) {
                Logger.e(" create socket error: " + e);
                connectionFailed(mmDevice);
                return;
            }

            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
                Logger.d("socket connect success.");

                // Once cleared, disconnectInternal no longer cancels this thread; the same socket
                // is still closed through ReadThread.cancel.
                synchronized (BTPianoDevice.this) {
                    mConnectThread = null;
                }

                OutputStream outStream = mmSocket.getOutputStream();
                InputStream inStream = mmSocket.getInputStream();

                // Start the thread to manage the connection and perform transmissions
                mWriteThread = new WriteThread(outStream);
                mWriteThread.start();

                mReadThread = new ReadThread(mmDevice, mmSocket, inStream);
                mReadThread.start();

                // Set before the queries below, because write discards anything sent while the
                // state is not CONNECTED.
                setState(STATE_CONNECTED);

                // From here on, a broadcast from another package makes this device disconnect.
                mObserver.startObserver();

                // Polls every 10 ms until all seven flags are set, so mmInitializedStatus equals
                // 0x7F. If the software version never arrives, the status stays at 0x3F and the
                // attempt fails once 2000 ms have passed.
                long startTime = System.currentTimeMillis();
                readAudioAttributes();
                readModAttributes();
                readPianoAmount();
                readHardwareVer();
                readSoftwareVer();
                readPianoIsCharging();

                while (true) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        Logger.e(e.toString());
                    }

                    long interval = System.currentTimeMillis() - startTime;
                    if (mPianoAttrSet.isPianoInitialized()) {
                        Logger.d("init piano data cost: " + interval + "");
                        break;
                    } else {
                        if (interval > 2000) {
                            Logger.e("init piano data fail! cost:" + interval + ", " + mPianoAttrSet.mmInitializedStatus);
                            // Closing the read thread's socket here also makes its read fail, so
                            // connectionLost runs on that thread as well.
                            disconnectInternal();
                            connectionFailed(mmDevice);

                            return;
                        }
                    }
                }

                // Posted only after every attribute has been received.
                sendConnectStateMessage(Constants.CMD_BLUETOOTH_CONNECTED, mmDevice);
            } catch (IOException e) {
                // Reached when connect or stream retrieval fails, including when cancel closes the
                // socket during connect.
                Logger.e("connect error:" + e);

                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Logger.e("mmSocket close error:" + e2);
                }

                connectionFailed(mmDevice);
                return;
            }
        }

        /**
         * Closing the socket makes a blocked connect throw IOException, which ends run through
         * connectionFailed.
         */
        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                Logger.e("connect cancle:" + e);
            }
        }
    }

    /**
     * Reads up to 1024 bytes per call. An end of stream is treated like an I/O error, and either
     * one ends the loop through connectionLost, including after cancel closes the socket.
     */
    private class ReadThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;

        public ReadThread(BluetoothDevice device, BluetoothSocket socket, InputStream in) {
            mmDevice = device;
            mmSocket = socket;
            mmInStream = in;
        }

        public void run() {

            byte[] buffer = new byte[1024];
            int bytes;

            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    // The decoder copies the bytes into its own buffer, so this thread can reuse
                    // its buffer on the next read.
                    mDecoder.onBytesReceived(bytes, buffer);
                } catch (IOException e) {
                    Logger.e("read error: " + e.toString());
                    connectionLost(mmDevice);
                    break;
                }
            }
        }

        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                Logger.e("read cancel" + e);
            }
        }
    }

    /**
     * The single looper runs appends, periodic flushes and upgrade writes one at a time.
     */
    private class WriteThread extends HandlerThread {
        private final OutputStream mmOutStream;

        private Handler mmWriteHandler;
        private ReadWriterBuffer mBuffer;

        public WriteThread(OutputStream out) {
            super("WriteThread");
            mmOutStream = out;
            mBuffer = new ReadWriterBuffer();
        }

        @Override
        public void start() {
            // Must come first, because getLooper blocks until the started thread has created its
            // looper.
            super.start();

            mmWriteHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MESSAGE_DATA_WRITE) {
                        byte[] data = (byte[]) msg.obj;
                        // Appends the bytes to the pending batch; nothing reaches the stream until
                        // the next SYNC.
                        mBuffer.read(data, data.length);
                    } else if (msg.what == MESSAGE_DATA_SYNC) {
                        mBuffer.write(mmOutStream);
                        // Reschedules itself every Constants.INTERVEL_TIME ms, so flushing
                        // continues until the looper quits.
                        mmWriteHandler.sendEmptyMessageDelayed(MESSAGE_DATA_SYNC, Constants.INTERVEL_TIME);
                    } else if (msg.what == MESSAGE_DATA_UPGRADE) {
                        // 升级固件时不考虑同步问题
                        byte[] data = (byte[]) msg.obj;
                        // Because all messages run on this looper, an upgrade write never overlaps
                        // a batch flush, though it can go out ahead of bytes still waiting in the
                        // batch.
                        try {
                            if (mmOutStream != null) {
                                mmOutStream.write(data);
                                mmOutStream.flush();
                            }
                        } catch (IOException e) {
                            Logger.e(e.toString());
                        }
                    }
                }
            };

            // The first flush is queued at once and starts the periodic cycle.
            mmWriteHandler.sendEmptyMessage(MESSAGE_DATA_SYNC);
        }

        /**
         * Before start creates the handler, or while a firmware update is flagged, the data is
         * dropped.
         */
        public void write(byte[] data) {
            if (mIsUpdateFirmware) return;
            if (mmWriteHandler != null)
                Message.obtain(mmWriteHandler, MESSAGE_DATA_WRITE, data).sendToTarget();
        }

        public void upgrade(byte[] data) {
            if (mmWriteHandler != null)
                Message.obtain(mmWriteHandler, MESSAGE_DATA_UPGRADE, data).sendToTarget();
        }

        /**
         * Quitting discards queued messages, with no final flush; the output stream is not closed
         * here.
         */
        public void cancel() {
            quit();
        }
    }

    /**
     * Parses a stream of fixed 3-byte frames and keeps an incomplete tail at the front of buffer,
     * with pos counting its bytes. For example, with pos 0 and 7 bytes in, two frames are parsed
     * and 1 byte is kept with pos 1; a following 5-byte read then gives 6 bytes, two more frames,
     * and pos 0.
     */
    private class CustomBTDecoder implements Decoder {
        int pos = 0;
        byte[] buffer = new byte[1024];

        public void prepareDataDecode() {
            pos = 0;
            Arrays.fill(buffer, (byte) 0);
        }

        @Override
        public void onBytesReceived(int size, byte[] buffer) {
            if (size <= 0) {
                return;
            }
            // Never copies more than the caller's array holds, and grows the internal buffer when
            // the leftover bytes plus new bytes exceed its length.
            if (size > buffer.length) {
                size = buffer.length;
            }
            if (pos + size > this.buffer.length) {
                this.buffer = Arrays.copyOf(this.buffer, pos + size);
            }
            // append after the bytes left over from the previous call
            System.arraycopy(buffer, 0, this.buffer, pos, size);
            // From here, size counts all valid bytes, old leftovers included.
            size = size + pos;
            if (size >= 1024) {
                Logger.e("size" + size);
            }
            int i = 0;
            for (i = 0; i < size; ) {
                byte[] data = new byte[3];
                // Fewer than 3 bytes remain, so they move to index 0 and wait for the next call.
                if ((i + 3) > size) {
                    System.arraycopy(this.buffer, i, this.buffer, 0, size - i);
                    pos = size - i;
                    return;
                } else {
                    System.arraycopy(this.buffer, i, data, 0, 3);
                    // The hex strings are compared with two-digit literals such as "82" and "01".
                    String dataFirst = Utils.toHexString(data[0]);
                    String dataSecond = Utils.toHexString(data[1]);
                    String dataThree = Utils.toHexString(data[2]);

                    // As a signed byte, data[0] passes this test only for 1 to 127, which is used
                    // as the key number. Velocity is the second byte's hex string parsed back in
                    // base 16, and a nonzero third byte means pressed.
                    if (data[0] > 0 && data[0] <= 128) {                //键盘的Ｍａｘ值为１２８
                        mPianoAttrSet.onKeyEvent(data[0], Integer.parseInt(dataSecond, 16), (data[2] != 0));
                    } else if (dataFirst.equalsIgnoreCase("")) {            //模式键按下与松开
                        if (dataSecond.equalsIgnoreCase("01")) {
                            mPianoAttrSet.setModeButtonStatus(dataThree.equalsIgnoreCase("01"));
                        } else if (dataSecond.equalsIgnoreCase("02")) {
                            mPianoAttrSet.setSelectButtonStatus(dataThree.equalsIgnoreCase("01"));
                        }
                    } else if (dataFirst.equalsIgnoreCase("")) {            //调制轮滑动，后边给的数值
                        mPianoAttrSet.setModulationSliderValue(data[2]);
                    } else if (dataFirst.equalsIgnoreCase("")) {            //音高轮滑动，后边给的数值
                        // Combines two 7-bit bytes with the third byte high: data[2] = 0x40 and
                        // data[1] = 0x00 give 8192.
                        int pitch = (data[2] * 128) + data[1];
                        mPianoAttrSet.setPitchSliderValue(pitch);
                    } else if (dataFirst.equalsIgnoreCase("82")) {            //读钢琴信息类
                        if (dataSecond.equalsIgnoreCase("00")) {            //总键数
                            // The third byte is multiplied by 12; for example, 4 gives 48 keys.
                            mPianoAttrSet.setKeyAmount(data[2] * 12);
                        } else if (dataSecond.equalsIgnoreCase("01")) {    //电池电量
                            // The level is parsed from its hex string, giving 0 to 255 before
                            // Utils.getRate.
                            setBatteryLevel(Integer.parseInt(dataThree, 16));
                        } else if (dataSecond.equalsIgnoreCase("02")) {    //是否在充电
                            setBatteryStatus(data[2]);
                        } else if (dataSecond.equalsIgnoreCase("03")) {    //是否充电已满
                            setBatteryFull(data[2]);
                        } else if (dataSecond.equalsIgnoreCase("04")) {    //硬件版本号
                            mPianoAttrSet.setHardwareVersion(data[2]);
                        } else if (dataSecond.equalsIgnoreCase("05")) {    //软件版本号
                            mPianoAttrSet.setSoftwareVersion(data[2]);
                        }
                    } else if (data[0] == 0x83 || data[0] == (byte) 0x83) {

                    } else if (dataFirst.equalsIgnoreCase("83")) {        //点灯指令的回馈，就不做处理了

                    }


                    // Advances past one complete frame.
                    i = i + 3;
                }
            }
            // When the loop ends by its condition, i equals size, so pos returns to 0.
            pos = size - i;
        }
    }

    /**
     * A 3072-byte batch: read appends under the read lock, and write drains it under the write
     * lock.
     */
    class ReadWriterBuffer {
        private int bufSize = 1024 * 3;
        private int mPos;
        private byte[] mBuffer;
        private ReadWriteLock lock;

        public ReadWriterBuffer() {
            mBuffer = new byte[bufSize];
            lock = new ReentrantReadWriteLock();
        }

        public void read(byte[] buffer, int size) {
            lock.readLock().lock();
            // Appends are refused, with a log, once mPos is 3042 or more; the refused bytes are
            // not kept.
            if (mPos < (bufSize - 30)) {
                System.arraycopy(buffer, 0, mBuffer, mPos, size);
                mPos = mPos + size;
            } else {
                Logger.e("write buffer is full! mPos: " + mPos);
            }
            lock.readLock().unlock();
        }

        public void write(OutputStream os) {
            lock.writeLock().lock();
            if (mPos != 0) {
                try {
                    os.write(mBuffer, 0, mPos);
                    os.flush();
                } catch (IOException e) {
                    Logger.e("write error: " + e.toString());
                }
            }
            // Reset even after an IOException, so a failed batch is discarded and not retried.
            mPos = 0;
            lock.writeLock().unlock();
        }
    }

    /**
     * Ignores every command and value.
     */
    @Override
    public void setParameter(int cmd, int value) {
    }

    /**
     * Returns -1 for an unknown command and for any attribute not yet received since the last
     * reset.
     */
    @Override
    public int getParameter(int cmd) {
        int result = -1;
        switch (cmd) {
            case Constants.TYPE_PITCH: // pitch
                result = mPianoAttrSet.mmPitchValue;
                break;
            case Constants.TYPE_MODULATION: // modulation
                result = mPianoAttrSet.mmModulationValue;
                break;
            case Constants.TYPE_POWER: // battery
                result = mPianoAttrSet.mmBatteryLevel;
                break;
            case Constants.TYPE_KEYAMOUNT: // total keys
                result = mPianoAttrSet.mmKeyAmount;
                break;
            case Constants.TYPE_HARDWARE: // hardware version
                result = mPianoAttrSet.mmHardwareVersion;
                break;
            case Constants.TYPE_FIRMWARE: // software version
                result = mPianoAttrSet.mmSoftwareVersion;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns a fixed type whatever device is connected.
     */
    @Override
    public Constants.DeviceType getDeviceType() {
        return Constants.DeviceType.PIANO_INNOPLAY_STICK;
    }

    /**
     * Channel, note and velocity are not used; the call only queues through write, which drops it
     * unless connected.
     */
    @Override
    public void noteOn(int channel, int note, int velocity) {
        //reserved
        byte[] data = new byte[0];

        write(data);
    }

    @Override
    public void noteOff(int channel, int note, int velocity) {
        //reserved
        byte[] data = new byte[0];

        write(data);
    }

    /**
     * Returns null for every argument; version numbers are available through getParameter with
     * TYPE_HARDWARE or TYPE_FIRMWARE.
     */
    @Override
    public String getVersion(int paramConstants) {
        return null;
    }

    /**
     * Reads mState without the lock that setState uses.
     */
    @Override
    public boolean isConnected() {
        return (mState == STATE_CONNECTED);
    }

    /**
     * Coordinates with other packages through ACTION_PIANO_DISCONNECT, so that the piano is
     * released by one package before another package connects.
     */
    private class PianoConnectObserver {
        private Context mContext;

        private PianoConnectReceiver mReceiver;

        public PianoConnectObserver(Context context) {
            mContext = context;
        }

        /**
         * Registers only one receiver; repeated calls while it is registered do nothing.
         */
        private void startObserver() {
            if (mReceiver == null) {
                mReceiver = new PianoConnectReceiver(false);
                IntentFilter connectFilter = new IntentFilter(Constants.ACTION_PIANO_DISCONNECT);
                mContext.registerReceiver(mReceiver, connectFilter);
            }
        }

        /**
         * Does nothing when no receiver is registered, so connectionLost can call it more than
         * once.
         */
        private void stopObserver() {
            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }

        /**
         * Ordered broadcast carrying this package name. A fresh result receiver gets the broadcast
         * after all other receivers; with a null scheduler it runs on the main thread, and -1 is
         * the initial result code.
         */
        private void notifyObserver() {
            mContext.sendOrderedBroadcast(new Intent(Constants.ACTION_PIANO_DISCONNECT).putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, mContext.getPackageName()), null, new PianoConnectReceiver(true), null, -1, null, null);
        }

        /**
         * Plays two roles: the registered receiver disconnects this device when another package
         * connects, and the result receiver wakes ConnectThread.
         */
        private class PianoConnectReceiver extends BroadcastReceiver {
            private boolean mResultReceiver;

            public PianoConnectReceiver(boolean isResultReceiver) {
                mResultReceiver = isResultReceiver;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String sender = intent.getStringExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER);
                Logger.e("sender: " + sender + ", mResultReceiver: " + mResultReceiver + ", curPackageName: " + mContext.getPackageName());
                // Our own receivers ignore our broadcast; the result receiver hears it end all the same.
                if (!mResultReceiver && mContext.getPackageName().equals(sender)) return;

                // result receiver
                if (mResultReceiver) {
                    // Ends ConnectThread's five-second wait early.
                    synchronized (mHoldLock) {
                        mHoldLock.notify();
                    }
                } else {
                    // Another package is connecting, so this device disconnects.
                    disconnect();
                }
            }
        }
    }

    /**
     * Caches piano attributes with seven flag bits, which make ALL_INITIALIZED 0x7F. Until every
     * bit is set, the setters only record values; afterwards, slider and battery changes are
     * forwarded to PianoManager.
     */
    private class PianoAttrSet {
        private static final int PITCH_INITIALIZED             = 0x0001;
        private static final int MODULATION_INITIALIZED        = 0x0002;
        private static final int OCTAVE_COUNT_INITIALIZED      = 0x0004;
        private static final int BATTERY_STATUS_INITIALIZED    = 0x0008;
        private static final int CHARGE_STATUS_INITIALIZED     = 0x0010;
        private static final int HARDWARE_VERSION_INITIALIZED  = 0x0020;
        private static final int SOFTWARE_VERSION_INITIALIZED  = 0x0040;
        private static final int ALL_INITIALIZED               = PITCH_INITIALIZED
                | MODULATION_INITIALIZED
                | OCTAVE_COUNT_INITIALIZED
                | BATTERY_STATUS_INITIALIZED
                | CHARGE_STATUS_INITIALIZED
                | HARDWARE_VERSION_INITIALIZED
                | SOFTWARE_VERSION_INITIALIZED;

        /**
         * Package-visible so ConnectThread can log it on a handshake timeout.
         */
        int mmInitializedStatus;

        private int mmPitchValue;
        private int mmModulationValue;
        private int mmKeyAmount;
        private int mmSoftwareVersion;
        private int mmHardwareVersion;
        private int mmBatteryLevel;
        private boolean mmIsCharging;

        public PianoAttrSet() {
            resetAttrSet();
        }

        private void resetAttrSet() {
            mmPitchValue = -1;
            mmModulationValue = -1;
            mmKeyAmount = -1;
            mmSoftwareVersion = -1;
            mmHardwareVersion = -1;
            mmBatteryLevel = -1;
            mmIsCharging = false;

            mmInitializedStatus = 0;
        }

        private boolean isPianoInitialized() {
            return (mmInitializedStatus == ALL_INITIALIZED);
        }

        /**
         * Notes always go to PianoManager on channel 0x01.
         */
        private void onKeyEvent(int sound, int velocity, boolean isDown) {
            if (isDown) {
                mPianoManager.onNoteOn(BTPianoDevice.this, 0x01, sound, velocity);
            } else {
                mPianoManager.onNoteOff(BTPianoDevice.this, 0x01, sound, velocity);
            }
        }

        private void setModeButtonStatus(boolean isDown) {
            int command = Constants.TYPE_MODE_BTN;
            int value = isDown ? 0x01 : 0x00;
            mPianoManager.onCustomMessage(BTPianoDevice.this, command, value);
        }

        private void setSelectButtonStatus(boolean isDown) {
            int command = Constants.TYPE_SELECT_BTN;
            int value = isDown ? 0x01 : 0x00;
            mPianoManager.onCustomMessage(BTPianoDevice.this, command, value);
        }

        /**
         * Until initialization completes, values are only stored; the update that completes
         * initialization is not forwarded either.
         */
        private void setPitchSliderValue(int value) {
            mmPitchValue = value;
            if (!isPianoInitialized()) {
                mmInitializedStatus = mmInitializedStatus | PITCH_INITIALIZED;
            } else {
                mPianoManager.onCustomMessage(BTPianoDevice.this, Constants.TYPE_PITCH, value);
            }
        }

        private void setModulationSliderValue(int value) {
            mmModulationValue = value;
            if (!isPianoInitialized()) {
                mmInitializedStatus = mmInitializedStatus | MODULATION_INITIALIZED;
            } else {
                mPianoManager.onCustomMessage(BTPianoDevice.this, Constants.TYPE_MODULATION, value);
            }
        }

        /**
         * Sets its flag on every call and never sends a notification.
         */
        private void setKeyAmount(int keyCount) {
            mmKeyAmount = keyCount;
            mmInitializedStatus = mmInitializedStatus | OCTAVE_COUNT_INITIALIZED;
        }

        private void setBatteryLevel(int value) {
            mmBatteryLevel = value;
            if (!isPianoInitialized()) {
                mmInitializedStatus = mmInitializedStatus | BATTERY_STATUS_INITIALIZED;
            } else {
                notifyBatteryStatusChanged();
            }
        }

        /**
         * Clears the level to -1. After initialization, only a switch to charging sends a
         * notification; a not-charging reply waits for the next level or full reply.
         */
        private void setBatteryStatus(boolean isCharging) {
            mmIsCharging = isCharging;
            mmBatteryLevel = -1; // 调用者触发充电状态改变时,仅指示是否充电中,最后再触发电池电量改变
            if (!isPianoInitialized()) {
                mmInitializedStatus = mmInitializedStatus | CHARGE_STATUS_INITIALIZED;
            } else {
                if (mmIsCharging) {
                    notifyBatteryStatusChanged();
                }
            }
        }

        /**
         * A full reply sets the level to 100; otherwise the level stays as it was, which is -1
         * right after a charging-status change.
         */
        private void setBatteryFull(boolean isFull) {
            if (isFull) {
                mmBatteryLevel = 100;
            }
            if (!isPianoInitialized()) {
                mmInitializedStatus = mmInitializedStatus | BATTERY_STATUS_INITIALIZED;
            } else {
                notifyBatteryStatusChanged();
            }
        }

        /**
         * Version replies set their flags on every call and are never forwarded.
         */
        private void setHardwareVersion(int value) {
            mmInitializedStatus = mmInitializedStatus | HARDWARE_VERSION_INITIALIZED;
            mmHardwareVersion = value;
        }

        private void setSoftwareVersion(int value) {
            mmInitializedStatus = mmInitializedStatus | SOFTWARE_VERSION_INITIALIZED;
            mmSoftwareVersion = value;
        }

        private void notifyBatteryStatusChanged() {
            int command = Constants.TYPE_POWER;
            // Charging is reported as 0xFFFFFFFF, which is -1 as an int. Otherwise the cached
            // level is sent, for example 57, so -1 can also mean the level is unknown.
            int value = mmIsCharging ? 0xFFFFFFFF : mmBatteryLevel;
            mPianoManager.onCustomMessage(BTPianoDevice.this, command, value);
        }
    }

}

/*
 * Drives a USB MIDI keyboard through Android's USB host API. open() claims the first interface
 * that has both an IN and an OUT bulk or interrupt endpoint, starts MidiInputThread and begins an
 * init handshake on the shared Handler. The reader thread unpacks 4-byte USB-MIDI event packets
 * into raw MIDI bytes for UsbMidiDecoder. The decoder keeps running status, reports notes and
 * program changes to PianoManager, and fills the mode and version fields from SysEx replies.
 * Outgoing notes and SysEx commands go through UsbMidiEncoder, which packs raw MIDI into event
 * packets and writes them to the OUT endpoint. Connection changes are posted to the Handler with
 * this device as the message object.
 */
package com.brabevia.xlgq.piano.usb.midi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabevia.xlgq.piano.PianoManager;
import com.brabevia.xlgq.piano.common.Decoder;
import com.brabevia.xlgq.piano.common.Encoder;
import com.brabevia.xlgq.piano.common.IDevice;
import com.brabevia.xlgq.piano.utils.Constants;
import com.brabevia.xlgq.piano.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("NewApi")
public class UsbMidiDevice implements IDevice<UsbDevice> {
    /**
     * SysEx bodies without the F0 and F7 framing bytes; UsbMidiEncoder.onSystemMessage adds the
     * framing on send, and the decoder compares incoming bodies with these arrays after stripping
     * it.
     */
    private static final byte[] SYSTEM_INIT = new byte[]{0x7e,0x7f,0x0c,0x0d};
    private static final byte[] SYSTEM_INIT_RESP = new byte[]{0x7e,0x7f,0x01,0x06};
    /**
     * The MODE_* bodies are sent whole by setParameter, and the decoder matches them exactly
     * against incoming bodies to learn the device's current mode.
     */
    private static final byte[] MODE_OFFLINE = new byte[]{0x7e,0x7f,0x00};
    private static final byte[] MODE_ONLINE = new byte[]{0x7e,0x7f,0x01};
    private static final byte[] MODE_LEARNING = new byte[]{0x7e,0x7f,0x02};
    private static final byte[] MODE_RAPID_DEBUG = new byte[]{0x7e,0x7f,0x03};
    private static final byte[] MODE_UPGRADE = new byte[]{0x7e,0x7f,0x04};
    private static final byte[] MODE_NORMAL_DEBUG = new byte[]{0x7e,0x7f,0x05};
    private static final byte[] MODE_NONSUPPORT = new byte[]{0x7e,0x7f,0x7f};

    /**
     * Prefix only: setParameter and close append one level byte, and an incoming body longer than
     * this prefix that starts with it carries the level in its next byte.
     */
    private static final byte[] ADJUST_BRIGHTNESS = new byte[]{0x7e,0x7f,0x0b};

    /**
     * Acknowledgement that the reader thread writes back after each successful read, only for the
     * INNOPLAY stick.
     */
    private static final byte[] RESPONSE_MCU = new byte[]{0x7e,0x7f,0x0d,0x00};

    private Context mContext;//context of APP
    private PianoManager mPianoManager;
    private UsbDevice mDevice;
    /**
     * Set true only at the end of a successful open() and cleared first in close(); the reader
     * thread checks it after each read and exits once it is false.
     */
    private boolean mIsConnected = false;
    private UsbDeviceConnection mUsbConnection;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mInputEndpoint;
    private UsbEndpoint mOutputEndpoint;
    private UsbMidiDecoder mUsbMidiDecoder;
    private UsbMidiEncoder mUsbMidiEncoder;
    private Handler mMcuMsgHandler;
    private volatile MidiInputThread mInputThread = null;
    /**
     * Chosen in open() from vendor and product id; UNKNOWN skips the init handshake, and
     * transfer() then sends nothing.
     */
    private Constants.DeviceType mDeviceType;

    /**
     * mCurrentMode and the version fields below are written only by the decoder, from device
     * replies, and read by getParameter; setParameter does not change mCurrentMode itself.
     */
    private int mCurrentMode;
    private int mHardwareVersion;
    private int mFirmwareVersion;
    private int mDeviceID;

    /**
     * Retry counter for the init runnable, set to 10 in sendInitialCommand and decremented once
     * per run.
     */
    private int mInitDelayTime = 0;//用于判断初始化超时发送的次数
    /**
     * Runs on mMcuMsgHandler. Trace from 10: the runs see 9, 8, … 2 and each sends SYSTEM_INIT and
     * reposts itself one second later, which makes eight sends. The run that sees 1 reports
     * failure about eight seconds after the first post, unless the decoder has removed the
     * runnable on SYSTEM_INIT_RESP.
     */
    private Runnable mInitRunnable = new Runnable(){
        @Override
        public void run() {
            // Unknown devices get no handshake and are reported as connected on the first run.
            if(mDeviceType == Constants.DeviceType.UNKNOWN){
                // 连接成功
                sendConnectStateMessage(Constants.CMD_USB_CONNECTED);
            }else{
                mInitDelayTime--;
                if((mInitDelayTime-1)>0){//计算发送次数
                    mUsbMidiEncoder.onSystemMessage(SYSTEM_INIT);
                    mMcuMsgHandler.postDelayed(this,1000);
                }else{//发送完系统初始化，等待回复响应
                    //连接超时
                    sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
                }
            }
        }
    };

    /**
     * Ordinals line up with bits 4–6 of a status byte, so processByte can index values() directly:
     * 0x8n maps to NOTE_OFF, 0x9n to NOTE_ON, … 0xEn to PITCH_BEND, and every 0xFn system byte
     * maps to NONE.
     */
    enum MidiState {
        NOTE_OFF, // 0
        NOTE_ON, // 1
        POLY_TOUCH, // 2
        CONTROL_CHANGE, // 3
        PROGRAM_CHANGE, // 4
        AFTERTOUCH, // 5
        PITCH_BEND, // 6
        NONE // 7
    };
    /**
     * Parser state for system messages, kept separately so that channel running status survives
     * while a system message is being read.
     */
    enum SysState {
        SYSTEM_EXCLUSIVE, // 0
        TIME_CODE, // 1
        SONG_POSITION, // 2
        SONG_SELECT, // 3
        NONE // 4
    };

    private UsbRequest mInRequest;
    private UsbRequest getInRequest() {
        if (mInRequest == null) {
            mInRequest = new UsbRequest();
            mInRequest.initialize(mUsbConnection, mInputEndpoint);
        }
        return mInRequest;
    }

    private UsbRequest mOutRequest;
    /**
     * Created on first use and reused for each queued write; closeUsb closes and clears it, so the
     * next connection builds a request bound to its own connection.
     */
    private UsbRequest getOutRequest() {
        if (mOutRequest == null) {
            mOutRequest = new UsbRequest();
            mOutRequest.initialize(mUsbConnection, mOutputEndpoint);
        }
        return mOutRequest;
    }

    /**
     * Stores its arguments only; nothing touches USB until open() is called.
     */
    public UsbMidiDevice(Context context, PianoManager pianoManager, Handler msgHandler, UsbDevice device) {
        mContext = context;
        mPianoManager = pianoManager;
        mMcuMsgHandler = msgHandler;
        mDevice = device;
    }

    public void open() {
        // reset related attributes
        closeUsb();
        // open device interface
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mUsbConnection = usbManager.openDevice(mDevice);
        // A null connection from UsbManager means the device could not be opened; this is reported
        // as a failed connection.
        if (mUsbConnection == null) {
            sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
            return;
        }

        // detect device type by product and vendor id
        if(mDevice.getProductId() == Constants.PRODUCT_ID_WORLDE
                && mDevice.getVendorId() == Constants.VENDER_ID_WORLDE){
            mDeviceType = Constants.DeviceType.PIANO_WORLDE;
        }
        else if(mDevice.getProductId() == Constants.PRODUCT_ID_INNOPLAY
                && mDevice.getVendorId() == Constants.VENDER_ID_INNOPLAY){
            mDeviceType = Constants.DeviceType.PIANO_INNOPLAY_STICK;
        }
        else{
            mDeviceType = Constants.DeviceType.UNKNOWN;
        }

        // to find endpoints of interface to communicate
        boolean foundEp = false;
        UsbInterface usbInterface = null;
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        // Takes the first interface that has both directions. epIn and epOut are reset for each
        // interface, so endpoints from different interfaces are never paired. Within one
        // interface, a later matching endpoint of the same direction replaces an earlier one.
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            usbInterface = mDevice.getInterface(i);
            if (usbInterface != null) {
                epIn = null;
                epOut = null;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(j);
                    // Accept interrupt or bulk endpoints whose max packet size is a nonzero
                    // multiple of 4, because USB-MIDI traffic moves in 4-byte event packets. The
                    // encoder relies on this so that outBuffer always fills exactly on a packet
                    // boundary.
                    if (((ep.getType() & 3) == 3 || (ep.getType() & 3) == 2) && (ep.getMaxPacketSize() & 3) == 0 && ep.getMaxPacketSize() > 0) {
                        // Bit 0x80 of the direction is the USB IN (device-to-host) flag.
                        if ((ep.getDirection() & 0x80) == 0x80) {
                            epIn = ep;
                        } else {
                            epOut = ep;
                        }
                    }
                }
                // if found endpoints
                if (epIn != null && epOut != null) {
                    foundEp = true;
                    // force=true lets the claim detach a kernel driver already bound to the
                    // interface.
                    mUsbConnection.claimInterface(usbInterface, true);
                    break;
                }
            }
        }
        if (!foundEp) {
            mUsbConnection.close();
            sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
            return;
        }
        mUsbInterface = usbInterface;
        mInputEndpoint = epIn;
        mOutputEndpoint = epOut;
        // The encoder and the reader thread size their buffers from mOutputEndpoint and
        // mInputEndpoint, so they must be built after the endpoints are assigned.
        mUsbMidiDecoder = new UsbMidiDecoder();
        mUsbMidiEncoder = new UsbMidiEncoder();
        // create input thread
        mInputThread = new MidiInputThread();
        mInputThread.start();
        mIsConnected = true;
        // Starts the init handshake. Data read before it finishes is still decoded, because the
        // thread is already running.
        sendInitialCommand();
    }
    /**
     * message.obj carries this device, so a handler serving several devices can tell which one
     * changed state.
     */
    private void sendConnectStateMessage(int what){
        if (mMcuMsgHandler != null) {
            Message message = mMcuMsgHandler.obtainMessage(what);
            message.obj = UsbMidiDevice.this;
            mMcuMsgHandler.sendMessage(message);
        }
    }

    /**
     * 开启初始化
     */
    private void sendInitialCommand(){
        // Remove before post, so that calling open() again does not start a second retry chain
        // beside the first.
        mInitDelayTime = 10;//初始化命令的最大发送次数
        mMcuMsgHandler.removeCallbacks(mInitRunnable);
        mMcuMsgHandler.post(mInitRunnable);
    }
    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean close() {
        // close input thread
        mIsConnected = false;
        // The reader is stopped and joined before closeUsb() clears the connection and decoder it
        // uses. The loop checks interruption and mIsConnected only between reads, so join can wait
        // for a pending read to return or reach its 3000 ms timeout.
        if (mInputThread != null) {
            mInputThread.close();
            mInputThread = null;
        }
        // stop pending initialization retries
        if (mMcuMsgHandler != null) {
            mMcuMsgHandler.removeCallbacks(mInitRunnable);
        }

        // The brightness-off command has to be sent before closeUsb(), because closeUsb() sets the
        // encoder to null. There is no encoder when open() failed.
        if (mUsbMidiEncoder != null && (mDeviceType == Constants.DeviceType.PIANO_WORLDE || mDeviceType == Constants.DeviceType.UNKNOWN)) {
            // Builds the brightness body with level 0.
            byte[] cmd = Arrays.copyOf(ADJUST_BRIGHTNESS, ADJUST_BRIGHTNESS.length + 1);
            cmd[ADJUST_BRIGHTNESS.length] = 0;
            mUsbMidiEncoder.onSystemMessage(cmd);
        }
        // close connection
        closeUsb();
        // DISCONNECTED is posted even when open() had failed and there was no connection.
        sendConnectStateMessage(Constants.CMD_USB_DISCONNECTED);
        return true;
    }

    /**
     * Does nothing when there is no connection. Otherwise it releases the claimed interface,
     * closes the connection and any requests, and drops the encoder and decoder.
     */
    private void closeUsb() {
        if (mUsbConnection != null) {
            if (mUsbInterface != null) {
                mUsbConnection.releaseInterface(mUsbInterface);
                mUsbInterface = null;
                mInputEndpoint = null;
                mOutputEndpoint = null;
            }
            mUsbConnection.close();
            mUsbConnection = null;
            if (mInRequest != null)
                mInRequest.close();
            if (mOutRequest != null)
                mOutRequest.close();
            mInRequest = null;
            mOutRequest = null;
            mUsbMidiDecoder = null;
            mUsbMidiEncoder = null;

        }
    }

    @Override
    public boolean match(UsbDevice device) {
        // Compares against the UsbDevice given to the constructor.
        return mDevice.equals(device);
    }

    @Override
    public void noteOff(int channel, int note, int velocity) {
        // Encoded and written right away, unless the encoder is inside a beginBlock/endBlock
        // block.
        mUsbMidiEncoder.onNoteOff(channel, note, velocity);
    }

    @Override
    public void noteOn(int channel, int note, int velocity) {
        mUsbMidiEncoder.onNoteOn(channel, note, velocity);
    }

    @Override
    public void setParameter(int property, int value) {
        // Property values other than brightness and mode are ignored.
        switch (property) {
            case Constants.TYPE_LED_BRIGHT: // brightness
                if (mDeviceType == Constants.DeviceType.PIANO_INNOPLAY_STICK) {
                    // INNOPLAY levels are clamped to 0..5, so 9 becomes 5 and -2 becomes 0.
                    value = Math.min(5, Math.max(value, 0));
                }
                else if (mDeviceType == Constants.DeviceType.PIANO_WORLDE) {
                    // For WORLDE any requested level is replaced by 0. UNKNOWN devices pass the
                    // value through.
                    value = 0;
                }
                byte[] cmd = Arrays.copyOf(ADJUST_BRIGHTNESS, ADJUST_BRIGHTNESS.length + 1);
                // The level is truncated to a byte, so an unclamped 300 goes out as 44.
                cmd[ADJUST_BRIGHTNESS.length] = (byte)value;
                mUsbMidiEncoder.onSystemMessage(cmd);
                break;
            case Constants.TYPE_MODE: // work mode
                // Sends only the mode request; mCurrentMode changes when the device echoes a mode
                // body and the decoder sees it. Unknown mode values send nothing.
                switch(value){
                    case Constants.MODE_OFFLINE: // offline
                        mUsbMidiEncoder.onSystemMessage(MODE_OFFLINE);
                        break;
                    case Constants.MODE_AUTO_PLAY: // online
                        mUsbMidiEncoder.onSystemMessage(MODE_ONLINE);
                        break;
                    case Constants.MODE_FOLLOW_LED: // learning
                        mUsbMidiEncoder.onSystemMessage(MODE_LEARNING);
                        break;
                    case Constants.MODE_RAPID_DEBUG: // rapid debug
                        if (mDeviceType == Constants.DeviceType.PIANO_INNOPLAY_STICK) {
                            mUsbMidiEncoder.onSystemMessage(MODE_RAPID_DEBUG);
                        }
                        else {
                            // rapid debug mode not supported
                            mPianoManager.onCustomMessage(this, Constants.TYPE_MODE, Constants.MODE_NONSUPPORT);
                        }
                        break;
                    case Constants.MODE_UPGRADE: // upgrade
                        mUsbMidiEncoder.onSystemMessage(MODE_UPGRADE);
                        break;
                    case Constants.MODE_NORMAL_DEBUG: // normal debug
                        if (mDeviceType == Constants.DeviceType.PIANO_INNOPLAY_STICK) {
                            mUsbMidiEncoder.onSystemMessage(MODE_NORMAL_DEBUG);
                        }
                        else {
                            // normal debug mode not supported
                            mPianoManager.onCustomMessage(this, Constants.TYPE_MODE, Constants.MODE_NONSUPPORT);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public int getParameter(int property) {
        switch (property) {
            case Constants.TYPE_KEYAMOUNT:
                // Fixed at 88 keys for every device type.
                return 88;
            case Constants.TYPE_MODE:
                return mCurrentMode;
            case Constants.TYPE_HARDWARE:
                // Both versions and the device id stay 0 until SYSTEM_INIT_RESP has been decoded;
                // an unknown property gives -1.
                return mHardwareVersion;
            case Constants.TYPE_FIRMWARE:
                return mFirmwareVersion;
            case Constants.TYPE_DEVICE_ID:
                return mDeviceID;
            default:
                return -1;
        }
    }

    @Override
    public String getVersion(int property) {
        return null;
    }

    @Override
    public Constants.DeviceType getDeviceType() {
        return mDeviceType;
    }

    // payload length of a USB-MIDI event packet, indexed by its code index number
    private static final int[] midiPayloadSize = new int[] {
        -1, // 0x0
        -1, // 0x1
        2, // 0x2
        3, // 0x3
        3,// 0x4
        1,// 0x5
        2,// 0x6
        3,// 0x7
        3,// 0x8
        3,// 0x9
        3,// 0xA
        3,// 0xB
        2,// 0xC
        2,// 0xD
        3,// 0xE
        1 // 0xF
    };

    /**
     * Owns the blocking reads. It reads the outer connection, endpoints, encoder and decoder,
     * which open() sets before start() and close() clears only after join().
     */
    private class MidiInputThread extends Thread {
        /**
         * Sized to the endpoint's max packet size, which open() only accepts as a nonzero multiple
         * of 4, so every read holds whole 4-byte packets.
         */
        private byte[] inputBuffer;
        /**
         * Holds at most the 3 MIDI bytes of one packet; it is reused for each packet.
         */
        private byte[] tmpBuffer = new byte[3];

        public MidiInputThread() {
            inputBuffer = new byte[mInputEndpoint.getMaxPacketSize()];
        }

        @Override
        public void run() {
            while (!interrupted()) {
                // Blocks for up to 3000 ms; a timeout or error returns a negative count.
                int bytesRead = mUsbConnection.bulkTransfer(mInputEndpoint, inputBuffer, inputBuffer.length, 3000);
                if(bytesRead >= 0){
                    //收到数据后回复MCU
                    Log.d("wsd", "received:" + Utils.toHexString(inputBuffer, 0, bytesRead));
                    // The acknowledgement is written for every nonnegative read, zero-length reads
                    // included.
                    if (mDeviceType == Constants.DeviceType.PIANO_INNOPLAY_STICK) {
                        mUsbMidiEncoder.onSystemMessage(RESPONSE_MCU);
                    }
                }

                // Checked after the read, so a close() during a blocking read ends the loop once
                // that read returns.
                if (!mIsConnected) {
                    Log.e("wsd", "closed but input thread running...");
                    break;
                }
                for (int i = 0; i < bytesRead; i += 4) {
                    // Each 4-byte event packet starts with a byte whose low nibble is the code
                    // index number. That number selects how many of the following 3 bytes are
                    // MIDI. Packets with a length of -1 (CIN 0 and 1) are skipped. A negative
                    // bytesRead (error or timeout) skips the loop entirely.
                    int len = midiPayloadSize[inputBuffer[i] & 0x0f];
                    if (len >= 0) {
                        for (int j = 0; j < len; j++) {
                            // Copies the payload that follows the 1-byte header; for example,
                            // header 0x09 with 90 3C 64 passes those 3 bytes on.
                            tmpBuffer[j] = inputBuffer[i + j + 1];
                        }
                        mUsbMidiDecoder.onBytesReceived(len, tmpBuffer);
                    }
                }

            }
        }
        /**
         * Interrupts, then waits for run() to finish. If the caller is interrupted while waiting,
         * its interrupt flag is set again so the caller can still see it.
         */
        public void close() {
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                Log.d("wsd","MidiInputThread", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    // *********************************** usb data decoder ***********************************
    class UsbMidiDecoder implements Decoder {
        /**
         * Low nibble of the last channel status byte; it applies to later data bytes until the
         * next status byte arrives (running status).
         */
        private int channel;
        /**
         * Persists across packets and calls, so a message split over two packets still decodes.
         */
        private MidiState midiState = MidiState.NONE;
        private SysState sysState = SysState.NONE;
        /**
         * Below zero while waiting for the first data byte of a two-byte message; otherwise holds
         * that byte, such as the note number, until the second byte arrives.
         */
        private int firstByte;
        private int sysFirstByte = -1;
        /**
         * Collects the SysEx body between F0 and F7, without either framing byte.
         */
        private final ByteArrayOutputStream sysBuffer = new ByteArrayOutputStream();

        @Override
        public void onBytesReceived(int length, byte[] midiData) {
            for (int i = 0; i < length; ++i) {
                processByte(midiData[i]);
            }
        }

        private void processByte(int b) {
            if (b < 0) {
                // A byte widened to int is negative exactly for 0x80–0xFF. The arithmetic shift
                // keeps bits 4–6 in place: 0x93 becomes 1 (NOTE_ON) with channel 3, and any 0xFn
                // becomes 7 (NONE).
                midiState = MidiState.values()[b >> 4 & 0x07];
                if (midiState != MidiState.NONE) {
                    channel = b & 0x0f;
                    firstByte = -1;
                } else {
                    processSysByte((byte)b);
                }
            }
            // The status byte reaches this switch as well. Being negative, it leaves firstByte
            // below zero, so the next data byte still becomes the first byte: 0x93, 0x3C, 0x64
            // gives onNoteOn(channel 3, note 60, velocity 100).
            switch (midiState) {
                case NOTE_ON: {
                    if (firstByte < 0) {
                        firstByte = b;
                    }
                    else {
                        // Data bytes are 0..127, so this catches velocity 0, which is reported as
                        // note off.
                        if(b <= 0){
                            mPianoManager.onNoteOff(UsbMidiDevice.this, channel, firstByte, b);
                        }
                        else{
                            mPianoManager.onNoteOn(UsbMidiDevice.this, channel, firstByte, b);
                        }
                        firstByte = -1;
                    }
                    break;
                }
                case NOTE_OFF: {
                    if (firstByte < 0) {
                        firstByte = b;
                    }
                    else {
                        // The release velocity is passed through as received.
                        mPianoManager.onNoteOff(UsbMidiDevice.this, channel, firstByte, b);
                        firstByte = -1;
                    }
                    break;
                }
                case PROGRAM_CHANGE: {
                    // The status byte comes through here too; only the data byte is the program.
                    if (b >= 0) {
                        mPianoManager.onProgramChange(UsbMidiDevice.this, channel, b);
                    }
                    break;
                }
                // Pitch bend, poly touch and control change read their data in pairs so that
                // firstByte stays in step, but nothing is reported for them.
                case PITCH_BEND: {
                    if (firstByte < 0) {
                        firstByte = b;
                    }
                    else {
                        firstByte = -1;
                    }
                    break;
                }
                case POLY_TOUCH: {
                    if (firstByte < 0) {
                        firstByte = b;
                    }
                    else {
                        firstByte = -1;
                    }
                    break;
                }
                case CONTROL_CHANGE: {
                    if (firstByte < 0) {
                        firstByte = b;
                    }
                    else {
                        firstByte = -1;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Every byte also reaches the system parser; during SysEx midiState is NONE, so data
            // bytes are collected there. A system status byte arrives here a second time after the
            // call above, but F7 then finds sysState already NONE, so a SysEx is reported only
            // once.
            processSysByte((byte)b);
        }
        /**
         * Returns true only for real-time bytes. Those leave sysState unchanged, so they can
         * appear inside a SysEx without cutting it short.
         */
        private boolean processSysByte(byte b) {
            switch (b) {
                case (byte)0xf0: {
                    // A new F0 drops any unfinished body.
                    sysBuffer.reset();
                    sysState = SysState.SYSTEM_EXCLUSIVE;
                    break;
                }
                case (byte)0xf1: {
                    sysState = SysState.TIME_CODE;
                    break;
                }
                case (byte)0xf2: {
                    sysFirstByte = -1;
                    sysState = SysState.SONG_POSITION;
                    break;
                }
                case (byte)0xf3: {
                    sysState = SysState.SONG_SELECT;
                    break;
                }
                case (byte)0xf6: {
                    sysState = SysState.NONE;
                    break;
                }
                case (byte)0xf7: {
                    // Only a body that started with F0 is reported; a stray F7 only resets the
                    // state.
                    if (sysState == SysState.SYSTEM_EXCLUSIVE) {
                        Log.d("wsd", "system exclusive: " + Utils.toHexString(sysBuffer.toByteArray(), 0, sysBuffer.size()));
                        onSystemMessage(sysBuffer.toByteArray());
                    }
                    sysState = SysState.NONE;
                    break;
                }
                case (byte)0xf8:
                case (byte)0xfa:
                case (byte)0xfb:
                case (byte)0xfc:
                case (byte)0xfe:
                case (byte)0xff: {
                    return true;
                }
            }
            // Only data bytes (0..127) are collected, so a reported SysEx body never contains a
            // byte above 0x7F. The one-byte and two-byte system messages go back to NONE after
            // their first data byte.
            if (b >= 0) {
                switch (sysState) {
                    case SYSTEM_EXCLUSIVE: {
                        sysBuffer.write(b);
                        break;
                    }
                    case TIME_CODE: {
                        sysState = SysState.NONE;
                        break;
                    }
                    case SONG_POSITION: {
                        if (firstByte < 0) {
                            firstByte = b;
                        }
                        sysState = SysState.NONE;
                        break;
                    }
                    case SONG_SELECT: {
                        sysState = SysState.NONE;
                        break;
                    }
                    case NONE: {
                        break;
                    }
                }
            }
            return false;
        }

        /**
         * Bodies arrive without framing. Mode bodies must match exactly, the brightness body needs
         * at least one byte after its prefix, and the init reply must be exactly 7 bytes. Other
         * bodies are ignored.
         */
        private void onSystemMessage(byte[] message) {
            Log.d("wsd", "长度:"+message.length);
            if(Arrays.equals(MODE_OFFLINE, message)){//offline
                mCurrentMode = Constants.MODE_OFFLINE;
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
            }
            else if(Arrays.equals(MODE_ONLINE, message)){//online
                mCurrentMode = Constants.MODE_AUTO_PLAY;
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
            }
            else if(Arrays.equals(MODE_LEARNING, message)){//learning
                mCurrentMode = Constants.MODE_FOLLOW_LED;
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
            }
            else if(Arrays.equals(MODE_NORMAL_DEBUG, message)){//normal debug
                mCurrentMode = Constants.MODE_NORMAL_DEBUG;
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
            }
            else if(Arrays.equals(MODE_RAPID_DEBUG, message)){//rapid debug
                mCurrentMode = Constants.MODE_RAPID_DEBUG;
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
            }
            else if(Arrays.equals(MODE_UPGRADE, message)){//upgrade
                mCurrentMode = Constants.MODE_UPGRADE;
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
            }
            else if(Arrays.equals(MODE_NONSUPPORT, message)){//not support
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, Constants.MODE_NONSUPPORT);
            }
            // 0x7e, 0x7f, 0x0b (brightness)
            else if(message.length > ADJUST_BRIGHTNESS.length
                    && Arrays.equals(ADJUST_BRIGHTNESS, Arrays.copyOf(message, ADJUST_BRIGHTNESS.length))){
                // The level is the byte right after the prefix, 0..127 as collected.
                int brightness = message[ADJUST_BRIGHTNESS.length];
                mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_LED_BRIGHT, brightness);
            }
            // 0x7e, 0x7f, 0x01, 0x06, (固件版本号) (硬件版本号) (机器号)
            else if(message.length == 7 && Arrays.equals(SYSTEM_INIT_RESP, Arrays.copyOf(message,4))){
                // Example: body 7e 7f 01 06 03 02 05 gives firmware 3, hardware 2 and device id 5.
                mFirmwareVersion = message[4];
                mHardwareVersion = message[5];
                mDeviceID = message[6];
                Log.d("wsd", "delay time: " + mInitDelayTime);
                // Stops further SYSTEM_INIT retries before reporting success.
                mMcuMsgHandler.removeCallbacks(mInitRunnable);
                sendConnectStateMessage(Constants.CMD_USB_CONNECTED);
            }
        }
    }
    // *********************************** usb data decoder ***********************************

    // *********************************** usb data encoder ***********************************
    class UsbMidiEncoder implements Encoder {
        /**
         * Accumulates encoded packets between beginBlock and endBlock, so that endBlock can write
         * them in one transfer.
         */
        private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        private boolean inBlock = false;
        /**
         * Next free byte in outBuffer. Each packet written adds exactly 4 bytes, so this value is
         * a multiple of 4.
         */
        private int writeIndex = 0;
        /**
         * Sized to the OUT endpoint's max packet size, a multiple of 4, so transferIfFull sees it
         * fill exactly at a packet boundary.
         */
        private byte[] outBuffer;

        public UsbMidiEncoder() {
            outBuffer = new byte[mOutputEndpoint.getMaxPacketSize()];
        }

        @Override
        public void onNoteOff(int channel, int note, int velocity) {
            write(Constants.NOTE_OFF, channel, note, velocity);
        }

        @Override
        public void onNoteOn(int channel, int note, int velocity) {
            write(Constants.NOTE_ON, channel, note, velocity);
        }

        @Override
        public void onProgramChange(int channel, int program) {
            // 0xC0 is the program-change status; the channel is ORed in by firstByte().
            write(0xc0, channel, program);
        }

        @Override
        public void onSystemMessage(byte... message) {
            // Frames the body as F0 body F7, so a 3-byte mode body becomes 5 bytes and goes out in
            // one writeBytes call.
            byte[] data = new byte[message.length + 2];
            data[0] = (byte)0xf0;
            data[data.length - 1] = (byte)0xf7;
            System.arraycopy(message, 0, data, 1, message.length);
            writeBytes(data);
        }

        @Override
        public boolean beginBlock() {
            // Discards anything left from an earlier block.
            outputStream.reset();
            inBlock = true;
            return true;
        }

        @Override
        public void endBlock() {
            if (!inBlock) {
                throw new IllegalStateException("Not in block mode");
            }
            Log.d("wsd", "sent:" + Utils.toHexString(outputStream.toByteArray(), 0, outputStream.size()));
            inBlock = false;
            // Writes the whole block in one transfer, whatever its length. Unlike transfer(), this
            // path also sends for UNKNOWN devices.
            if (mDeviceType == Constants.DeviceType.PIANO_INNOPLAY_STICK) {
                ByteBuffer bb = ByteBuffer.wrap(outputStream.toByteArray());
                if (getOutRequest().queue(bb, outputStream.size()))
                    mUsbConnection.requestWait();
            }
            else {
                mUsbConnection.bulkTransfer(mOutputEndpoint, outputStream.toByteArray(), outputStream.size(), 0);
            }
        }

        private byte firstByte(int cat, int channel) {
            // Keeps only the low 4 bits of the channel: status 0xC0 with channel 3 gives 0xC3, and
            // channel 17 gives 0xC1.
            return (byte)((cat | (channel & 0x0f)) & 0xff);
        }

        private void write(int status, int channel, int data) {
            writeBytes(firstByte(status, channel), (byte)data);
        }
        private void write(int status, int channel, int data1, int data2) {
            writeBytes(firstByte(status, channel), (byte)data1, (byte)data2);
        }

        /**
         * Synchronized because the reader thread writes acknowledgements through the same
         * outBuffer while other callers send notes. It returns without sending once the connection
         * has been closed.
         */
        private synchronized void writeBytes(byte... bytes) {
            if (mUsbConnection == null) {
                return;
            }
            // split into chunks that start at a status byte; data bytes and
            // the SysEx end byte stay in the current chunk
            final byte sysExEnd = (byte)0xF7;
            final int buflen = bytes.length;
            int i = 0;
            while (i < buflen) {
                int j = i + 1;
                // A chunk runs until the next negative byte, but F7 stays in the current chunk. So
                // "F0 a b c F7" is one chunk, while "90 3C 64 80 3C 00" splits into two chunks at
                // 0x80.
                while (j < buflen && (bytes[j] == sysExEnd || bytes[j] >= 0)) {
                    j++;
                }
                processChunk(bytes, i, j);
                i = j;
            }
            // Flushes any partly filled buffer at the end of every call, so nothing waits for
            // later writes; in block mode the partial buffer goes to outputStream instead.
            transfer();
        }

        private void processChunk(byte[] bytes, int offset, int limit) {
            final int firstByte = bytes[offset];
            final int category = (firstByte >> 4) & 0x0f;
            // Channel messages of the exact table length take the direct path below. System
            // chunks, chunks that start with a data byte, and channel chunks of the wrong length
            // are handled here.
            if (category < 0x08 || category >= 0x0f || limit - offset != midiPayloadSize[category]) {
                if (category == 0x0f) {
                    int remain = limit - offset;
                    // A lone system byte such as F6, or a bare F0, produces no packet.
                    if (remain < 2) {
                        return;
                    }
                    if (remain > 3) {
                        // Longer SysEx is cut into CIN 4 packets of 3 bytes, leaving 1–3 bytes for
                        // the final packet. For "F0 a b c F7" (5 bytes): cnt is 2, one CIN 4
                        // packet carries F0 a b, then CIN 6 carries c F7 0. For "F0 a b c d F7" (6
                        // bytes): cnt is 0, so CIN 4 carries F0 a b and CIN 7 carries c d F7.
                        final int cnt = remain % 3;
                        final int stop = limit - (cnt == 0 ? 3 : cnt);
                        // 4, 5, 6
                        while (offset < stop) {
                            outBuffer[writeIndex++] = 0x4;
                            outBuffer[writeIndex++] = bytes[offset++];
                            outBuffer[writeIndex++] = bytes[offset++];
                            outBuffer[writeIndex++] = bytes[offset++];
                            transferIfFull();
                        }
                        if (cnt == 1) {
                            // 5
                            outBuffer[writeIndex++] = 5;
                            outBuffer[writeIndex++] = bytes[offset++];
                            outBuffer[writeIndex++] = 0;
                            outBuffer[writeIndex++] = 0;
                        }
                        else if (cnt == 2) {
                            // 6
                            outBuffer[writeIndex++] = 6;
                            outBuffer[writeIndex++] = bytes[offset++];
                            outBuffer[writeIndex++] = bytes[offset++];
                            outBuffer[writeIndex++] = 0;
                        }
                        else if (cnt == 0) {
                            // 7
                            outBuffer[writeIndex++] = 7;
                            outBuffer[writeIndex++] = bytes[offset++];
                            outBuffer[writeIndex++] = bytes[offset++];
                            outBuffer[writeIndex++] = bytes[offset++];
                        }
                        transferIfFull();
                    }
                    else {
                        // Short frames fit one packet: "F0 F7" goes out as CIN 6 and "F0 x F7" as
                        // CIN 7, with unused bytes zeroed.
                        int cat = 0;
                        switch (remain) {
                            case 2: cat = 6; break; // 6
                            case 3: cat = 7; break; // 7
                        }
                        outBuffer[writeIndex++] = (byte) cat;
                        outBuffer[writeIndex++] = bytes[offset++];
                        outBuffer[writeIndex++] = bytes[offset++];
                        outBuffer[writeIndex++] = remain == 3 ? bytes[offset++] : 0;
                        transferIfFull();
                    }
                }
                else {
                    // Each byte goes out alone in a CIN 0xF single-byte packet, with two zero
                    // bytes of padding.
                    while (offset < limit) {
                        outBuffer[writeIndex++] = (byte) 0xf;
                        outBuffer[writeIndex++] = bytes[offset++];
                        outBuffer[writeIndex++] = 0;
                        outBuffer[writeIndex++] = 0;
                        transferIfFull();
                    }
                }
            }
            else {
                // NOTE:
                // Cin 意义:
                // 0 杂项功能
                // 1 外部事件
                // 0x2 表示:2bytes 系统Common 如MIDI TC，SongSelect
                // 0x3 表示3bytes 系统Common 如SPP
                // 0x04 sysex开始或者3bytes的sysexContinue
                // 0x05 表示1byte 系统Common 如TuneRequest或sysex single byte
                // 0x06 表示sysex以2byte结束
                // 0x07 表示sysex以3byte结束
                // 0x08 表示note off
                // 0x09 表示note on
                // 0x0A 表示多点触控
                // 0x0B 控制变化
                // 0x0C 程序变化
                // 0x0D 通道触感
                // 0x0E 弹性变化
                // 0x0F 表示1byte数据
                outBuffer[writeIndex++] = (byte) category;
                while (offset < limit) {
                    outBuffer[writeIndex++] = bytes[offset++];
                }
                // Pads to 4 bytes: program change C3 05 becomes 0C C3 05 00.
                while ((writeIndex & 3) != 0) {
                    outBuffer[writeIndex++] = 0;
                }
                transferIfFull();
            }
        }

        private void transferIfFull() {
            // Called after each packet. Since packets are 4 bytes and the buffer length is a
            // multiple of 4, the buffer reaches its length exactly and never overruns.
            if (writeIndex >= outBuffer.length) {
                transfer();
            }
        }
        private void transfer() {
            // In block mode the packets are only appended, and endBlock writes them later.
            if (inBlock) {
                outputStream.write(outBuffer, 0, writeIndex);
            }
            else {
                Log.d("wsd", "sent:" + Utils.toHexString(outBuffer, 0, writeIndex));
                // For UNKNOWN devices nothing is written, but the buffer is still emptied below.
                if (mDeviceType != Constants.DeviceType.UNKNOWN) {
                    if (mDeviceType == Constants.DeviceType.PIANO_INNOPLAY_STICK) {
                        // The INNOPLAY stick is written to with a queued request, which is reaped
                        // before outBuffer is filled again and the request queued anew.
                        // Other known devices use a blocking bulk write with no timeout.
                        ByteBuffer bb = ByteBuffer.wrap(outBuffer);
                        // The write queues only writeIndex bytes of the wrapped buffer, and
                        // requestWait blocks until a queued request completes.
                        if (getOutRequest().queue(bb, writeIndex))
                            mUsbConnection.requestWait();
                    }
                    else {
                        mUsbConnection.bulkTransfer(mOutputEndpoint, outBuffer, writeIndex, 0);
                    }
                }
                // else ignore
            }
            // Reset in every branch, so the next packet starts at the front of the buffer.
            writeIndex = 0;
        }
    }
    // *********************************** usb data encoder ***********************************
}

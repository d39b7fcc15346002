/*
 * Keeps one shared list of connected piano channels, Bluetooth or USB, and uses each channel's
 * list position as the index that callers pass to send notes and parameters and to register MIDI
 * receivers. Devices are opened with the internal handler, and they report their connection state
 * back through it. Only a connected message adds a device to the list, and only a disconnected
 * message removes it, after which the receivers keyed by later indexes are moved down to match. A
 * broadcast receiver, registered in start() and removed in stop(), handles USB permission results,
 * attach events and detach events. Devices pass incoming MIDI and raw I/O back through the public
 * on* methods, which look up the sender's index.
 */
package com.brabevia.xlgq.piano;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabevia.xlgq.piano.bluetooth.custom.BTPianoDevice;
import com.brabevia.xlgq.piano.common.IDevice;
import com.brabevia.xlgq.piano.receiver.ConnectionListener;
import com.brabevia.xlgq.piano.receiver.MidiReceiver;
import com.brabevia.xlgq.piano.usb.midi.UsbMidiDevice;
import com.brabevia.xlgq.piano.utils.Constants;
import com.brabevia.xlgq.piano.utils.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * sdk communication module
 */
public class PianoManager {

    /**
     * Created lazily by getInstance; the context of the first call is kept for the life of the
     * instance.
     */
    private static PianoManager sSdkManager;
    private Context mContext;

    private UsbManager mUsbManager;

    /**
     * The position in this list is the channel index used by every index-taking method and by the
     * keys of mMidiReceivers, so removing an entry renumbers every later channel.
     */
    private ArrayList<IDevice> mChannels;

    private BroadcastReceiver mUsbReceiver;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the manager, so state
     * changes are applied to mChannels on that thread.
     */
    private Handler mInnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // bluetooth state messages
                case Constants.CMD_BLUETOOTH_CONNECTED:
                case Constants.CMD_BLUETOOTH_DISCONNECTED:
                case Constants.CMD_BLUETOOTH_CONNECTFAILED:
                case Constants.CMD_BLUETOOTH_CONNECTING:
                    // CONNECTING and CONNECTFAILED are routed here too; they leave mChannels
                    // unchanged and reach the listener with index -1.
                    handleBTStateChanged(msg.what, (IDevice) msg.obj);
                    break;
                // usb state messages
                case Constants.CMD_USB_CONNECTED:
                case Constants.CMD_USB_DISCONNECTED:
                case Constants.CMD_USB_CONNECTFAILED:
                    handleUsbStateChanged(msg.what, (IDevice) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keyed by channel index rather than by device, so the keys must be shifted whenever a channel
     * leaves the list.
     */
    private ConcurrentMap<Integer, MidiReceiver> mMidiReceivers;
    private ConnectionListener mConnectionListener;
    private OnIOListener mIOListener;

    private PianoManager(Context context) {
        mContext = context;
        mChannels = new ArrayList<IDevice>();
        mMidiReceivers = new ConcurrentHashMap<Integer, MidiReceiver>();

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public static PianoManager getInstance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (sSdkManager == null)
            sSdkManager = new PianoManager(context);
        return sSdkManager;
    }

    @SuppressLint("NewApi")
    private void requestPermission() {
        // Handles at most one device per call: the loop breaks after the first device that passes
        // isSupported, whether it was opened or only asked for permission.
        Map<String, UsbDevice> devices = mUsbManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            if (!isSupported(device))
                continue;
            if (mUsbManager.hasPermission(device)) {
                openUsbDevice(device);
            } else {
                Intent intent = new Intent(Constants.ACTION_USB_PERMISSION);
                // With permission asked for, the outcome arrives later as the
                // ACTION_USB_PERMISSION broadcast handled in registerUsbReceiver, which opens the
                // device if it was granted.
                PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mUsbManager.requestPermission(device, pi);
            }
            break;
        }
    }

    /**
     * Reuses a UsbMidiDevice already in the channel list that matches the device; otherwise a new
     * one is built around the internal handler. A new instance joins mChannels only once a
     * CMD_USB_CONNECTED message reaches that handler.
     */
    private void openUsbDevice(UsbDevice device) {
        UsbMidiDevice usbMidiDevice = null;
        for (IDevice channel : mChannels) {
            if (!(channel instanceof UsbMidiDevice))
                continue;
            if (channel.match(device)) {
                usbMidiDevice = (UsbMidiDevice) channel;
                break;
            }
        }
        if (usbMidiDevice == null)
            usbMidiDevice = new UsbMidiDevice(mContext, this, mInnerHandler, device);
        // Skipping open() when the device is already connected means a repeated permission grant
        // or connectViaUSB call does not open the same channel twice.
        if (!usbMidiDevice.isConnected())
            usbMidiDevice.open();
    }

    /**
     * Closes only the first matching USB channel; the channel stays in mChannels until a
     * CMD_USB_DISCONNECTED message removes it.
     */
    private void closeUsbDevice(UsbDevice device) {
        for (IDevice channel : mChannels) {
            if (!(channel instanceof UsbMidiDevice))
                continue;
            UsbMidiDevice usbMidiDevice = (UsbMidiDevice) channel;
            if (usbMidiDevice.match(device)) {
                usbMidiDevice.close();
                break;
            }
        }
    }

    private void registerUsbReceiver() {
        // The null check makes repeated start() calls register only once; unregisterUsbReceiver
        // clears the field so that a later start() registers again.
        if (mUsbReceiver != null)
            return;

        mUsbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null)
                    return;
                // isSupported returns true for every device, so this check never filters anything
                // here.
                if (!isSupported(device))
                    return;

                String action = intent.getAction();
                if (Constants.ACTION_USB_PERMISSION.equals(action)) {
                    Log.d("wsd", "granted permission...");
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        openUsbDevice(device);
                    } else {
                        notifyNoPermission(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    notifyDeviceAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // The listener is told of the detach before the channel is closed, while the
                    // device is still in the channel list.
                    notifyDeviceDetach(device);
                    closeUsbDevice(device);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        mContext.registerReceiver(mUsbReceiver, filter);

        Log.d("wsd", "registerUsbReceiver...");
    }

    private void unregisterUsbReceiver() {
        if (mUsbReceiver != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;

            Log.d("wsd", "unregisterUsbReceiver...");
        }
    }

    /**
     * connect the target bluetooth
     *
     * @param addr bluetooth mac address
     */
    public void connectViaBT(String addr) {
        // Each call builds a fresh BTPianoDevice; it becomes a channel only when it posts
        // CMD_BLUETOOTH_CONNECTED to the internal handler.
        BTPianoDevice piano = new BTPianoDevice(mContext, this);
        piano.start(mInnerHandler);
        piano.connectDevice(addr);
    }

    /**
     * connect the first compatible USB equipment
     */
    public void connectViaUSB() {
        requestPermission();
    }

    /**
     * disconnect bluetooth or usb equipment
     *
     * @param index channel index
     */
    public void disconnect(int index) {
        // An index at or past the list size is ignored. Closing does not remove the entry here;
        // removal waits for the device's disconnected message.
        if (mChannels.size() <= index)
            return;
        IDevice device = mChannels.get(index);
        if (device != null)
            device.close();
    }

    public void disconnectAll() {
        for (IDevice device : mChannels) {
            if (device != null)
                device.close();
        }
    }

    /**
     * the function should be called in activity's onStart
     */
    public void start() {
        registerUsbReceiver();
    }

    /**
     * the function should be called in activity's onStop
     */
    public void stop() {
        unregisterUsbReceiver();
    }

    /**
     * Passing null removes the receiver for that index; shiftMidiReceivers relies on this to clear
     * slots whose source had no receiver.
     */
    public void setMidiReceiver(int index, MidiReceiver midiReceiver) {
        if (midiReceiver != null)
            mMidiReceivers.put(index, midiReceiver);
        else
            mMidiReceivers.remove(index);
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
    }

    public void noteOn(int index, int channel, int note, int velocity) {
        if (mChannels.size() <= index)
            return;
        IDevice device = mChannels.get(index);
        if (device != null && device.isConnected())
            device.noteOn(channel, note, velocity);
    }

    public void noteOff(int index, int channel, int note, int velocity) {
        if (mChannels.size() <= index)
            return;
        IDevice device = mChannels.get(index);
        if (device != null && device.isConnected())
            device.noteOff(channel, note, velocity);
    }

    public void setParameter(int index, int param, int value) {
        if (mChannels.size() <= index)
            return;
        IDevice device = mChannels.get(index);
        if (device != null && device.isConnected())
            device.setParameter(param, value);
    }

    public int getParameter(int index, int param) {
        // -1 stands for both an out-of-range index and a channel that is not connected, so callers
        // cannot tell these apart from the return value.
        if (mChannels.size() <= index)
            return -1;
        IDevice device = mChannels.get(index);
        if (device != null && device.isConnected())
            return device.getParameter(param);
        return -1;
    }

    public String getVersion(int index, int param) {
        // Returns "unknown" under the same conditions in which getParameter returns -1.
        if (mChannels.size() <= index)
            return "unknown";
        IDevice device = mChannels.get(index);
        if (device != null && device.isConnected())
            return device.getVersion(param);
        return "unknown";
    }

    public Constants.DeviceType getDeviceType(int index) {
        Constants.DeviceType type = Constants.DeviceType.UNKNOWN;
        if (index < mChannels.size()) {
            IDevice device = mChannels.get(index);
            if (device != null && device.isConnected())
                type = device.getDeviceType();
        }
        return type;
    }


    protected void notifyDeviceAttach(UsbDevice device) {
        if (mConnectionListener != null)
            mConnectionListener.onDeviceAttach(device);
    }

    protected void notifyDeviceDetach(UsbDevice device) {
        if (mConnectionListener != null)
            mConnectionListener.onDeviceDetach(device);
    }

    protected void notifyNoPermission(UsbDevice device) {
        if (mConnectionListener != null)
            mConnectionListener.onNoPermission(device);
    }

    private void handleUsbStateChanged(int stateCode, IDevice device) {
        Logger.d("handleUsbStateChanged:" + stateCode);

        // result stays -1 for CMD_USB_CONNECTFAILED, and the listener is still called with that
        // value.
        int result = -1;
        if (stateCode == Constants.CMD_USB_CONNECTED) {
            mChannels.add(device);
            // indexOf gives the first occurrence, so a newly appended device's index is size()-1
            // unless the same device is already in the list.
            result = mChannels.indexOf(device);
        } else if (stateCode == Constants.CMD_USB_DISCONNECTED) {
            // The index is taken before removal so the listener learns which channel went away;
            // after remove() later channels shift down by one, and their receivers with them.
            result = mChannels.indexOf(device);
            mChannels.remove(device);
        }

        if (mConnectionListener != null) {
            mConnectionListener.onUsbConnectState(result, stateCode);
        }
        // The shift runs after the listener call, so the listener still sees the old receiver
        // mapping, and it is skipped when the device was not in the list (result -1).
        if (stateCode == Constants.CMD_USB_DISCONNECTED && result >= 0)
            shiftMidiReceivers(result);
    }

    private void handleBTStateChanged(int stateCode, IDevice device) {
        // Mirrors handleUsbStateChanged; CONNECTING and CONNECTFAILED both report -1.
        int result = -1;
        if (stateCode == Constants.CMD_BLUETOOTH_CONNECTED) {
            mChannels.add(device);
            result = mChannels.indexOf(device);
        } else if (stateCode == Constants.CMD_BLUETOOTH_DISCONNECTED) {
            result = mChannels.indexOf(device);
            mChannels.remove(device);
        }

        if (mConnectionListener != null) {
            mConnectionListener.onBluetoothConnectState(result, stateCode);
        }
        if (stateCode == Constants.CMD_BLUETOOTH_DISCONNECTED && result >= 0)
            shiftMidiReceivers(result);
    }

    /**
     * Moves the receivers of the channels after a removed one down one place, as the channels
     * themselves moved; runs after the listener has dropped the removed channel's receiver.
     */
    private void shiftMidiReceivers(int removed) {
        // Example: channels [A,B,C] with receivers at 0,1,2, and B disconnects, so removed=1 and
        // the list becomes [A,C] of size 2. The loop runs once for i=2 and moves C's receiver from
        // key 2 to key 1. The key 1 entry of B is overwritten, or removed if key 2 held none.
        for (int i = removed + 1; i <= mChannels.size(); i++) {
            setMidiReceiver(i - 1, mMidiReceivers.get(i));
        }
        // Drops the old last key, which after the shift is a duplicate (key 2 in the example
        // above).
        mMidiReceivers.remove(mChannels.size());
    }

    public void onNoteOff(IDevice device, int channel, int note, int velocity) {
        // A device not in the channel list gives index -1, which finds a receiver only if one was
        // registered under -1.
        int index = mChannels.indexOf(device);
        MidiReceiver midiReceiver = mMidiReceivers.get(index);
        if (midiReceiver != null) {
            midiReceiver.onNoteOff(channel, note, velocity);
        }
    }

    public void onNoteOn(IDevice device, int channel, int note, int velocity) {
        int index = mChannels.indexOf(device);
        MidiReceiver midiReceiver = mMidiReceivers.get(index);
        if (midiReceiver != null) {
            midiReceiver.onNoteOn(channel, note, velocity);
        }
    }

    public void onProgramChange(IDevice device, int channel, int program) {
        int index = mChannels.indexOf(device);
        MidiReceiver midiReceiver = mMidiReceivers.get(index);
        if (midiReceiver != null) {
            midiReceiver.onProgramChange(channel, program);
        }
    }

    public void onSystemMessage(IDevice device, int channel, int code) {
        int index = mChannels.indexOf(device);
        MidiReceiver midiReceiver = mMidiReceivers.get(index);
        if (midiReceiver != null) {
            midiReceiver.onSystemMessage(channel, code);
        }
    }

    public void onCustomMessage(IDevice device, int channel, int code) {
        int index = mChannels.indexOf(device);
        MidiReceiver midiReceiver = mMidiReceivers.get(index);
        if (midiReceiver != null) {
            midiReceiver.onCustomMessage(channel, code);
        }
    }

    public void setIOListener(OnIOListener listener) {
        mIOListener = listener;
    }

    /**
     * Raw bytes are passed to the single I/O listener without any index lookup, so the listener
     * cannot tell which channel they came from.
     */
    public void onInput(byte[] data) {
        if (mIOListener != null)
            mIOListener.onInput(data);
    }

    public void onOutput(byte[] data) {
        if (mIOListener != null)
            mIOListener.onOutput(data);
    }

    /**
     * Returns true for every device, so the checks in requestPermission and the broadcast receiver
     * accept any USB device.
     */
    private boolean isSupported(UsbDevice device) {
        return true;
    }

    public interface OnIOListener {
        void onInput(byte[] data);

        void onOutput(byte[] data);
    }
}

package com.brabevia.xlgq.piano.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.brabevia.xlgq.piano.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB MIDI piano (a device, not rebuilt here), plugged into Robolectric's
 * UsbManager. It is the other end of the app's connection (through PianoConnectionShadow and
 * PianoRequestShadow): it reads the host's USB-MIDI packets, answers the init SysEx
 * 7E 7F 0C 0D with 7E 7F 01 06 firmware hardware id and a mode SysEx 7E 7F 0n by sending the same
 * mode back, keeps every message it received, and plays keys.
 */
public class StandInPiano {

    public enum Kind {
        WORLDE(536, 12545), STICK(3727, 6), UNKNOWN(4660, 22136);

        final int vendorId;
        final int productId;

        Kind(int vendorId, int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }
    }

    /** Milliseconds before what the piano sends can be read, as on a real bus. */
    private static final int LATENCY = 10;

    /** The piano a new connection reaches. */
    static volatile StandInPiano plugged;

    public final UsbDevice device;
    public boolean answersInit = true;
    public int firmware = 3;
    public int hardware = 2;
    public int deviceId = 7;

    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private final ByteArrayOutputStream sysEx = new ByteArrayOutputStream();
    private final List<String> received = new ArrayList<>();
    private boolean pluggedIn;
    private boolean delivering;
    private int traffic;
    private long readyAt;

    public StandInPiano(Kind kind) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface midi = new UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "piano", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{midi});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", kind.vendorId, kind.productId, 0, 0, 0,
                "stand-in", kind.name(), "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, true, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
    }

    /** Plugs the piano in, with or without the app's permission, and announces it. */
    public StandInPiano plugIn(boolean allowed) {
        synchronized (this) {
            pluggedIn = true;
        }
        plugged = this;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, allowed);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    public void unplug() {
        synchronized (this) {
            pluggedIn = false;
            toHost.clear();
            notifyAll();
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void press(int note, int velocity) {
        send(0x09, 0x90, note, velocity);
    }

    public void release(int note) {
        send(0x08, 0x80, note, 0);
    }

    public void changeProgram(int program) {
        send(0x0C, 0xC0, program, 0);
    }

    /** Every note packet ("09 92 3C 64") and whole SysEx ("F0 7E 7F 0C 0D F7") received, in order. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Waits, a second at most, until the app has read and handled all that the piano sent. */
    public synchronized void awaitQuiet() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        while ((!toHost.isEmpty() || delivering) && System.currentTimeMillis() < end) {
            wait(20);
        }
    }

    /** How many transfers have gone either way. */
    public synchronized int traffic() {
        return traffic;
    }

    /** A bulk IN read: the pending packets, or -1 after a short wait when there are none ready. */
    synchronized int read(byte[] buffer, int length) {
        delivering = false;
        notifyAll();
        long now = System.currentTimeMillis();
        long end = now + 20;
        try {
            while ((toHost.isEmpty() || now < readyAt) && now < end) {
                wait(Math.max(1, (toHost.isEmpty() ? end : Math.min(end, readyAt)) - now));
                now = System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (toHost.isEmpty() || now < readyAt || !pluggedIn) {
            return -1;
        }
        int count = 0;
        while (!toHost.isEmpty() && count + 4 <= length) {
            System.arraycopy(toHost.poll(), 0, buffer, count, 4);
            count += 4;
        }
        delivering = true;
        traffic++;
        return count;
    }

    /** A write of the host's USB-MIDI packets. */
    synchronized int write(byte[] data, int length) {
        if (!pluggedIn) {
            return -1;
        }
        traffic++;
        for (int i = 0; i + 4 <= length; i += 4) {
            int cin = data[i] & 0x0f;
            if (cin == 4) {
                sysEx.write(data, i + 1, 3);
            } else if (cin >= 5 && cin <= 7) {
                sysEx.write(data, i + 1, cin - 4);
                onSysEx(sysEx.toByteArray());
                sysEx.reset();
            } else if (cin == 8 || cin == 9) {
                received.add(Utils.toHexString(data, i, 4));
            }
        }
        return length;
    }

    private void onSysEx(byte[] message) {
        received.add(Utils.toHexString(message, 0, message.length));
        String payload = Utils.toHexString(message, 1, message.length - 2);
        if (payload.equals("7E 7F 0C 0D") && answersInit) {
            sendSysEx(0x7e, 0x7f, 0x01, 0x06, firmware, hardware, deviceId);
        } else if (payload.matches("7E 7F 0[0-5]")) {
            sendSysEx(0x7e, 0x7f, message[3]);
        }
    }

    private synchronized void sendSysEx(int... payload) {
        int[] message = new int[payload.length + 2];
        message[0] = 0xf0;
        System.arraycopy(payload, 0, message, 1, payload.length);
        message[message.length - 1] = 0xf7;
        int i = 0;
        for (; message.length - i > 3; i += 3) {
            send(0x04, message[i], message[i + 1], message[i + 2]);
        }
        int last = message.length - i;
        send(4 + last, message[i], last > 1 ? message[i + 1] : 0, last > 2 ? message[i + 2] : 0);
    }

    private synchronized void send(int cin, int b1, int b2, int b3) {
        toHost.add(new byte[]{(byte) cin, (byte) b1, (byte) b2, (byte) b3});
        readyAt = System.currentTimeMillis() + LATENCY;
        notifyAll();
    }
}

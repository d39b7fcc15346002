/*
 * Holds the shared constants of the piano code: a device-type enum, Bluetooth and USB event codes,
 * broadcast action strings, packet header and id bytes, vendor and product ids, property bit
 * flags, mode numbers, and a lookup table. The only code that runs is the static initializer that
 * fills that table once.
 */
package com.brabevia.xlgq.piano.utils;

import java.util.LinkedHashMap;

public class Constants {

    public static enum DeviceType{
        PIANO_WORLDE,
        PIANO_INNOPLAY_STICK,
        PIANO_MIDI,
        UNKNOWN,
        NONE
    }

    public static final String PIANO_CONNECT_BROADCAST_SENDER = "PIANO_CONNECT_BROADCAST_SENDER";
    /**
     * Bluetooth codes run 1001 to 1006 and USB codes 1011 to 1015, so a code alone tells which
     * transport it came from.
     */
    public static final int CMD_BLUETOOTH_CONNECTED = 1001;
    public static final int CMD_BLUETOOTH_DISCONNECTED = 1002;
    public static final int CMD_BLUETOOTH_CONNECTFAILED = 1003;
    public static final int CMD_BLUETOOTH_CONNECTING = 1004;
    public static final int CMD_BLUETOOTH_READ = 1005;
    public static final int CMD_BLUETOOTH_WRITE = 1006;


    public static final int CMD_USB_CONNECTED = 1011;
	public static final int CMD_USB_DISCONNECTED = 1012;
    public static final int CMD_USB_CONNECTFAILED = 1013;
    public static final int CMD_USB_READ = 1014;
    public static final int CMD_USB_WRITE = 1015;


    public static final String ACTION_PIANO_DISCONNECT = "com.innoplay.piano.ACTION_PIANO_DISCONNECT";
    public static final String ACTION_USB_PERMISSION = "com.android.innoplay.USB_PERMISSION";

    public static final String UPGRADE_NAME = "SPPLEDemoLite_HW16_FW17_20151109.txt";
    /**
     * 0x90 and 0x80 are the MIDI note-on and note-off status values with the channel nibble at
     * zero.
     */
    public static final int NOTE_ON = 0x90;// 音键按下
    public static final int NOTE_OFF = 0x80;	// 音键弹起

    /**
     * Six two-digit hex groups (12 characters) plus five separators give 17.
     */
    public static final int ADDRESS_LENGTH = 17;// MacAddress 17位长度

    public static final int INTERVEL_TIME = 20;// ms

    public static final byte ID_NOTE = 0x00;
    public static final byte ID_LED = 0x01;
    public static final byte ID_MODE = 0x02;
    public static final byte ID_SYS = 0x03;

    /**
     * 0xa5 is 165, above the byte maximum of 127, so it needs the cast and is stored as -91; 0x5a
     * (90) fits without one.
     */
    public static final byte REQ_HEADER = (byte) 0xa5;// 请求包头
    public static final byte RESP_HEADER = 0x5a;// 应答包头

    /**
     * The final keyword fixes only the reference; entries come from the static block below, and
     * LinkedHashMap keeps their insertion order, so iteration runs from key 0xa9 up to 0xff.
     */
    public static final LinkedHashMap<Integer, Integer> rateMapping = new LinkedHashMap<Integer, Integer>();

    public static final int VENDER_ID_WORLDE = 0x0218;
    public static final int VENDER_ID_INNOPLAY = 0x0E8F;
    public static final int PRODUCT_ID_DEMO1 = 0x7FF0;
    public static final int PRODUCT_ID_INNOPLAY = 0x0006;

    public static final int VENDER_ID_DEMO1 = 0xC817;
    public static final int PRODUCT_ID_WORLDE  = 0x3101;
    public static final int PINAO_NUM = 12;
    /**
     * Each TYPE_ value is a distinct single bit, so they combine with | and are tested with &; for
     * example TYPE_LED | TYPE_MODE is 2 | 4 = 6, and TYPE_NONE (0) sets no bit.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LED_BRIGHT = 1;
    public static final int TYPE_LED = 1 << 1;
    public static final int TYPE_MODE = 1 << 2;
    public static final int TYPE_POWER = 1 << 3;
    public static final int TYPE_PITCH = 1 << 4;
    public static final int TYPE_MODULATION = 1 << 5;
    public static final int TYPE_SELECT_BTN = 1 << 6;

    public static final int TYPE_MODE_BTN = 1 << 7;

    public static final int TYPE_KEYAMOUNT = 1 << 8;
    public static final int TYPE_HARDWARE = 1 << 9;	// 硬件版本
    public static final int TYPE_FIRMWARE = 1 << 10;// 固件版本
    public static final int TYPE_DEVICE_ID = 1 << 11;// DeviceId


    public static final int MODE_NONSUPPORT = 16;
    public static final int MODE_OFFLINE = 1;
    public static final int MODE_AUTO_PLAY = 2;
    public static final int MODE_FOLLOW_LED = 3;
    public static final int MODE_RAPID_DEBUG = 4;
    public static final int MODE_NORMAL_DEBUG = 5;
    public static final int MODE_UPGRADE = 6;


    static{
        // Runs once at class initialization: 21 strictly increasing keys map to 0 through 100 in
        // steps of 5, and get on an unlisted key returns null.
        rateMapping.put(0xa9, 0);
        rateMapping.put(0xae, 5);
        rateMapping.put(0xb0, 10);
        rateMapping.put(0xb1, 15);
        rateMapping.put(0xb2, 20);
        rateMapping.put(0xb3, 25);
        rateMapping.put(0xb4, 30);
        rateMapping.put(0xb5, 35);
        rateMapping.put(0xb6, 40);
        rateMapping.put(0xb7, 45);
        rateMapping.put(0xb8, 50);
        rateMapping.put(0xba, 55);
        rateMapping.put(0xbc, 60);
        rateMapping.put(0xbe, 65);
        rateMapping.put(0xc1, 70);
        rateMapping.put(0xc3, 75);
        rateMapping.put(0xc6, 80);
        rateMapping.put(0xc9, 85);
        rateMapping.put(0xcc, 90);
        rateMapping.put(0xd1, 95);
        rateMapping.put(0xff, 100);
    }
}

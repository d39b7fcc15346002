package com.brabevia.xlgq.piano.utils;

import java.util.Map;

public class Utils {

    /**
     * Two upper-case hex digits, e.g. 0x05 gives "05" and 0x82 gives "82".
     */
    public static String toHexString(byte b) {
        // b & 0xff is the unsigned value 0 to 255, so (byte) 0x82, which is -126, prints as 82.
        return String.format("%02X", b & 0xff);
    }

    /**
     * The bytes from offset on, as hex text separated by spaces, for the logs.
     */
    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // Reads data[offset] up to data[offset + length - 1]; a range past the end throws, and
        // length 0 gives "".
        for (int i = offset; i < offset + length; i++) {
            sb.append(toHexString(data[i])).append(' ');
        }
        // trim drops the space left after the last byte.
        return sb.toString().trim();
    }

    /**
     * A string of 0 and 1 digits to its byte, e.g. "0101" gives 5 and "10000001" gives 0x81.
     */
    public static byte BitToByte(String bits) {
        // The cast keeps only the low eight bits, so "100000001" (257) gives 1; empty or
        // non-binary text throws NumberFormatException.
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * A raw battery value to its percent: the percent of the largest listed raw value not above
     * it, 0 below the table.
     */
    public static int getRate(int raw) {
        // Without a match the result stays 0, e.g. 0x10 and 0xa9 both give 0.
        int rate = 0;
        for (Map.Entry<Integer, Integer> entry : Constants.rateMapping.entrySet()) {
            // This break is correct only if rateMapping iterates its keys in rising order, e.g.
            // 0xb8 and 0xb9 both give 50 and 0xff gives 100.
            if (entry.getKey() > raw)
                break;
            rate = entry.getValue();
        }
        return rate;
    }

    /**
     * True for an address in the "00:11:22:AA:BB:CC" form, with upper-case hex digits.
     */
    public static boolean checkBluetoothAddress(String address) {
        // Null and wrong-length text fail here, before any charAt.
        if (address == null || address.length() != Constants.ADDRESS_LENGTH)
            return false;
        for (int i = 0; i < Constants.ADDRESS_LENGTH; i++) {
            char c = address.charAt(i);
            // Characters 2, 5, 8, 11 and 14 must be ':', and all others 0-9 or A-F, so lower-case
            // or dash-separated addresses fail.
            boolean ok = i % 3 == 2 ? c == ':' : (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
            if (!ok)
                return false;
        }
        return true;
    }
}

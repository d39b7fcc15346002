/*
 * Tests the piano utils helpers: CRC16 over whole arrays, index ranges and the Modbus variant,
 * MacManager's saved Bluetooth address with and without external storage, and Utils' hex, bit,
 * battery-rate and address checks.
 */
package com.brabevia.xlgq.piano.utils;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 23: the helpers under com.brabevia.xlgq.piano.utils. */
@RunWith(RobolectricTestRunner.class)
public class PianoUtilsTest {
    /**
     * "123456789" is the usual check input for CRC-16 variants.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);
    private static final String MAC = "00:11:22:AA:BB:CC";

    /**
     * Sets the storage state before the constructor runs, so each MacManager is built under that
     * state.
     */
    private static MacManager macManager(String storageState) {
        ShadowEnvironment.setExternalStorageState(storageState);
        return ReflectionHelpers.callConstructor(MacManager.class);
    }

    @Test
    public void crc16ArcHighByteFirstOverARangeAndModbus() {
        // 0xBB3D is the known CRC-16/ARC check value, returned high byte first.
        assertArrayEquals(new byte[]{(byte) 0xBB, 0x3D}, CRC16.getValue(CHECK, 9).clone());
        byte[] framed = "xx123456789yy".getBytes(StandardCharsets.US_ASCII);
        // Arguments 11 and 2 pick out the nine digits at indices 2 to 10, giving the same value.
        assertArrayEquals(new byte[]{(byte) 0xBB, 0x3D}, CRC16.getValue(framed, 11, 2).clone());

        byte[] crc = new byte[2];
        CRC16.get_crc16(CHECK, 9, crc, 0);
        // Modbus's known check value 0x4B37 is written into crc at offset 0.
        assertArrayEquals(new byte[]{0x4B, 0x37}, crc);
        crc = new byte[]{1, 2};
        CRC16.get_crc16(CHECK, 0, crc, 0);
        // With length 0 the output bytes are left as they were.
        assertArrayEquals(new byte[]{1, 2}, crc);
    }

    @Test
    public void macManagerKeepsOnlyValidAddresses() throws Exception {
        MacManager mounted = macManager(Environment.MEDIA_MOUNTED);
        mounted.setMac(MAC);
        assertEquals(MAC, mounted.getMac());
        mounted.setMac("not an address");
        // An invalid address is ignored and the stored one kept.
        assertEquals(MAC, mounted.getMac());
        mounted.clearMac();
        assertNull(mounted.getMac());

        File stored = new File(Environment.getExternalStorageDirectory(), "macInfo");
        Files.write(stored.toPath(), "garbage".getBytes(StandardCharsets.US_ASCII));
        // A file with unreadable contents gives null and is deleted.
        assertNull(mounted.getMac());
        assertFalse(stored.exists());
    }

    @Test
    public void macManagerDoesNothingWithoutStorage() {
        MacManager unmounted = macManager(Environment.MEDIA_REMOVED);
        unmounted.setMac(MAC);
        unmounted.clearMac();
        assertNull(unmounted.getMac());
    }

    @Test
    public void hexBitsRatesAndAddresses() {
        assertEquals("05", Utils.toHexString((byte) 0x05));
        assertEquals("82", Utils.toHexString((byte) 0x82));
        assertEquals(5, Utils.BitToByte("0101"));
        assertEquals((byte) 0x81, Utils.BitToByte("10000001"));

        assertEquals(0, Utils.getRate(0xa9));
        assertEquals(50, Utils.getRate(0xb8));
        assertEquals(100, Utils.getRate(0xff));
        // getRate picks the largest key not above raw, so 0xb9 keeps 0xb8's 50 and 0x10 gives 0.
        assertEquals(50, Utils.getRate(0xb9));
        assertEquals(0, Utils.getRate(0x10));

        assertTrue(Utils.checkBluetoothAddress(MAC));
        // Lower-case hex fails, as does a short address, a dash separator or missing colons.
        assertFalse(Utils.checkBluetoothAddress("00:11:22:aa:bb:cc"));
        assertFalse(Utils.checkBluetoothAddress("00:11:22:AA:BB"));
        assertFalse(Utils.checkBluetoothAddress("00-11-22-AA-BB-CC"));
        assertFalse(Utils.checkBluetoothAddress("001122AABBCC"));
    }
}

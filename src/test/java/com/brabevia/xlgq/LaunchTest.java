/*
 * Checks that the app's launcher intent opens MainActivity. Once launched, plugging in a USB STICK
 * piano reaches the game as an attach message naming its device path, and NativeBridge reports
 * this package as installed.
 */
package com.brabevia.xlgq;

import android.content.Context;
import android.content.Intent;

import com.brabevia.xlgq.piano.standin.StandInPiano;
import com.xxx.extrasdk.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentStartsMainActivityListeningForUsbWithChannelSdkReady() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage("com.brabevia.xlgq");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        UnityHost.launch(StandInPiano.Kind.WORLDE, true);
        new StandInPiano(StandInPiano.Kind.STICK).plugIn(true);
        UnityHost.settle();

        // Exactly one message is heard: the attach, carrying the plugged device's name.
        assertEquals(List.of("SDK.OnDeviceAttach(/dev/bus/usb/001/002)"), UnityHost.heard());
        assertTrue(NativeBridge.HasAppInstall("com.brabevia.xlgq"));
    }
}

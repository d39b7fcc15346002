/*
 * Drives the USB piano through MainActivity's game-facing calls and checks what the piano receives
 * and what the game hears. connect launches the game with a StandInPiano of a given kind, calls
 * Connect and settles, so a test starts on channel 0 with INIT already sent. Permission answers
 * are given by sending the app's own pending permission intent. Two tests reach into PianoManager
 * directly, one through its private mInnerHandler, to check channel reordering and single
 * program-change events.
 */
package com.brabevia.xlgq.piano;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.brabevia.xlgq.MainActivity;
import com.brabevia.xlgq.UnityHost;
import com.brabevia.xlgq.piano.standin.StandInPiano;
import com.brabevia.xlgq.piano.receiver.MidiReceiver;
import com.brabevia.xlgq.piano.standin.StandInPiano.Kind;
import com.brabevia.xlgq.piano.usb.midi.UsbMidiDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 8: the USB piano, driven from MainActivity as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class UsbPianoTest {
    /**
     * The device path that attach, detach and permission messages carry.
     */
    private static final String NAME = "/dev/bus/usb/001/002";
    /**
     * The bytes each connect sends first; unanswered, the same bytes are resent.
     */
    private static final String INIT = "F0 7E 7F 0C 0D F7";

    private MainActivity game;

    private StandInPiano connect(Kind kind) throws Exception {
        game = UnityHost.launch(kind, true);
        game.Connect();
        UnityHost.settle();
        return UnityHost.piano;
    }

    private void answerPermissionDialog(boolean granted) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PendingIntent dialog = PendingIntent.getBroadcast(context, 0,
                new Intent("com.android.innoplay.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        // Sends the reply the system gives after its permission dialog: the device and whether
        // access was granted.
        dialog.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, UnityHost.piano.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        UnityHost.settle();
    }

    private static String last(StandInPiano piano) {
        List<String> received = piano.received();
        return received.get(received.size() - 1);
    }

    @Test
    public void connectSendsInitWholeAndReportsTheChannel() throws Exception {
        StandInPiano piano = connect(Kind.WORLDE);
        assertEquals(List.of(INIT), piano.received());
        // Channel 0 is reported once the piano answers INIT.
        assertEquals(List.of("SDK.OnSDKConnect(0)"), UnityHost.heard());
    }

    @Test
    public void connectWithoutPermissionAsksThenRefusedOrAllowed() throws Exception {
        game = UnityHost.launch(Kind.WORLDE, false);
        game.Connect();
        UnityHost.settle();
        answerPermissionDialog(false);
        // A refusal reaches the game as OnNoPermission with the device path, and nothing is sent
        // to the piano.
        assertEquals(List.of("SDK.OnNoPermission(" + NAME + ")"), UnityHost.heard());

        game.Connect();
        UnityHost.settle();
        answerPermissionDialog(true);
        assertEquals(List.of(INIT), UnityHost.piano.received());
        assertEquals(List.of("SDK.OnSDKConnect(0)"), UnityHost.heard());
    }

    @Test
    public void unansweredInitFailsAfterEightTries() throws Exception {
        game = UnityHost.launch(Kind.WORLDE, true);
        // The piano stays silent, so the connect never completes.
        UnityHost.piano.answersInit = false;
        game.Connect();
        UnityHost.settle();
        // Ten seconds of main-looper time are enough for all eight tries. Exactly eight INITs are
        // sent, nothing reaches the game, and the SDK log shows state 1013.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        UnityHost.settle();
        assertEquals(Collections.nCopies(8, INIT), UnityHost.piano.received());
        assertTrue(UnityHost.heard().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("InnoPlayPianoSdk").stream()
                .anyMatch(log -> log.msg.equals("handleUsbStateChanged:1013")));
    }

    @Test
    public void attachDetachAndDeviceTypes() throws Exception {
        game = UnityHost.launch(Kind.WORLDE, true);
        // 0 until a device has been detected; detection returns the path and the type becomes 1
        // for WORLDE.
        assertEquals(0, game.GetDeviceType());
        assertEquals(NAME, game.detectUsbDeviceWithUsbManager());
        assertEquals(1, game.GetDeviceType());

        UnityHost.piano.unplug();
        UnityHost.settle();
        assertEquals(0, game.GetDeviceType());
        // STICK pianos report type 2 and UNKNOWN ones 4, and each plug-in sends the game an attach
        // message.
        new StandInPiano(Kind.STICK).plugIn(true);
        UnityHost.settle();
        assertEquals(2, game.GetDeviceType());
        new StandInPiano(Kind.UNKNOWN).plugIn(true);
        UnityHost.settle();
        assertEquals(4, game.GetDeviceType());
        assertEquals(List.of("SDK.onDeviceDetach(" + NAME + ")", "SDK.OnDeviceAttach(" + NAME + ")",
                "SDK.OnDeviceAttach(" + NAME + ")"), UnityHost.heard());
    }

    @Test
    public void detachOfConnectedPianoDisconnectsIt() throws Exception {
        connect(Kind.WORLDE).unplug();
        // Drops the connect messages; the detach and disconnect arrive on the following settle.
        UnityHost.heard();
        UnityHost.settle();
        assertEquals(List.of("SDK.onDeviceDetach(" + NAME + ")", "SDK.OnSDKDisconnect(0)"), UnityHost.heard());
    }

    @Test
    public void keysPlayedReachTheGame() throws Exception {
        StandInPiano piano = connect(Kind.WORLDE);
        UnityHost.heard();
        piano.press(60, 100);
        piano.release(60);
        // A press with velocity 0 reaches the game as a note-off, as MIDI treats a note-on with
        // velocity 0.
        piano.press(62, 0);
        UnityHost.settle();
        assertEquals(List.of("SDK.OnNoteOn(60,100)", "SDK.OnNoteOff(60)", "SDK.OnNoteOff(62)"), UnityHost.heard());
    }

    @Test
    public void notesGoToThePianoOnTheLayersChannel() throws Exception {
        StandInPiano piano = connect(Kind.WORLDE);
        game.NoteOn(60, 100, 2);
        game.NoteOff(60, 0);
        // NoteOn(60, 100, 2) becomes 92 3C 64: a MIDI note-on for channel 2, note 0x3C = 60,
        // velocity 0x64 = 100. NoteOff(60, 0) becomes 80 3C 00 on channel 0.
        assertEquals(List.of(INIT, "09 92 3C 64", "08 80 3C 00"), piano.received());
    }

    @Test
    public void worldeModesAndBrightness() throws Exception {
        StandInPiano piano = connect(Kind.WORLDE);
        UnityHost.heard();
        game.SetMode(2);
        UnityHost.settle();
        // Mode 2 sends one system message and reports OnMode(2).
        assertEquals("F0 7E 7F 01 F7", last(piano));
        game.SetMode(4);
        game.SetMode(5);
        UnityHost.settle();
        // On WORLDE, modes 4 and 5 both report 16 and send nothing, as the full received list
        // below shows.
        assertEquals(List.of("SDK.OnMode(2)", "SDK.OnMode(16)", "SDK.OnMode(16)"), UnityHost.heard());
        game.SetLedBright(3);
        // Brightness 3 is sent as 00 on WORLDE.
        assertEquals(List.of(INIT, "F0 7E 7F 01 F7", "F0 7E 7F 0B 00 F7"), piano.received());
    }

    @Test
    public void stickAcknowledgesReadsClampsBrightnessAndTakesDebugModes() throws Exception {
        StandInPiano piano = connect(Kind.STICK);
        // A STICK answers INIT, and the connect then sends one more message.
        assertEquals(List.of(INIT, "F0 7E 7F 0D 00 F7"), piano.received());
        game.SetLedBright(9);
        // Brightness 9 goes out as 05 on a STICK, the value this test takes as the clamp limit.
        assertEquals("F0 7E 7F 0B 05 F7", last(piano));
        game.CloseAllLED();
        // CloseAllLED sends the same 00 brightness message.
        assertEquals("F0 7E 7F 0B 00 F7", last(piano));
        UnityHost.heard();
        game.SetMode(4);
        UnityHost.settle();
        assertTrue(piano.received().contains("F0 7E 7F 03 F7"));
        // Unlike WORLDE, a STICK takes mode 4: it is sent a message and OnMode(4) is reported.
        assertEquals(List.of("SDK.OnMode(4)"), UnityHost.heard());
    }

    @Test
    public void versionAndIdComeFromTheInitAnswer() throws Exception {
        game = UnityHost.launch(Kind.WORLDE, true);
        // Before any connect, version and id read -1, so the version shows as "-1.-1".
        assertEquals("-1.-1", game.GetVersion());
        assertEquals(-1, game.GetDeviceId());
        UnityHost.piano.firmware = 5;
        UnityHost.piano.hardware = 1;
        UnityHost.piano.deviceId = 9;
        game.Connect();
        UnityHost.settle();
        // After the init answer, the version is firmware.hardware, here 5 and 1, and the id is the
        // piano's 9.
        assertEquals("5.1", game.GetVersion());
        assertEquals(9, game.GetDeviceId());
    }

    @Test
    public void disconnectAndDestroyCloseThePiano() throws Exception {
        StandInPiano piano = connect(Kind.WORLDE);
        UnityHost.heard();
        game.Disconnect();
        UnityHost.settle();
        // Disconnect ends with the same 00 brightness message CloseAllLED sends, then reports
        // channel 0 as disconnected.
        assertEquals("F0 7E 7F 0B 00 F7", last(piano));
        assertEquals(List.of("SDK.OnSDKDisconnect(0)"), UnityHost.heard());

        game.Connect();
        UnityHost.settle();
        // Destroying the activity sends the same closing bytes. A STICK plugged in afterwards
        // causes no message, so the heard list holds only the reconnect and disconnect.
        UnityHost.controller.pause().stop().destroy();
        UnityHost.settle();
        assertEquals("F0 7E 7F 0B 00 F7", last(piano));
        new StandInPiano(Kind.STICK).plugIn(true);
        UnityHost.settle();
        assertEquals(List.of("SDK.OnSDKConnect(0)", "SDK.OnSDKDisconnect(0)"), UnityHost.heard());
    }

    @Test
    public void receiversMoveWithTheirChannelsWhenAnEarlierOneLeaves() throws Exception {
        StandInPiano piano = connect(Kind.WORLDE);
        PianoManager manager = PianoManager.getInstance(game);
        // Reads the manager's private handler so a second device can be handed to it as the code
        // below does.
        Handler handler = ReflectionHelpers.getField(manager, "mInnerHandler");
        UsbMidiDevice second = new UsbMidiDevice(game, manager, handler, new StandInPiano(Kind.UNKNOWN).device);
        // Posts the second device to the manager's handler with code 1011, so it joins the channel
        // list after the first.
        handler.obtainMessage(1011, second).sendToTarget();
        piano.unplug();
        UnityHost.settle();
        UnityHost.heard();
        // With the first piano unplugged, the second sits on channel 0 and its note reaches the
        // game.
        manager.onNoteOn(second, 0, 60, 100);
        assertEquals(List.of("SDK.OnNoteOn(60,100)"), UnityHost.heard());
    }

    @Test
    public void programChangeFromThePianoIsOneEventWithTheProgram() throws Exception {
        StandInPiano piano = connect(Kind.WORLDE);
        List<Object> programs = new CopyOnWriteArrayList<>();
        // A Proxy that records the program argument, args[1], of each onProgramChange and ignores
        // every other call by returning null.
        PianoManager.getInstance(game).setMidiReceiver(0, (MidiReceiver) Proxy.newProxyInstance(
                MidiReceiver.class.getClassLoader(), new Class<?>[]{MidiReceiver.class}, (receiver, method, args) -> {
                    if (method.getName().equals("onProgramChange")) {
                        programs.add(args[1]);
                    }
                    return null;
                }));
        piano.changeProgram(5);
        piano.awaitQuiet();
        // One program change on the piano gives exactly one event, carrying program 5.
        assertEquals(List.of(5), programs);
    }

    @Test
    public void closeAfterOpenFoundNoMidiEndpoints() throws Exception {
        game = UnityHost.launch(Kind.WORLDE, true);
        // A device built with no configurations, so opening it finds no MIDI endpoints to use.
        UsbDevice bare = new UsbDevice.Builder("/dev/bus/usb/001/003", 536, 12545, 0, 0, 0, "bare", "bare", "1.0",
                new UsbConfiguration[0], "0002", false, false, true, false, false).build(new IUsbSerialReader.Default());
        UsbMidiDevice device = new UsbMidiDevice(game, PianoManager.getInstance(game),
                new Handler(Looper.getMainLooper()), bare);
        device.open();
        // close() still returns true after such an open.
        assertTrue(device.close());
    }
}

package com.brabevia.xlgq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.brabevia.xlgq.piano.PianoManager;
import com.brabevia.xlgq.piano.standin.StandInPiano;
import com.unity3d.player.UnityPlayer;
import com.xxx.extrasdk.NativeBridge;
import com.xxx.extrasdk.SdkBridge;
import com.xxx.extrasdk.channel.ChannelSDKManager;
import com.xxx.extrasdk.channel.qq.QQManager;
import com.xxx.extrasdk.channel.wechat.WechatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Unity engine's part (the engine is not rebuilt here). Android starts the
 * app from its launcher intent under Robolectric, on a phone with a stand-in USB piano plugged in
 * and allowed; then the game's calls from -Dunity.calls run one by one, and each call's result and
 * every UnitySendMessage the game receives are printed in order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    static final String SESSION = "Connect; GetVersion; SetMode 2; press 60 100; NoteOn 62 90 0; Disconnect";

    private static final List<Class<?>> CONVERTED = List.of(int.class, boolean.class, String.class);

    public static StandInPiano piano;
    public static MainActivity activity;
    public static ActivityController<? extends Activity> controller;
    private static int heard;

    /** Launches MainActivity from the launcher intent, with a piano of that kind plugged in. */
    public static MainActivity launch(StandInPiano.Kind kind, boolean allowed) throws Exception {
        ReflectionHelpers.setStaticField(PianoManager.class, "sSdkManager", null);
        ReflectionHelpers.setStaticField(ChannelSDKManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WechatManager.class, "instance", null);
        ReflectionHelpers.setStaticField(QQManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NativeBridge.class, "unityMessageReceiveObjectName", null);
        heard = 0;
        Context phone = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        piano = new StandInPiano(kind).plugIn(allowed);
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        Class<? extends Activity> started = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(started, launcher).setup();
        activity = (MainActivity) controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper until the app and the piano are quiet. */
    public static void settle() throws InterruptedException {
        int seen;
        do {
            seen = piano.traffic();
            piano.awaitQuiet();
            shadowOf(Looper.getMainLooper()).idle();
            piano.awaitQuiet();
        } while (seen != piano.traffic());
    }

    /** The messages the game has received since the last call, as gameObject.method(message). */
    public static List<String> heard() {
        List<String> all = ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).toList();
        List<String> latest = all.subList(Math.min(heard, all.size()), all.size());
        heard = all.size();
        return latest;
    }

    /** Lets the phone run for that many milliseconds, handling the main looper's messages in short steps. */
    public static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
        }
    }

    /**
     * One game call: "Name arg ..." (or "SdkBridge.Name arg ..."), "press note velocity" / "release note"
     * on the piano, or "wait ms".
     */
    public static Object call(String call) throws Exception {
        String[] words = call.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Object result = null;
        if (words[0].equals("press")) {
            piano.press(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        } else if (words[0].equals("release")) {
            piano.release(Integer.parseInt(args[0]));
        } else if (words[0].equals("wait")) {
            pass(Long.parseLong(args[0]));
        } else {
            result = invoke(words[0], args);
        }
        settle();
        return result;
    }

    private static Object invoke(String name, String[] args) throws Exception {
        for (Class<?> type : new Class<?>[]{MainActivity.class, NativeBridge.class, SdkBridge.class}) {
            for (Method method : type.getMethods()) {
                boolean isStatic = Modifier.isStatic(method.getModifiers());
                boolean named = name.equals(method.getName()) || name.equals(type.getSimpleName() + "." + method.getName());
                Class<?>[] types = method.getParameterTypes();
                boolean convertible = Arrays.stream(types).allMatch(CONVERTED::contains);
                if (named && types.length == args.length && convertible
                        && (type == MainActivity.class || isStatic)) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = types[i] == int.class ? Integer.valueOf(args[i])
                                : types[i] == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                    }
                    return method.invoke(isStatic ? null : activity, values);
                }
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " argument(s)");
    }

    @Test
    public void run() throws Exception {
        StandInPiano.Kind kind = StandInPiano.Kind.valueOf(System.getProperty("piano", "worlde").toUpperCase());
        String calls = System.getProperty("unity.calls", "");
        launch(kind, true);
        print("launched MainActivity, " + kind + " piano plugged in");
        for (String call : (calls.isBlank() ? SESSION : calls).split(";")) {
            if (!call.isBlank()) {
                Object result = call(call);
                print(call.trim() + " -> " + result);
            }
        }
    }

    private static void print(String line) {
        System.out.println(line);
        for (String message : heard()) {
            System.out.println("    game <- " + message);
        }
    }
}

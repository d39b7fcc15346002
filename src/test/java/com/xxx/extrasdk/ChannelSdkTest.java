/*
 * Robolectric tests of the game's channel SDK calls. Each test launches MainActivity through
 * UnityHost with a WORLDE piano plugged in and allowed, then calls SdkBridge, NativeBridge or
 * Utils as the game would. It checks what reaches the game through UnityHost.heard(), which
 * activities and toasts the shadowed screen shows, and what the channel managers log or keep. QQ
 * answers are fed back as activity results carrying JSON under Tencent.KEY_RESPONSE.
 */
package com.xxx.extrasdk;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.brabevia.xlgq.MainActivity;
import com.brabevia.xlgq.UnityHost;
import com.brabevia.xlgq.piano.standin.StandInPiano.Kind;
import com.tencent.tauth.Tencent;
import com.xxx.extrasdk.channel.qq.QQManager;
import com.xxx.extrasdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 to 22: the channel SDK calls the game makes once MainActivity has started. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private MainActivity game;
    private ShadowActivity screen;

    @Before
    public void setUp() throws Exception {
        // launch clears the static instances of the channel managers before starting, and heard()
        // then discards the launch's own messages, so each test's assertions see only what it
        // caused.
        game = UnityHost.launch(Kind.WORLDE, true);
        screen = shadowOf(game);
        UnityHost.heard();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
    }

    /**
     * Calls onActivityResult directly, so an answer can be given under any request code, even one
     * no activity was started for.
     */
    private void answerQQ(int requestCode, String answer) {
        screen.callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE, answer));
    }

    @Test
    public void sdkInitReportsSuccessAndResultsReachTheGame() {
        // Reset first because the static flag outlives a test; only then does the assertion below
        // prove that ResultLoginFailed sets it.
        SdkBridge.HasLoginEvent = false;
        SdkBridge.CallOnInit("SDK");
        assertTrue(SdkBridge.CallOnHasInit());
        assertFalse(SdkBridge.CallOnIsSupportAccountSwitch());
        SdkBridge.ResultLoginFailed("x");
        assertTrue(SdkBridge.HasLoginEvent);
        // Messages go to the game object named in CallOnInit ("SDK"), and ResultLoginFailed's text
        // is passed through as the message.
        assertEquals(List.of("SDK.ReceiverOnInitSuccess()", "SDK.ReceiverLoginFailed(x)"), UnityHost.heard());
    }

    @Test
    public void qqLoginAnswersTheGameAndKeepsTheSession() {
        SdkBridge.CallOnInit("SDK");
        // Drops the init success message, so the list below holds only QQ answers.
        UnityHost.heard();
        SdkBridge.CallOnQQLogin();
        ShadowActivity.IntentForResult authorisation = screen.getNextStartedActivityForResult();
        // 11101 is Tencent.REQUEST_LOGIN in the stub, so the login request code is the one the QQ
        // result handling expects.
        assertEquals(11101, authorisation.requestCode);
        screen.receiveResult(authorisation.intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE,
                "{\"openid\":\"o1\",\"access_token\":\"t1\",\"expires_in\":\"7776000\"}"));
        assertEquals("o1", QQManager.mTencent.getOpenId());
        assertEquals("t1", QQManager.mTencent.getAccessToken());

        answerQQ(11101, "{}");
        answerQQ(10102, "{\"openid\":\"o2\",\"expires_in\":\"1\"}");
        answerQQ(42, "{\"openid\":\"o3\",\"access_token\":\"t3\",\"expires_in\":\"1\"}");
        screen.callOnActivityResult(11101, Activity.RESULT_CANCELED, null);
        answerQQ(11101, "not an answer");
        // Replies are code&openid&token, with 0 and the session values on success and -1 with
        // empty fields otherwise. Five answers follow the first, but only four -1&& are expected,
        // so one of them must send nothing to the game. In the stub, a cancel with null data calls
        // onCancel, and text that is not JSON calls onError with code -4.
        assertEquals(List.of("SDK.ReceiveQQAuth(0&o1&t1)", "SDK.ReceiveQQAuth(-1&&)", "SDK.ReceiveQQAuth(-1&&)",
                "SDK.ReceiveQQAuth(-1&&)", "SDK.ReceiveQQAuth(-1&&)"), UnityHost.heard());

        SdkBridge.CallOnQQLoginOut();
        assertNull(QQManager.mTencent.getOpenId());
    }

    @Test
    public void wechatLoginGoesToTheWechatSdkAndLogsOutOfWechat() {
        // Scope and state arrive joined by &, and the manager logs them joined by |.
        SdkBridge.CallOnWechatLogin("snsapi_userinfo&state1");
        assertTrue(logs("WechatManager").contains("RequestWechatAuth:scope/state:snsapi_userinfo|state1"));
        assertTrue(logs("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.startsWith("sendReq failed")));
        // A QQ session is set before the WeChat logout, to show that logging out of WeChat leaves
        // it alone.
        QQManager.mTencent.setOpenId("o1");
        SdkBridge.CallOnWechatLoginOut();
        assertTrue(logs("WechatManager").contains("LoginOut: "));
        assertEquals("o1", QQManager.mTencent.getOpenId());
    }

    @Test
    public void nativeBridgeSendsAfterInitOpensAppsFindsPackagesAndShowsToasts() throws Exception {
        // Sent before CallOnInit names a receiver, so it never reaches the game.
        NativeBridge.InvokeUnityClass("Dropped", "x");
        NativeBridge.CallOnInit("SDK");
        NativeBridge.InvokeUnityClass("Text", (String) null);
        NativeBridge.InvokeUnityClass("Joined", new String[]{"a", "b", "c"});
        NativeBridge.InvokeUnityClass("None", (String[]) null);
        assertEquals(List.of("SDK.Text()", "SDK.Joined(a&b&c)", "SDK.None()"), UnityHost.heard());

        // Neither an empty nor a null address starts anything; only the real URL opens a VIEW
        // activity, which the null check confirms.
        NativeBridge.InvokeApp("");
        NativeBridge.InvokeApp(null);
        NativeBridge.InvokeApp("https://example.org/app");
        Intent opened = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/app", opened.getDataString());
        assertNull(screen.getNextStartedActivity());

        // The mixed-case name must still be found, so the package match does not depend on exact
        // case.
        assertTrue(NativeBridge.HasAppInstall("COM.Brabevia.XLGQ"));
        assertFalse(NativeBridge.HasAppInstall("com.example.missing"));

        NativeBridge.ShowToast("long", true);
        // ShowToast posts its work, and the toast only exists once settle has run the main looper.
        UnityHost.settle();
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        NativeBridge.ShowToast("short", false);
        UnityHost.settle();
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("short", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastsAskedFromTheGamesOwnThreadShow() throws Exception {
        // get() waits until the call from a non-main thread returns; settle then runs the toast
        // work it posted to the main thread.
        CompletableFuture.runAsync(() -> NativeBridge.ShowToast("native", true)).get();
        UnityHost.settle();
        assertEquals("native", ShadowToast.getTextOfLatestToast());
        CompletableFuture.runAsync(() -> SdkBridge.ShowToast("sdk", false)).get();
        UnityHost.settle();
        assertEquals("sdk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeStampToDate() {
        TimeZone zone = TimeZone.getDefault();
        // Forced to UTC so epoch times format to fixed strings; the finally block restores the
        // zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("1970-01-01 00:00:01", Utils.TimeStamp2Date("1", "yyyy-MM-dd HH:mm:ss"));
            // Timestamps are seconds ("60" gives 00:01:00), and an empty pattern falls back to
            // yyyy-MM-dd HH:mm:ss.
            assertEquals("1970-01-01 00:01:00", Utils.TimeStamp2Date("60", ""));
            assertEquals("1970/01/02", Utils.TimeStamp2Date("86400", "yyyy/MM/dd"));
            // Null, empty and the text "null" all give an empty string rather than a date.
            assertEquals("", Utils.TimeStamp2Date(null, null));
            assertEquals("", Utils.TimeStamp2Date("", ""));
            assertEquals("", Utils.TimeStamp2Date("null", ""));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

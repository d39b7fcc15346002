/*
 * Wraps the Tencent QQ SDK in a lazily created singleton that logs a player in and reports the
 * result to the game. Init stores the activity and creates the shared Tencent instance. Login
 * starts authorization with loginListener, and the host activity must forward onActivityResult so
 * that results carrying the SDK's request codes reach the same listener. BaseUiListener.onComplete
 * sends any non-empty JSON response to initOpenidAndToken, which stores the token and openid on
 * the Tencent instance and reports code 0 through NativeBridge. Errors, cancels, empty responses
 * and missing fields report -1 instead. Init must run before Login, LoginOut or any result,
 * because the static fields are set there.
 */
package com.xxx.extrasdk.channel.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xxx.extrasdk.NativeBridge;
import com.xxx.extrasdk.channel.Constants;

import org.json.JSONObject;

public class QQManager {
    /**
     * Stays null until Init runs; Login, LoginOut and initOpenidAndToken all call through it.
     */
    public static Tencent mTencent;
    private static QQManager instance = null;
    private static Context mContext;
    private static Activity mainActivity;
    public final String TAG = QQManager.class.getSimpleName();

    /**
     * The base class calls doComplete only for a non-null, non-empty response, so only that case
     * stores credentials.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            initOpenidAndToken(values);
        }
    };

    public static QQManager GetInstance() {
        if (instance == null) {
            instance = new QQManager();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes used by the Tencent SDK for login results
        if (requestCode == 11101
                || requestCode == 10102) {
            // Reusing loginListener lets a forwarded result take the same success and failure path
            // as a result delivered straight to Login.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
    }

    public void Init(Activity mActivity) {
        mainActivity = mActivity;
        // The application context is used to create the Tencent instance, while login and logout
        // take the activity itself.
        mContext = mainActivity.getApplicationContext();

        InitTencent();
        Log.w(TAG, "QQManager Init");
    }

    private void InitTencent()  {
        mTencent = Tencent.createInstance(Constants.QQ_APP_ID, mContext, Constants.APP_AUTHORITIES);
        Log.w(TAG, "InitYSDK");
    }

    public void Login() {
        Log.w(TAG, "Login");
        mTencent.login(mainActivity, "all", loginListener);
    }

    public static void initOpenidAndToken(JSONObject jsonObject) {
        try {
            // getString throws JSONException when a key is absent; the catch below turns that into
            // a -1 report.
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");

            // When any of the three values is empty, nothing is stored and -1 is reported.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);

                // The game receives code 0, openid and token in that order; the expiry is kept
                // only in the SDK.
                NativeBridge.InvokeUnityClass("ReceiveQQAuth", new String[]{String.valueOf(0),openId,token});
            } else {
                sendLoginFailed();
            }
        } catch(Exception ex) {
            sendLoginFailed();
        }
    }

    /**
     * Every failure answers the game alike: code -1 with an empty openid and token.
     */
    private static void sendLoginFailed() {
        NativeBridge.InvokeUnityClass("ReceiveQQAuth", new String[]{String.valueOf(-1),"",""});
    }

    public void LoginOut() {
        Log.w(TAG, "LoginOut: ");

        mTencent.logout(mainActivity);
    }

    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            int ret = -1;

            if (null == response) {
                Log.w(TAG, "返回为空,登录失败");
            } else {
                JSONObject jsonResponse = (JSONObject) response;
                // A response of {} has length 0, so ret stays -1 and the failure report is sent.
                if (null != jsonResponse && jsonResponse.length() == 0) {
                    Log.w(TAG, "返回为空,登录失败");
                } else {
                    ret = 0;
                }

                Log.w(TAG, "登录成功:|");
            }

            if(ret == 0) {
                doComplete((JSONObject) response);
            }
            else {
                // Null or empty responses reach here, with code -1, as errors and cancels do.
                NativeBridge.InvokeUnityClass("ReceiveQQAuth", new String[]{String.valueOf(ret),"",""});
            }
        }

        /**
         * Empty hook that subclasses override to use a successful response.
         */
        protected void doComplete(JSONObject values) {

        }
        @Override
        public void onError(UiError e) {
            sendLoginFailed();
        }
        @Override
        public void onCancel() {
            sendLoginFailed();
        }
    }
}

/*
 * Wraps the WeChat OpenSDK in a lazily created singleton that starts WeChat authorization. Init
 * stores the activity, then creates and registers an IWXAPI under the configured app id.
 * RequestWechatAuth builds a SendAuth request from a "scope&state" string and sends it through
 * that API. Nothing in this class receives the auth response, and LoginOut, the pay-result methods
 * and onActivityResult do no more than log, or nothing at all.
 */
package com.xxx.extrasdk.channel.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xxx.extrasdk.channel.Constants;

public class WechatManager {
    public final String TAG = WechatManager.class.getSimpleName();

    private static Context mContext;
    private static WechatManager instance = null;
    private static Activity mainActivity;

    private IWXAPI wxApi;

    public static WechatManager GetInstance() {
        if (instance == null) {
            instance = new WechatManager();
        }
        return instance;
    }

    public void Init(Activity mActivity) {
        mainActivity = mActivity;
        mContext = mainActivity.getApplicationContext();

        InitWechat();
        Log.w(TAG, "WechatManager Init");
    }

    private void InitWechat() {
        try {
            // Exceptions from creation or registration are printed and swallowed, so Init still
            // returns and logs.
            wxApi = WXAPIFactory.createWXAPI(mainActivity, Constants.Wechat_APP_ID, true);
            wxApi.registerApp(Constants.Wechat_APP_ID);
            Log.w(TAG, "wechat Id:" + Constants.Wechat_APP_ID);
            Log.w(TAG, "InitWechat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void RequestWechatAuth(String param)
    {
        // For example, "snsapi_userinfo&abc" yields scope snsapi_userinfo and state abc. Any parts
        // after the second are ignored, and fewer than two parts throws
        // ArrayIndexOutOfBoundsException.
        String[] params = param.split("&");
        String scope = params[0];
        String state = params[1];

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;

        wxApi.sendReq(req);

        Log.w(TAG, "RequestWechatAuth:scope/state:" + scope + "|" + state);
    }

    public void LoginOut() {
        Log.w(TAG, "LoginOut: ");

    }

    public void ResultPayCancel() {
    }
    public void ResultPayFailed() {
    }
    public void ResultPaySuccess() {
    }
    public void ResultPaySuccess(String orderId) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}

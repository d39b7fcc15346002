/*
 * Lazily created singleton for the channel SDK layer that receives forwarded Activity callbacks
 * through ISdkLifeCycle. onCreate must come first: it stores the Activity, gives it to
 * NativeBridge and SdkBridge, and initialises the WeChat and QQ managers. Init, called from
 * SdkBridge.CallOnInit, sets hasInitSuccess and reports success to Unity. onActivityResult passes
 * activity results on to QQManager.
 */
package com.xxx.extrasdk.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.xxx.extrasdk.Interface.ISdkLifeCycle;
import com.xxx.extrasdk.NativeBridge;
import com.xxx.extrasdk.SdkBridge;
import com.xxx.extrasdk.channel.qq.QQManager;
import com.xxx.extrasdk.channel.wechat.WechatManager;

import java.util.Map;

import org.json.JSONStringer;

public class ChannelSDKManager  implements ISdkLifeCycle{

    private static ChannelSDKManager instance;
    private Context mContext;

    public  final  String TAG = ChannelSDKManager.class.getSimpleName();

    private Activity mainActivity;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ChannelSDKManager GetInstance()
    {
        if(instance == null)
        {
            instance = new ChannelSDKManager();
        }

        return instance;
    }

    /**
     * False until Init runs; read by SdkBridge.CallOnHasInit and by the onPause and onResume
     * checks.
     */
    public boolean hasInitSuccess;

    @Override
    public void onCreate(Activity mainActivity) {
        this.mainActivity = mainActivity;
        mContext = this.mainActivity.getApplicationContext();

        // Both bridges need the Activity before any Unity call arrives, for their runOnUiThread,
        // toast and app-launch calls.
        NativeBridge.SetActivity(mainActivity);
        SdkBridge.SetActivity(mainActivity);

        // The managers get the Activity here, before Unity can ask for a login.
        WechatManager.GetInstance().Init(mainActivity);
        QQManager.GetInstance().Init(mainActivity);

        Log.w(TAG,"ChannelSDKManager onCreate");


    }


    // 初始化渠道SDK
    public  void Init(){
        // Marks init as succeeded at once and reports it back to Unity.
        hasInitSuccess = true;
        // NativeBridge delivers this only if the receiver name is already stored, which
        // SdkBridge.CallOnInit does before calling Init.
        SdkBridge.ResultInitSuccess("");
    }

    public  void Login()
    {

    }

    public void LoginOut()
    {

    }

    public void Pay(Map<String, String> object)
    {

    }


    public void ShowToolBar()
    {

    }

    public  void HideToolBar()
    {

    }

    public boolean IsSupportAccountSwitch()
    {
        return false;
    }

    public void AccountSwitch()
    {
    }

    public void ExitGame()
    {
        return;
    }

    private  String WrapperLoginSuccessJsonData()
    {
        JSONStringer js = new JSONStringer();
        try
        {
            js.object();
            js.key("").value("");
            js.key("").value("");
            js.key("").value("");
            js.key("").value("");
            js.key("").value("");
            js.endObject();
        }catch (Exception ex)
        {}
        return js.toString();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

        if(hasInitSuccess)
        {
        }
    }

    @Override
    public void onResume() {

        if(hasInitSuccess)
        {
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only QQManager receives activity results here; WechatManager is not given them.
        QQManager.GetInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent keyEvent) {

    }
}

/*
 * Static entry points between Unity and the channel SDK layer. Most CallOn methods arrive from
 * Unity and post their work to ChannelSDKManager, WechatManager or QQManager inside runOnUiThread,
 * so SetActivity must have run first; ChannelSDKManager.onCreate does this. Result methods go the
 * other way: each maps an outcome to a fixed Unity method name such as ReceiverLoginSuccess and
 * forwards the message through NativeBridge to the object named in CallOnInit. HasLoginEvent is
 * raised by init failure and by each login result, and nothing here lowers it.
 */
package com.xxx.extrasdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xxx.extrasdk.channel.ChannelSDKManager;
import com.xxx.extrasdk.channel.qq.QQManager;
import com.xxx.extrasdk.channel.wechat.WechatManager;

import java.util.Map;

public class SdkBridge {
    private static String TAG =SdkBridge.class.getSimpleName();
    private static   Activity mainActivity;
    private static String unityMessageReceiveObjectName;

    /**
     * Set true by ResultInitFailed, ResultLoginSuccess, ResultLoginFailed and ResultLoginCancel;
     * never reset in this class.
     */
    public static boolean HasLoginEvent;
    private static  Context mContext;


    public static void SetActivity(Activity activity)
    {
        mainActivity = activity;
        mContext = mainActivity.getApplicationContext();
    }

    public static void CallOnInit(String objectName)
    {
        unityMessageReceiveObjectName = objectName;
        // Order matters: NativeBridge must learn the receiver name before Init runs, because Init
        // reports success straight back through ResultInitSuccess, and without a name that message
        // would be dropped.
        NativeBridge.CallOnInit(objectName);
        ChannelSDKManager.GetInstance().Init();
    }

    public  static boolean CallOnHasInit() {
        // Reads the flag that Init sets; it stays false until CallOnInit has run.
        return  ChannelSDKManager.GetInstance().hasInitSuccess;
    }

    public  static boolean CallOnIsSupportAccountSwitch() {
       return  ChannelSDKManager.GetInstance().IsSupportAccountSwitch();
    }


    public static void CallOnWechatLogin(final String objStr)
    {
        Log.d(TAG,"CallOnWechatLogin: ");
         // Unity calls in on its own thread, so the SDK request is posted to the Activity's UI
         // thread; mainActivity must already be set here.
         mainActivity.runOnUiThread( new Runnable() {
              @Override
              public void run() {
                  // objStr is passed to the WeChat request unchanged.
                  WechatManager.GetInstance().RequestWechatAuth(objStr);
              }
          });
    }


    public static void CallOnQQLogin()
    {
        Log.d(TAG,"CallOnQQLogin: ");
        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                QQManager.GetInstance().Login();
            }
        });
    }


    public static void CallOnWechatLoginOut()
    {
        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                WechatManager.GetInstance().LoginOut();
            }
        });

    }

    public  static void CallOnQQLoginOut()
    {
        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                QQManager.GetInstance().LoginOut();
            }
        });
    }

    public static void CallAccountSwitch()
    {
        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                ChannelSDKManager.GetInstance().AccountSwitch();
            }
        });
    }

    /**
     * The map is captured and read later on the UI thread, so the caller should not change it
     * after this returns.
     */
    public static void CallOnPay(final Map<String, String> object)
    {
        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                ChannelSDKManager.GetInstance().Pay(object);
            }
        });
    }

    public static void CallOnShowAccountCenter()
    {
    }

    public static void CallOnHideAccountCenter()
    {
    }

    public static void CallOnSendExtendData(Map<String, String> object)
    {
    }

    public static void CallOnShowToolBar()
    {

        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                ChannelSDKManager.GetInstance().ShowToolBar();
            }
        });
    }

    public static void CallOnHideToolBar()
    {
        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                ChannelSDKManager.GetInstance().HideToolBar();
            }
        });
    }

    public static void CallOnExitGamePanel()
    {
        mainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                ChannelSDKManager.GetInstance().ExitGame();
            }
        });
    }


    /**
     * Unlike the failure path, success does not set HasLoginEvent.
     */
    public static void  ResultInitSuccess(String message)
    {
        InvokeUnityClass("ReceiverOnInitSuccess",message);
    }

    /**
     * Init failure counts as a login event, so the flag is set before Unity is told.
     */
    public static void  ResultInitFailed(String message)
    {
        HasLoginEvent = true;
        InvokeUnityClass("ReceiverOnInitFailed",message);
    }

    public static void ResultLoginSuccess(String message)
    {
        HasLoginEvent = true;
        InvokeUnityClass("ReceiverLoginSuccess",message);
    }

    public static void ResultLoginFailed(String message)
    {
        HasLoginEvent = true;
        InvokeUnityClass("ReceiverLoginFailed",message);
    }

    public static void ResultLoginCancel(String message)
    {
        HasLoginEvent = true;
        InvokeUnityClass("ReceiverLoginCancel",message);
    }

    public static void ResultLoginOutSuccess(String message)
    {
        InvokeUnityClass("ReceiverLoginOutSuccess",message);
    }
    
    public static void ResultLoginOutFailed(String message)
    {
        InvokeUnityClass("ReceiverLoginOutFailed",message);
    }

    public static void ResultExitGame(String message)
    {
        InvokeUnityClass("ReceiverExitGame", message);
    }

    /**
     * Takes no message; the Unity method receives an empty string.
     */
    public static void ResultOnBackPressed()
    {
        InvokeUnityClass("ReceiverOnBackPressed","");
    }

    public static void ResultAccountSwitchSuccess(String message)
    {
        InvokeUnityClass("ReceiverAccountSwitchSuccess", message);
    }

    public static void ResultAccountSwitchFailed(String message) {
        InvokeUnityClass("ReceiverAccountSwitchFailed", message);
    }

    public static void ResultPaySuccess(String message)
    {
        InvokeUnityClass("ReceiverPaySuccess",message);
    }

    public static void ResultPayFailed(String message)
    {
        InvokeUnityClass("ReceiverPayFailed",message);
    }

    public static void ResultPayCancel(String message)
    {
        InvokeUnityClass("ReceiverPayCancel",message);
    }

    public static  void  ResultPayWait(String message)
    {
        InvokeUnityClass("ReceiverPayWait",message);
    }

    /**
     * Pass-through; posting to the main thread happens inside NativeBridge.ShowToast.
     */
    public static void ShowToast(String message,boolean isLongLength)
    {
        NativeBridge.ShowToast(message, isLongLength);
    }

    /**
     * Every Result method goes through here, to the receiver object that CallOnInit named.
     */
    public static void InvokeUnityClass(String method, String data) {
        // Forwards unchanged; NativeBridge turns a null data into an empty string and drops the
        // call if no receiver is named.
        NativeBridge.InvokeUnityClass(method, data);
    }
}

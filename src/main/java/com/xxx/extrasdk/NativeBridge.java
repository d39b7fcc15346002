/*
 * Holds static Android state for calls coming from Unity and sends messages back to it.
 * SetActivity (or SetContext) must run before ShowToast and InvokeApp, and HasAppInstall needs the
 * Activity too. CallOnInit names the Unity object that both InvokeUnityClass overloads send to;
 * until a non-empty name is stored they send nothing. Outgoing data is always one string, with
 * arrays joined by "&".
 */
package com.xxx.extrasdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class NativeBridge {
    private  static String TAG = NativeBridge.class.getSimpleName();
    /**
     * InvokeApp returns early while this is still null.
     */
    private static   Activity mainActivity;
    private static String unityMessageReceiveObjectName;
    /**
     * Set by SetContext or, from the Activity, by SetActivity; ShowToast uses it, so toasts are
     * tied to the application rather than the Activity.
     */
    private static  Context mContext;

    public static void SetContext(Context context)
    {
        mContext = context;
    }

    public static void SetActivity(Activity activity)
    {
        mainActivity = activity;
        // Keeps the application context, which outlives the Activity, for ShowToast.
        mContext = mainActivity.getApplicationContext();
    }

    public static void CallOnInit(String objectName)
    {
        unityMessageReceiveObjectName = objectName;
        Log.w(TAG,"CallOnInit: " + objectName);

    }

    public static void InvokeApp(String url)
    {
        // No Activity yet, or a null or empty url, is logged and dropped before any Intent is
        // built.
        if(mainActivity == null || url == null || url.equals("")) {
            Log.e(TAG,"mainActivity|url:" + mainActivity + "/" + url );
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app opens " + url);
        }
    }

    /**
     * Checks whether an app with the given package name is installed (case-insensitive).
     *
     * @param package_name  package name of the app to look for
     */
    public  static boolean HasAppInstall(String package_name)
    {
        PackageManager packageManager = mainActivity.getPackageManager();
        List<PackageInfo> listPackageInfo = packageManager.getInstalledPackages(0);
        // Scans every installed package and returns on the first case-insensitive match, so
        // "com.example.App" matches an installed "com.example.app".
        for (int i = 0; i < listPackageInfo.size(); ++i) {
            String pName = listPackageInfo.get(i).packageName;
            if(pName.equalsIgnoreCase(package_name))
            {
                return true;
            }
        }

        return false;
    }

    public static void ShowToast(final String message, final boolean isLongLength)
    {
        // Unity calls from its own thread, which has no Looper; a toast is made on the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(isLongLength)
                {
                    Toast.makeText(mContext,message, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(mContext,message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void InvokeUnityClass(String method,String data){
        // With no receiver name stored by CallOnInit, the message is dropped silently.
        if(unityMessageReceiveObjectName == null || unityMessageReceiveObjectName.isEmpty()){
            return;
        }

        // Null becomes an empty string so UnitySendMessage always gets a string.
        if(data == null){
            data = "";
        }

        UnityPlayer.UnitySendMessage(unityMessageReceiveObjectName,method,data);
    }

    public static void InvokeUnityClass(String method , String[] datas)
    {
        if(unityMessageReceiveObjectName == null || unityMessageReceiveObjectName.isEmpty()){
            return;
        }

        // joins all entries with "&"; null or empty input sends an empty string
        String data = "";
        if(datas == null ||  0 == datas.length)
        {

        }
        else
        {
            StringBuffer sb = new StringBuffer();
            for(int i = 0 ; i < datas.length ; i++)
            {
                sb.append(datas[i]);
                // The separator goes only between entries, so {"a","b","c"} becomes "a&b&c" with
                // no trailing "&"; an entry that itself contains "&" cannot be told apart after
                // joining.
                if(i < datas.length - 1)
                {
                    sb.append("&");
                }
            }

            data = sb.toString();

        }

        Log.d(TAG,"InvokeUnityClass: " + data);
        UnityPlayer.UnitySendMessage(unityMessageReceiveObjectName,method,data);
    }

}
